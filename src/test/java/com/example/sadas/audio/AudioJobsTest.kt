/*
 * Runs the audio jobs as one test against the test server: media detail and collecting, playback
 * with saved progress, like, share, next and playlist picks, the sleep timer, comments, feedback,
 * and buying a paid episode through the buy sheet and the pay callback. Helpers look up views
 * across every visible window, newest first, so views in a dialog are found before the activity's
 * own. click settles after each tap. The steps depend on each other's state: the login, the
 * current episode and the play state.
 */
package com.example.sadas.audio

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.AppDriver
import com.example.sadas.AppDriver.settle
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.dialog.BuyVipOrSubEpisodeMediaDialogFragment
import com.example.sadas.dialog.ShareDialogFragment
import com.example.sadas.entity.MediaCommentInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.store.userId
import com.example.sadas.ui.media_detail.MediaDetailActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.splash.SplashViewModel
import com.example.sadas.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.suke.widget.SwitchButton

@RunWith(RobolectricTestRunner::class)
class AudioJobsTest {

    @Before
    fun setUp() {
        AppDriver.server
        // Every media source reports a 3,600,000 ms (one-hour) length and no preparation delay, so
        // playback never ends during the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    }

    /**
     * windows() lists the activity first, so reversed() searches the newest dialog first;
     * firstNotNullOf throws if no window has the id.
     */
    private fun <T : View> find(id: Int): T = AppDriver.windows().reversed().firstNotNullOf { it.findViewById<T>(id) }

    private fun texts() = AppDriver.windows().flatMap { AppDriver.texts(it) }

    /** Follows what [activity] started, as the user sees it. */
    private fun next(activity: Activity): Activity = AppDriver.launch(AppDriver.nextStarted(activity)!!)

    /** A plain screen the user starts from, as the home page would be. */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun play(mediaId: String, subEpisodeId: String): Activity = host().let {
        PlayActivity.startActivity(it, mediaId, subEpisodeId, null, null, null)
        next(it)
    }

    private fun episode(mediaId: String, id: String) =
        runBlocking { RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail(mediaId, id).apiData() }

    private fun click(id: Int) {
        find<View>(id).performClick()
        settle()
    }

    /**
     * Jobs 10-17 in one run: each test's Application adds its interceptor and a new player to the process-wide
     * StarrySky stand-in, while the PlayManager object listens to the first player only.
     */
    @Test
    fun audioJobs() {
        AppDriver.login("13900001001")
        host().let { MediaDetailActivity.startActivity(it, "102"); next(it) }
        assertTrue(texts().containsAll(listOf("丝路往事", "每周一更新", "讲述丝绸之路上的商队与城邦。")))
        click(R.id.llCollectState)
        assertTrue(runBlocking { RetrofitClient.API_SERVICE.getMediaDetail("102").apiData().isCollect == true })
        assertEquals("已收藏", find<TextView>(R.id.tvCollectStateText).text.toString())

        // Server counts are read before playing, with null taken as 0, so the later checks compare
        // exact increments.
        val plays = episode("105", "10501").playCount ?: 0
        val likes = episode("105", "10501").likeCount ?: 0
        var activity = play("105", "10501") as FragmentActivity
        assertEquals("10501", PlayManager.currentPlayMediaSubEpisodeInfo.value?.id)
        assertTrue(texts().contains("第1集"))
        // The play state is 0 right after starting and 1 after the play/pause tap below.
        assertEquals(0, PlayManager.playState.value)
        // Opening the player must raise the server's play count by exactly one.
        assertEquals(plays + 1, episode("105", "10501").playCount)
        // progress is saved to the Room record every ten ticks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        settle(500)
        val record = SadaDatabase.instance.mediaPlayRecordDao().getMediaPlayRecord("105", "10501", userId)
        // Twelve seconds of looper time must have left a saved progress of at least 9000.
        assertTrue(record!!.playProgressTime >= 9000)
        click(R.id.ivPlayPauseOrStart)
        assertEquals(1, PlayManager.playState.value)

        click(R.id.llLikeContainer)
        assertEquals(likes + 1, episode("105", "10501").likeCount)
        click(R.id.llShareContainer)
        assertTrue(activity.supportFragmentManager.fragments.any { it is ShareDialogFragment })
        // idle() lets the share dialog finish showing before it is dismissed; the settle after it
        // lets the dismissal complete.
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.fragments.filterIsInstance<ShareDialogFragment>().forEach { it.dismiss() }
        settle(600)

        click(R.id.ivPlayNext)
        assertEquals("10502", PlayManager.currentPlayMediaSubEpisodeInfo.value?.id)
        click(R.id.llChoosePlaylistContainer)
        val list = find<RecyclerView>(R.id.rvMediaSubEpisodeIndexList)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // Row 2 has no bought marker while row 5 has one; scrolling to 6 first lays row 5 out,
        // since findViewHolderForAdapterPosition gives null for rows not laid out.
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.ivSubEpisodeBoughtState).visibility)
        list.scrollToPosition(6)
        settle(300)
        assertEquals(View.VISIBLE, row(5).findViewById<View>(R.id.ivSubEpisodeBoughtState).visibility)
        list.scrollToPosition(0)
        settle(300)
        // Picking row 0 switches back to episode 10501 and plays it.
        row(0).performClick()
        settle()
        assertEquals("10501", PlayManager.currentPlayMediaSubEpisodeInfo.value?.id)
        assertEquals(0, PlayManager.playState.value)

