/*
 * Shows one daily-share entry, read from its Parcelable arguments, and plays that entry's audio.
 * Instances must come from newInstance so the arguments hold the item; getDailyShareItemInfo reads
 * it back with the typed call on API 33 and later, and the untyped call on older versions. The
 * play button creates a StarrySky player on the first tap and resumes it on later taps. Listeners
 * registered under fixed tags drive the progress ring and updatePlayUI. onPause calls reset, which
 * tears the player down and sets it to null, so the next tap builds a new player. Like, dislike
 * and logout bus events re-run initView, which re-reads the argument item.
 */
package com.example.sadas.ui.daily_share

import android.os.Build
import android.os.Bundle
import android.view.View
import com.example.sadas.R
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.DailyShareDialogFragment
import com.example.sadas.entity.DailyShareItemInfo
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.ShareReportData
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.utils.Bus
import com.example.sadas.utils.DAILY_SHARE_DISLIKE_SUCCESS
import com.example.sadas.utils.DAILY_SHARE_LIKE_SUCCESS
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.ImageOptions
import com.lzx.starrysky.OnPlayProgressListener
import com.lzx.starrysky.OnPlayerEventListener
import com.lzx.starrysky.StarrySkyPlayer
import com.lzx.starrysky.control.PlayerControl
import com.lzx.starrysky.manager.PlaybackStage
import kotlinx.android.synthetic.main.fragment_daily_share_item.*

class DailyShareItemFragment : BaseVmFragment<DailyShareViewModel>() {

    companion object {

        private const val DAILY_SHARE_ITEM_KEY = "daily_share_item_key"

        fun newInstance(dailyShareItemInfo: DailyShareItemInfo) =
            DailyShareItemFragment().also {
                it.arguments = Bundle().also { bundle ->
                    bundle.putParcelable(DAILY_SHARE_ITEM_KEY, dailyShareItemInfo)
                }
            }
    }

    // Null until the first play tap and again after reset; while it is non-null, its listeners are
    // attached.
    private var player: PlayerControl? = null

    override fun layoutRes(): Int = R.layout.fragment_daily_share_item

    override fun viewModelClass(): Class<DailyShareViewModel> = DailyShareViewModel::class.java

    override fun initView() {
        // Without an item in the arguments, the views stay as the layout defines them.
        val dailyShareItemInfo = getDailyShareItemInfo() ?: return
        ivDailyShareImage.loadImage(
            dailyShareItemInfo.imageUrl,
            ImageOptions().also {
                it.topLeftRadius = 15f.dpToPx()
                it.topRightRadius = 15f.dpToPx()
            }
        )
        tvYear.text = dailyShareItemInfo.publishYear
        tvMonth.text = dailyShareItemInfo.publishMonth
        tvDay.text = dailyShareItemInfo.publishDay
        tvDailyShareTitle.text = dailyShareItemInfo.title
        tvDailyShareContent.text = dailyShareItemInfo.content
        ivLikeState.isSelected = dailyShareItemInfo.liked
        tvLikeCount.text = dailyShareItemInfo.likeCount.toString()
    }

    override fun initListener() {
        // Without an item in the arguments, no click listeners are attached.
        val dailyShareItemInfo = getDailyShareItemInfo() ?: return
        ivPlayState.singleClick {
            // updatePlayUI marks the button selected only for PLAYING, so a tap in any other stage
            // plays or resumes.
            if (!ivPlayState.isSelected) {
                playOrResume(dailyShareItemInfo.audioUrl)
            } else {
                player?.pauseMusic()
            }
        }
        llLikeContainer.singleClick {
            context?.also {
                // A logged-out user is sent to login instead, and the like is not retried
                // afterwards.
                if (!isLogin()) {
                    LoginActivity.startActivity(it)
                } else {
                    mViewModel.fetchLikeOrDislikeDailyShare(dailyShareItemInfo)
                }
            }
        }
        ivShare.singleClick {
            DailyShareDialogFragment.newInstance(dailyShareItemInfo).show(childFragmentManager)
            // The publish date is sent as year/month/day, joined from the three fields.
            ReportDataHelper.reportCustomEvent(
                "event_click_share",
                ShareReportData(
                    "everyday",
                    "${dailyShareItemInfo.publishYear}/${dailyShareItemInfo.publishMonth}/${dailyShareItemInfo.publishDay}",
                    "1"
                )
            )
        }
    }

