/*
 * Runs the play-record DAO against a fresh in-memory Room database: four records for two users go
 * in, then the lookups by media, user and sub-episode are checked, one record is updated and
 * updateRecordBelong is called. The fifth constructor argument decides which record is latest: for
 * m1 and u1, e2 (30) beats e1 (10) until the update raises e1 to 40.
 */
package com.example.sadas.room

import android.app.Application
import androidx.room.Room
import com.example.sadas.room.table.MediaPlayRecordEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaPlayRecordDaoTest {

    /**
     * In memory, so each test instance starts empty; main-thread queries are allowed because the
     * DAO is called straight from the test thread, where Room would otherwise refuse.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SadaDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.mediaPlayRecordDao()

    @After
    fun close() = db.close()

    @Test
    fun recordsAreKeptPerUserAndTheLatestPlayedComesFirst() {
        dao.insertMediaPlayRecord(MediaPlayRecordEntity("m1", "e1", "u1", 1000, 10, false))
        dao.insertMediaPlayRecord(MediaPlayRecordEntity("m1", "e2", "u1", 2000, 30, false))
        dao.insertMediaPlayRecord(MediaPlayRecordEntity("m2", "e1", "u1", 0, 20, true))
        dao.insertMediaPlayRecord(MediaPlayRecordEntity("m3", "e1", "u2", 0, 99, false))

        assertEquals("e2", dao.getRecentMediaPlayRecord("m1", "u1"))
        assertEquals("m1", dao.getRecentPlayMediaId("u1"))
        assertEquals("m3", dao.getRecentPlayMediaId("u2"))
        assertNull(dao.getMediaPlayRecord("m1", "e1", "u2"))
        // e3 has no record, so only e1 comes back.
        assertEquals(listOf("e1"), dao.getMediaPlayRecordList("m1", listOf("e1", "e3"), "u1")!!.map { it.subEpisodeId })

        dao.updateMediaPlayRecord(MediaPlayRecordEntity("m1", "e1", "u1", 5000, 40, true))
        assertEquals(5000L, dao.getMediaPlayRecord("m1", "e1", "u1")!!.playProgressTime)
        assertEquals("e1", dao.getRecentMediaPlayRecord("m1", "u1"))
        // Three rows are reported, as many as were inserted for u1.
        assertEquals(3, dao.updateRecordBelong("u1"))
    }
}
