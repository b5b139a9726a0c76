/*
 * Checks the mapper extensions that turn API data classes into app models; the helpers build each
 * input positionally with fixed values and vary only the arguments under test.
 */
package com.example.sadas.utils

import android.app.Application
import com.example.sadas.api.domain.MediaInfoApiData
import com.example.sadas.api.domain.MediaSubEpisodeIndexApiData
import com.example.sadas.api.domain.ShortVideoBuyInfoApiData
import com.example.sadas.api.domain.VideoInfoApiData
import com.example.sadas.api.domain.VipPackageApiData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapperTest {

    private fun index(isFree: Boolean?, playCount: Int?) =
        MediaSubEpisodeIndexApiData("e1", "第1集", 1000, playCount, isFree, false, 1).mapper("e2", 0, false)

    private fun video(isFree: Boolean?) = VideoInfoApiData(
        "d1", "c1", "url", "第1集", "", "", 720, 1280, 10, false, 0, isFree, "", 1, 10
    ).mapper()

    @Test
    fun serverFreeFlagIsKeptAsIs() {
        assertTrue(index(isFree = true, playCount = 3).free)
        assertFalse(index(isFree = false, playCount = 3).free)
        // A missing free flag counts as free.
        assertTrue(index(isFree = null, playCount = 3).free)
        assertTrue(video(isFree = true).isFree)
        assertFalse(video(isFree = false).isFree)
    }

    @Test
    fun missingPlayCountShowsZero() {
        assertEquals("3", index(isFree = true, playCount = 3).playCount)
        // A null play count becomes the string 0.
        assertEquals("0", index(isFree = true, playCount = null).playCount)
    }

    @Test
    fun vipFlagAndPricesAreMapped() {
        val media = MediaInfoApiData(
            null, "a1", "书", 2, "", "", "", "", true, 5, 3, null, null, null
        ).mapper()
        assertTrue(media.needVip)
        assertTrue(media.finished)

        val yearVip = VipPackageApiData(1, "年卡", "", "9.90", 365, true, null).mapper()
        assertEquals("9.90", yearVip.money)
        // 9.90 / 365 is about 0.0271 and the result is 0.02, so the per-day price is cut to two
        // places rather than rounded to 0.03.
        assertEquals("0.02", yearVip.perDayMoney)
        assertTrue(yearVip.discountInTime)
        // The month package, whose two flags are false, gets an empty per-day price.
        assertEquals("", VipPackageApiData(2, "月卡", "", "30", 30, false, false).mapper().perDayMoney)

        // The server's 0.5 comes out with two decimals.
        assertEquals("0.50", ShortVideoBuyInfoApiData("0.5", "p").mapper().perEpisodePrice)
    }
}
