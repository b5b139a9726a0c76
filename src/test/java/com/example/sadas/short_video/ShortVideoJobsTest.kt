/*
 * Drives the short-video screens end to end under Robolectric against the server AppDriver holds:
 * the feed fragment in a bare activity, a drama detail opened at a chosen episode, and the buy
 * sheets of a locked episode. The helpers read the page fragment the pager shows from its
 * "f<position>" tag and judge playback by a moved seek bar and a hidden pause icon. They tap a
 * page with a down/up pair and fetch episodes through the app's Retrofit client, so likes and
 * unlocks are checked on the server as well as on screen. Steps are separated by settle calls so
 * queued work and playback run before each assertion.
 */
package com.example.sadas.short_video

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.sadas.AppDriver
import com.example.sadas.AppDriver.settle
import com.example.sadas.AppDriver.texts
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.dialog.PayRetentionDialogFragment
import com.example.sadas.ui.short_video.ShortVideoDetailActivity
import com.example.sadas.ui.short_video.ShortVideoListFragment
import com.example.sadas.ui.short_video.ShortVideoPagerAdapter
import com.example.sadas.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ShortVideoJobsTest {

    @Before
    fun media() {
        // Every media source the fake player opens reports 60 000 ms of duration and no
        // preparation delay, so playback starts at once and the seek bar can move.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun serverEpisode(dramaId: String, index: Int) = runBlocking {
        // getSpecificShortVideoList is a suspend call, hence runBlocking; index 0 is the first
        // episode, and a shorter list throws.
        RetrofitClient.API_SERVICE.getSpecificShortVideoList(dramaId).apiData().records!![index]
    }

    private fun pager(list: Fragment) = list.requireView().findViewById<ViewPager2>(R.id.vpShortVideoContent)

    /** The page fragment the pager shows now. */
    private fun page(list: Fragment) = list.childFragmentManager.findFragmentByTag("f${pager(list).currentItem}")!!

    /** Playing: the progress bar has moved and the pause mark is hidden. */
    private fun playing(page: Fragment): Boolean {
        // Waits 300 ms first so a playing page has time to move the progress above 0.
        settle(300)
        return page.requireView().findViewById<SeekBar>(R.id.sbVideoProgress).progress > 0 &&
            !page.requireView().findViewById<View>(R.id.ivVideoPause).isShown
    }

    private fun tap(page: Fragment) {
        val root = page.requireView().findViewById<View>(R.id.clRoot)
        val now = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart make one short tap on the page root.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        settle(600)
    }

    @Test
    fun feedPlaysTheCurrentEpisodeAndLikesReachTheServer() {
        AppDriver.login("13900001801")
        // A plain AppCompatActivity is enough to host the list fragment in android.R.id.content;
        // commitNow attaches it before settle runs.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = ShortVideoListFragment.newInstance(null, null, null)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        settle(2000)

        val videos = (pager(list).adapter as ShortVideoPagerAdapter).videoList
        // The server's recommend page gives the first clip of each drama, so every entry is
        // episode 1 and the count is the number of dramas it holds.
        assertEquals(4, videos.size)
        assertTrue(videos.all { it.index == 1 })
        val page = page(list)
        assertTrue(texts(page.requireView()).contains(videos[0].name))
        assertTrue(playing(page))

        // a single tap pauses, the next one plays on
        tap(page)
        assertTrue(page.requireView().findViewById<View>(R.id.ivVideoPause).isShown)
        tap(page)
        assertTrue(playing(page))

        val video = videos[0]
        // Read before the click so the check holds however many likes earlier tests left: the
        // server adds 1 only when the like is new for this user, so 12 would become 13.
        val before = serverEpisode(video.videoId, 0).likeCount!!
        page.requireView().findViewById<View>(R.id.ivVideoLikeState).performClick()
        settle(500)
        assertTrue(page.requireView().findViewById<View>(R.id.ivVideoLikeState).isSelected)
        assertTrue(texts(page.requireView()).contains("${before + 1}"))
        // Read back from the server, so the like must have been sent, not only drawn.
        assertEquals(before + 1, serverEpisode(video.videoId, 0).likeCount)
        assertEquals(true, serverEpisode(video.videoId, 0).isLike)
    }

    private fun openDrama(dramaId: String, subId: String): Pair<ShortVideoDetailActivity, ShortVideoListFragment> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The third argument is set only for 202 and 204, the landscape dramas this class uses.
        ShortVideoDetailActivity.startActivity(host, dramaId, dramaId == "202" || dramaId == "204", subId, null, true, null, null, null)
        // startActivity only records the intent on the host's shadow; AppDriver.launch builds the
        // detail screen from that intent.
        val activity = AppDriver.launch(shadowOf(host).nextStartedActivity) as ShortVideoDetailActivity
        settle(1000)
        // single() fails if the detail screen holds no list fragment or more than one.
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ShortVideoListFragment>().single()
    }

    @Test
    fun dramaDetailStartsFromTheChosenEpisode() {
        AppDriver.server
        val (activity, list) = openDrama("202", "20202")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val videos = (pager(list).adapter as ShortVideoPagerAdapter).videoList
        // Sub-episode ids are the drama id plus a two-digit number, so 20202 is episode 2; indices
        // start at 1, which puts it at pager position 1.
        assertEquals((1..8).toList(), videos.take(8).map { it.index })
        assertEquals(1, pager(list).currentItem)
        val page = page(list)
        assertFalse(page.requireView().findViewById<View>(R.id.llVideoUnlockContainer).isShown)
        assertTrue(playing(page))

        // the episode list jumps to episode 5; near the end the next landscape drama is appended
        page.requireView().findViewById<View>(R.id.ivVideoChoosePlaylist).performClick()
        settle(500)
        // The episode list opens as a dialog fragment owned by the page; single() also proves only
        // one is up.
        val episodes = page.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        episodes.requireView().findViewById<RecyclerView>(R.id.rvShortVideoSubEpisodeIndexList)
            .findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        settle()
        // Adapter position 4 is episode 5, and with episodes numbered from 1 the pager lands on
        // position 4.
        assertEquals(4, pager(list).currentItem)
        assertFalse(episodes.isAdded)
        // Positions 0 to 7 hold the eight episodes of 202 checked above, so position 8 is the
        // first entry after them.
        assertEquals("204", videos[8].videoId)
    }

    /** Answers as WeChat would after the pay sheet: a PayResp for the single-episode order. */
    private fun pay(errCode: Int) {
        // A freshly built WXPayEntryActivity receives the response as the WeChat SDK would deliver
        // it; in that SDK errCode 0 is success and -2 a user cancel, and extData starts with 3,
        // the same number as the order's payType.
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            .onResp(PayResp().apply { this.errCode = errCode; extData = "3=single_video_dialog" })
        settle(2000)
    }

    @Test
    fun lockedEpisodeIsBoughtSinglyOrInBunch() {
        AppDriver.login("13900002001")
        // 20303 is episode 3 of drama 203, which this user has not bought.
        val (_, list) = openDrama("203", "20303")
        val locked = page(list).requireView()
        assertTrue(locked.findViewById<View>(R.id.llVideoUnlockContainer).isShown)
        assertFalse(playing(page(list)))

        locked.findViewById<View>(R.id.llVideoUnlockContainer).performClick()
        settle()
        val buy = list.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val buyTexts = texts(buy.requireView())
        // The texts go in as the message so a failure shows what the sheet held; 0.30 is the
        // per-episode price the bunch total below builds on.
        assertTrue(buyTexts.toString(), buyTexts.containsAll(listOf("30天解锁全部短剧", "29.90", "购买本集", "0.30")))
        assertFalse(buyTexts.contains("30天畅听全部有声书"))

        // bunch buy: select-all picks the 4 locked episodes
        buy.requireView().findViewById<View>(R.id.llBunchBuy).performClick()
        settle()
        val bunch = buy.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireView()
        bunch.findViewById<View>(R.id.tvSelectAllText).performClick()
        settle(300)
        assertTrue(bunch.findViewById<View>(R.id.ivSelectAllState).isSelected)
        // Four locked episodes at 0.30 each give 1.20; the server computes the same as price times
        // count, set to two places.
        assertTrue(texts(bunch).toString(), texts(bunch).contains("1.20"))
        // Counting orders first means only the orders this click creates are examined; single()
        // fails if it made none or several.
        val ordersBefore = AppDriver.server.orders().size
        bunch.findViewById<View>(R.id.clBuyContainer).performClick()
        settle()
        val bunchOrder = AppDriver.server.orders().drop(ordersBefore).single()
        // Episodes 3 to 6 of drama 203, comma-joined in order as the server splits them.
        assertEquals("20303,20304,20305,20306", bunchOrder.productIds)
        assertEquals("1.20", bunchOrder.amount)
        // The server marks an order paid only in markOrderPaid, so a fresh order is unpaid.
        assertFalse(bunchOrder.paid)

        // single episode: order, the server marks it paid, WeChat answers with a PayResp
        buy.requireView().findViewById<View>(R.id.llSingleBuy).performClick()
        buy.requireView().findViewById<View>(R.id.clBuyContainer).performClick()
        settle()
        // last() is the newest, since orders() lists oldest first.
        val order = AppDriver.server.orders().last()
        // The single buy uses payType 3 too; the server prices type 3 as the drama price times the
        // number of ids, here one.
        assertEquals("20303" to 3, order.productIds to order.payType)
        assertFalse(order.paid)
        // a cancelled payment keeps the order unpaid and offers the retention sheet
        pay(-2)
        assertTrue(buy.childFragmentManager.fragments.any { it is PayRetentionDialogFragment })
        // Marked paid before the success response is delivered, so what the app reloads afterwards
        // already sees the episode bought; a second call on the same order returns false.
        assertTrue(AppDriver.server.markOrderPaid(order.orderId))
        pay(0)

        val videos = (pager(list).adapter as ShortVideoPagerAdapter).videoList
        // Episode 3 at position 2 now has a video URL, which the server sends only for free,
        // bought or VIP clips; episode 4 stays locked with an empty one.
        assertTrue(videos[2].url.isNotEmpty())
        assertTrue(videos[3].url.isEmpty())
        assertFalse(buy.isAdded)
        assertFalse(page(list).requireView().findViewById<View>(R.id.llVideoUnlockContainer).isShown)
        assertTrue(playing(page(list)))
    }
}