    override fun initObserver() {
        // Like and dislike events both redraw the whole item through initView; their String
        // payload is ignored.
        arrayOf(
            DAILY_SHARE_LIKE_SUCCESS, DAILY_SHARE_DISLIKE_SUCCESS
        ).forEach { Bus.observe<String>(it, this) { initView() } }

        Bus.observe<Boolean>(USER_LOGIN_STATE_CHANGED, this) { isLogin ->
            if (!isLogin) {
                // Only logout redraws the item; a login event does nothing here.
                initView()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing tears playback down completely, so the next play tap starts over with a new
        // player.
        reset()
    }

    private fun getDailyShareItemInfo(): DailyShareItemInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable<DailyShareItemInfo>(
                DAILY_SHARE_ITEM_KEY,
                DailyShareItemInfo::class.java
            )
        } else {
            arguments?.getParcelable<DailyShareItemInfo>(DAILY_SHARE_ITEM_KEY)
        }
    }

    private fun playOrResume(audioUrl: String) {
        val player = this.player
        if (player != null) {
            // An existing player resumes with restoreMusic and keeps its position.
            player.restoreMusic()
        } else {
            val starrySkyPlayer = StarrySkyPlayer(false)
            starrySkyPlayer.setOpenCache(true)
            starrySkyPlayer.setNotificationSwitch(false)
            // A new player skips the media queue and plays this URL directly. Its listeners are
            // registered under the tags that reset later removes.
            this.player = starrySkyPlayer.with()
            this.player!!.also {
                it.skipMediaQueue(true)
                it.playMusicByUrl(audioUrl)
                it.setOnPlayProgressListener(object : OnPlayProgressListener {
                    override fun onPlayProgress(currPos: Long, duration: Long) {
                        // The position is turned into a percentage; for example, 30 of 120 gives
                        // 25.
                        cpvProgress.setProgress(currPos.toFloat() / duration * 100)
                    }
                }, "DailyShareProgressListener")
                val onPlayerEventListener = object : OnPlayerEventListener {
                    override fun onPlaybackStageChange(stage: PlaybackStage) {
                        updatePlayUI(stage.stage)
                        // IDLE resets the ring to 0 only when isStop is false. ERROR shows a toast
                        // only while a context is attached.
                        when (stage.stage) {
                            "IDLE" -> if (!stage.isStop) cpvProgress.setProgress(0f)
                            "ERROR" -> context?.showToast(R.string.can_not_play_text)
                        }
                    }
                }
                it.addPlayerEventListener(onPlayerEventListener, "DailyShareEvenListener")
                // A BUFFERING stage is fired by hand so the spinner shows before the player
                // reports any stage of its own.
                onPlayerEventListener.onPlaybackStageChange(PlaybackStage().also { playbackStage ->
                    playbackStage.stage = "BUFFERING"
                })
            }
        }
    }

    private fun reset() {
        // The steps are pause, stop, remove the listeners, clear the list, then release. The field
        // is nulled so playOrResume builds a new player, and the controls go back to the
        // not-playing state.
        player?.pauseMusic()
        player?.stopMusic()
        player?.removeProgressListener("DailyShareProgressListener")
        player?.clearPlayerEventListener()
        player?.clearPlayList()
        player?.release()
        player = null
        ivPlayState.isSelected = false
        cpvProgress.visibility = View.INVISIBLE
        cpvProgress.setProgress(0f)

    }

    // PLAYING shows a selected button and the ring. PAUSE shows an unselected button and the ring.
    // IDLE and ERROR show only the button. BUFFERING shows only the spinner. Any other stage hides
    // all three.
    private fun updatePlayUI(stage: String) {
        ivPlayState.visibility =
            if (stage in arrayOf("PLAYING", "PAUSE", "IDLE", "ERROR")) View.VISIBLE else View.GONE
        ivPlayState.isSelected = stage == "PLAYING"
        cpvProgress.visibility = if (stage in arrayOf("PLAYING", "PAUSE")) View.VISIBLE else View.GONE
        lavAudioBuffering.visibility =
            if (stage == "BUFFERING") View.VISIBLE else View.GONE
    }

}
