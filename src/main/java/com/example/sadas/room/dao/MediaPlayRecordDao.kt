/*
 * Room DAO for per-user media play records: it writes rows, fetches them by media, episode and
 * user, and returns the latest played episode or media by descending playedTime. It also counts
 * the rows a user owns.
 */
package com.example.sadas.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.sadas.room.table.MediaPlayRecordEntity

@Dao
interface MediaPlayRecordDao {

    /**
     * REPLACE drops a row with a clashing key and inserts this one, so saving an existing record
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMediaPlayRecord(mediaPlayRecordEntity: MediaPlayRecordEntity)

    /**
     * On a key clash the row is replaced instead of the update aborting.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateMediaPlayRecord(mediaPlayRecordEntity: MediaPlayRecordEntity)

    /**
     * Returns null when no row matches all three ids.
     */
    @Query("SELECT * from MediaPlayRecordTable where mediaId = :mediaId and subEpisodeId = :subEpisodeId and belongUserId = :userId")
    fun getMediaPlayRecord(mediaId: String, subEpisodeId: String, userId: String): MediaPlayRecordEntity?

    @Query("SELECT * from MediaPlayRecordTable where mediaId = :mediaId and subEpisodeId in (:subEpisodeIdList) and belongUserId = :userId")
    fun getMediaPlayRecordList(mediaId: String, subEpisodeIdList: List<String>, userId: String): List<MediaPlayRecordEntity>?

    @Query("SELECT subEpisodeId from MediaPlayRecordTable where mediaId = :mediaId and belongUserId = :userId order by playedTime desc limit 1")
    fun getRecentMediaPlayRecord(mediaId: String, userId: String): String?

    @Query("SELECT mediaId from MediaPlayRecordTable where belongUserId = :userId order by playedTime desc limit 1")
    fun getRecentPlayMediaId(userId: String): String?

    @Query("SELECT count(1) from MediaPlayRecordTable where belongUserId = :userId")
    fun updateRecordBelong(userId: String): Int?
}