        SplashViewModel().fetchConfigInfo() // the start reads the server's comment switch
        settle(500)
        activity = play("104", "10401") as FragmentActivity
        // the sleep timer: pause at once when it runs out, 15 minutes
        click(R.id.ivTime)
        find<SwitchButton>(R.id.sbStopWhenEndConfig).isChecked = false
        settle(600)
        find<RecyclerView>(R.id.rvTimingOption).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle()
        click(R.id.ivTime)
        // Reopened right after starting, the 15-minute timer already reads 00:14:xx, as some time
        // has passed.
        assertTrue(find<TextView>(R.id.tvRemainTimeText).text.startsWith("00:14:"))
        click(R.id.tvCancel)
        // Advancing the looper by the full 15 minutes fires the timer and leaves the player
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        settle(500)
        assertEquals(1, PlayManager.playState.value)

        find<EditText>(R.id.etCommentInput).run {
            requestFocus() // jumps to the comment tab
            setText("第一次听，很喜欢")
            // IME_ACTION_SEND submits the comment, as the keyboard's send key would.
            onEditorAction(EditorInfo.IME_ACTION_SEND)
        }
        settle()
        val comments = find<RecyclerView>(R.id.rvMediaCommentList)
        // The new comment is first in the list adapter's data.
        assertEquals("第一次听，很喜欢", ((comments.adapter as BaseQuickAdapter<*, *>).data[0] as MediaCommentInfo).content)

        click(R.id.ivMoreOperate)
        click(R.id.llFeedbackContainer)
        val feedback = next(activity)
        feedback.findViewById<EditText>(R.id.etInputProblem).setText("声音断断续续")
        feedback.findViewById<View>(R.id.tvConfirm).performClick()
        settle()
        // The server's last feedback entry must hold the typed text in one of its values.
        assertTrue(AppDriver.server.feedback().last().values.any { it.contains("声音断断续续") })
        assertTrue(feedback.isFinishing)

        play("102", "10201")
        val paid = host().let {
            PlayActivity.startActivity(it, "101", "10105", null, null, null)
            // The PlayActivity is built directly so its controller is kept and the activity can be
            // recreated below.
            Robolectric.buildActivity(PlayActivity::class.java, shadowOf(it).nextStartedActivity).setup()
        }
        settle()
        // Opening episode 10105 must show the buy sheet.
        assertTrue(paid.get().supportFragmentManager.fragments.any { it is BuyVipOrSubEpisodeMediaDialogFragment })
        // turned with the buy sheet up: the recreated sheet still sells the episode it was opened for
        activity = paid.recreate().get()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<BuyVipOrSubEpisodeMediaDialogFragment>().first()
        settle()
        // Taps the episode option and then buy, which creates the order.
        listOf(R.id.clSubEpisodeMediaBuyInfoContainer, R.id.clBuyContainer).forEach {
            sheet.requireView().findViewById<View>(it).performClick()
            settle()
        }
        val order = AppDriver.server.orders().last()
        // The order is for episode 10105 alone and unpaid.
        assertEquals("10105", order.productIds)
        assertTrue(!order.paid)
        assertTrue(AppDriver.server.markOrderPaid(order.orderId))
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            .onResp(PayResp().apply { errCode = 0; extData = "2=sound_book_dialog" })
        settle()
        // Follows the activity started after the payment; afterwards medium 101, episode 10105,
        // must be current and playing.
        next(activity)
        assertEquals("101", PlayManager.currentPlayMediaId)
        assertEquals("10105", PlayManager.currentPlayMediaSubEpisodeInfo.value?.id)
        assertEquals(0, PlayManager.playState.value)
    }
}
