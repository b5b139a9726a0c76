/*
 * Plays one short-video episode, described by a VideoInfo read from the fragment arguments, inside
 * a SadaVideoPlayer with a poster, overlay panels and several progress bars. The layout and the
 * flow between episodes depend on isSpecificShortVideo(): inside ShortVideoDetailActivity, a
 * locked episode shows a blurred poster with an unlock panel, and finishing an episode hands
 * control to the parent ShortVideoListFragment. Anywhere else, the fragment opens the detail
 * activity instead. The player callbacks set up in initListener switch the overlays, send play
 * history to the view model and report analytics events. To do this they share the firstPlay,
 * isPaused, playTime and seeking fields. onResume starts playback, onPause pauses it and calls
 * initView again so the page returns to its poster state, and onDestroyView releases the player.
 */
package com.example.sadas.ui.short_video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.airbnb.lottie.LottieAnimationView
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.ShareDialogFragment
import com.example.sadas.dialog.ShortVideoSubEpisodeIndexListDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.shareWeb
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.ChoosePlaylistReportData
import com.example.sadas.report_data.entity.LikeReportData
import com.example.sadas.report_data.entity.MediaEndReportData
import com.example.sadas.report_data.entity.MediaPauseReportData
import com.example.sadas.report_data.entity.MediaPlayReportData
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.ShareReportData
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.utils.Bus
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.MillisecondCalculator
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaVideoPlayer
import com.lzx.starrysky.utils.orDef
import kotlinx.android.synthetic.main.fragment_short_video_play.*

class ShortVideoPlayFragment : BaseVmFragment<ShortVideoPlayViewModel>() {

    // Holds the argument keys and the factory. The three source ids are read only in onPause,
    // where they go into the page-leave report.
    companion object {

        private const val VIDEO_INFO_KEY = "video_info_key"

        private const val FROM_PAGE_ID_KEY = "from_page_id_key"

        private const val FROM_EVENT_ID_KEY = "from_event_id_key"

        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"

        /**
         * Every argument may be null except videoInfo. A fragment built without this factory has
         * no VideoInfo, so initView and initListener return early.
         */
        fun newInstance(
            videoInfo: VideoInfo,
            fromPageId: String?,
            fromEventId: String?,
            fromVideoId: String?
        ): ShortVideoPlayFragment {
            return ShortVideoPlayFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(VIDEO_INFO_KEY, videoInfo)
                    putString(FROM_PAGE_ID_KEY, fromPageId)
                    putString(FROM_EVENT_ID_KEY, fromEventId)
                    putString(FROM_VIDEO_ID_KEY, fromVideoId)
                }
            }
        }
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_short_video_play
    }

    override fun viewModelClass(): Class<ShortVideoPlayViewModel> {
        return ShortVideoPlayViewModel::class.java
    }

    // Reads the argument each time it is accessed. API 33 and above use the typed getParcelable
    // overload, and older releases use the untyped one. The result is null when there are no
    // arguments.
    private val videoInfo: VideoInfo?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments?.getParcelable(VIDEO_INFO_KEY, VideoInfo::class.java)
            } else {
                arguments?.getParcelable(VIDEO_INFO_KEY)
            }
        }

    // Holds the most recently shown episode-list dialog. onVideoComplete checks it to decide
    // whether to replay or leave the page.
    private var subEpisodeIndexDialogFragment: ShortVideoSubEpisodeIndexListDialogFragment? = null

    // Turns seek-bar values into hour, minute and second text for tvVideoProgress.
    private val millisecondCalculator = MillisecondCalculator(false)

    // firstPlay is true until the first onVideoStart of a play session, so event_first_play is
    // sent once per session. It becomes true again whenever the poster reappears.
    private var firstPlay = true
    // isPaused is false until the first pause of a session. The pause report carries it, so that
    // report can tell the first pause apart from later ones.
    private var isPaused = false
    // playTime grows by 100 on each progress callback and is reset on pause and when the poster
    // shows. It therefore counts milliseconds only if callbacks arrive every 100 ms.
    private var playTime = 0

    // seeking is true while the user drags sbVideoProgress, so that player progress updates don't
    // move the thumb away from the finger.
    private var seeking = false

    override fun initView() {
        // PAGE_ID is set before the null check, so onResume and onPause always report some page
        // id. initView also runs again from onPause and from the unlock bus event, so every view
        // it touches must be reset here.
        PAGE_ID  = if (isSpecificShortVideo()) "videoPage" else "videoTabPage"
        val videoInfo = videoInfo ?: return
        tvVideoNameInTitle.text = videoInfo.name
        // For example, index 3 of 20 episodes shows "3/20".
        tvVideoIndexInTitle.text = "${videoInfo.index}/${videoInfo.totalCount}"
        tvVideoName.text = videoInfo.name
        tvVideoDesc.text = videoInfo.desc
        // Runs after layout, when the TextView has a Layout. If the last line has ellipsized
        // characters, the description was cut short and the "more" button is shown. When the
        // layout is null, the index falls back to 0 and the count to 0, so the button is hidden.
        tvVideoDesc.post {
            val lineCount = tvVideoDesc?.layout?.lineCount
            val hasEllipsize =
                tvVideoDesc?.layout?.getEllipsisCount(lineCount?.minus(1) ?: 0) ?: 0 > 0
            llVideoMoreContainer?.visibility = if (hasEllipsize) View.VISIBLE else View.GONE
        }
        ivVideoLikeState.isSelected = videoInfo.liked
        tvVideoLikeCount.text = videoInfo.likeCount.toString()
        // For example, a duration of 60000 gives a max of 59800. The three display-only bars copy
        // this max so their progress lines up with sbVideoProgress.
        sbVideoProgress.max = videoInfo.duration - 200
        sbVideoHiddenShowProgress.max = sbVideoProgress.max
        // The display-only bars are disabled so they ignore touches. Only sbVideoProgress can be
        // dragged.
        sbVideoHiddenShowProgress.isEnabled = false
        sbVideoObviousShowProgress.max = sbVideoProgress.max
        sbVideoObviousShowProgress.isEnabled = false
        sbVideoDragShowProgress.max = sbVideoProgress.max
        sbVideoDragShowProgress.isEnabled = false

        // Posted so that clRoot has its measured width and height. Before layout they are 0, and
        // updateVideoPlayerSize would return without doing anything.
        clRoot.post {
            updateVideoPlayerSize(
                videoInfo.width,
                videoInfo.height,
                clRoot.width,
                clRoot.height
            )
        }
        videoPlayer.setUp(videoInfo.url, true, videoInfo.name)
        // Resets every overlay to the state it has before playback. In the detail page an episode
        // counts as playable when it is free or already has a URL: it shows a plain poster and the
        // progress bar. A locked episode hides the progress bar and shows the unlock panel, the
        // title and a blurred poster. Outside the detail page the layout is always the playable
        // one, and the landscape button shows only for landscape videos.
        tvVideoDesc.post {
            ivVideoPause?.isVisible = false
            sbVideoHiddenShowProgress?.isInvisible = true
            sbVideoObviousShowProgress?.isInvisible = true
            llVideoDragShowProgressContainer?.isInvisible = true
            if (isSpecificShortVideo()) {
                val posterOptions = if (videoInfo.isFree || videoInfo.url.isNotEmpty()) {
                    llVideoUnlockContainer?.isVisible = false
                    titleVideoInfo?.isVisible = false
                    sbVideoProgress?.isVisible = true
                    llVideoInfoContainer?.isVisible = false
                    ImageOptions()
                } else {
                    sbVideoProgress?.isInvisible = true
                    llVideoUnlockContainer?.isVisible = true
                    titleVideoInfo?.isVisible = true
                    llVideoInfoContainer?.isVisible = true
                    // Blur
                    ImageOptions().apply { blur = true }
                }
                ivVideoPoster?.loadImage(videoInfo.poster, posterOptions)
                llLandscapePlayContainer?.isVisible = false
                llVideoTextInfoContainer?.isInvisible = true
            } else {
                llVideoUnlockContainer?.isVisible = false
                titleVideoInfo?.isVisible = false
                sbVideoProgress?.isVisible = true
                llVideoInfoContainer?.isVisible = true
                llLandscapePlayContainer?.isVisible = videoInfo.isLandscapeVideo
                llVideoTextInfoContainer?.isVisible = true
                ivVideoPoster?.loadImage(videoInfo.poster, ImageOptions())
            }
        }
    }

    override fun initListener() {
        val videoInfo = videoInfo ?: return
        // If there is no context the detector stays null. The touch listener then still consumes
        // every event but reacts to none.
        var gestureDetector: GestureDetectorCompat? = null
        context?.let {
            gestureDetector =
                GestureDetectorCompat(it, object : GestureDetector.SimpleOnGestureListener() {

                    // Holds the time of the last double tap. onSingleTapConfirmed uses it to drop
                    // a single tap that comes within 1000 ms of a double tap.
                    private var lastTriggerDoubleTapTime = 0L

                    // For a logged-in user, this adds a 65 dp Lottie heart centred on the touch
                    // point, using the screen coordinates as margins inside clRoot. The heart
                    // removes itself when the animation ends. The like button is clicked only when
                    // the episode is not yet liked, so a double tap never removes a like. A user
                    // who is not logged in is sent to the login screen instead.
                    override fun onDoubleTap(e: MotionEvent): Boolean {
                        LogHelper.d("ShortVideoPlayFragment", "触发双击")
                        lastTriggerDoubleTapTime = SystemClock.elapsedRealtime()
                        if (isLogin()) {
                            val lottieAnimationView = LottieAnimationView(context)
                            lottieAnimationView.setAnimation(R.raw.anim_video_like)
                            val width = 65f.dpToPx().toInt()
                            val height = width
                            clRoot.addView(
                                lottieAnimationView,
                                ConstraintLayout.LayoutParams(width, height).apply {
                                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                                    topMargin = e.rawY.toInt() - height / 2
                                    marginStart = e.rawX.toInt() - width / 2
                                }
                            )
                            lottieAnimationView.playAnimation()
                            lottieAnimationView.addAnimatorListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    // Looks up clRoot again through the view at the moment the
                                    // animation ends, rather than using the property captured
                                    // earlier.
                                    with(requireView().findViewById<ConstraintLayout?>(R.id.clRoot)) {
                                        this?.removeView(lottieAnimationView)
                                    }
                                }
                            })
                            // Reads the same VideoInfo instance that the like click listener
                            // changes, so a second double tap after a like does nothing.
                            if (!videoInfo.liked) {
                                requireView().findViewById<ImageView>(R.id.ivVideoLikeState)?.performClick()
                            }
                            return true
                        } else {
                            LoginActivity.startActivity(context)
                            return true
                        }
                    }

                    // Uses the pause icon as the play state: if the icon is visible it resumes
                    // playback, otherwise it pauses.
                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        if (SystemClock.elapsedRealtime() - lastTriggerDoubleTapTime < 1000) {
                            return super.onSingleTapUp(e)
                        }
                        LogHelper.d("ShortVideoPlayFragment", "触发单击")
                        if (ivVideoPause.isVisible) {
                            videoPlayer.start()
                        } else {
                            videoPlayer.pause()
                        }
                        return super.onSingleTapUp(e)
                    }
            })
        }
        // Returning true consumes the whole gesture, including ACTION_DOWN. The detector needs the
        // full down-up sequence to recognise taps.
        clRoot.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event)
            true
        }

        // The poster appears when the player returns to its start state. Any pending resume
        // position is applied once and then cleared to 0, so later poster events do not seek
        // again. The session counters are reset each time the poster becomes visible.
        videoPlayer.setOnVideoPosterVisible { posterVisible ->
            LogHelper.d("ShortVideoPlayFragment", "onVideoPosterVisible: $posterVisible")
            ivVideoPoster?.isVisible = posterVisible
            if (posterVisible) {
                ivVideoPause?.isVisible = false
            }

            if (videoInfo.currentPlayProgress != 0L) {
                videoPlayer?.seekTo(videoInfo.currentPlayProgress)
                videoInfo.currentPlayProgress = 0L
            }
            if (posterVisible) {
                firstPlay = true
                playTime = 0
                isPaused = false
            }
        }
        videoPlayer.setOnVideoStart {
            LogHelper.d("ShortVideoPlayFragment", "onVideoStart")
            // 多媒体声音互斥，播放短剧的时候，将音乐暂停
            PlayManager.pause()
            // The overlays switch to the playing layout: the pause icon and unlock panel are
            // hidden and the thin hidden-show bar is shown. The detail page also hides the info
            // and text panels.
            llVideoUnlockContainer.isVisible = false
            titleVideoInfo.isVisible = false
            ivVideoPause.isVisible = false
            sbVideoProgress.isVisible = true
            sbVideoHiddenShowProgress.isVisible = true
            sbVideoObviousShowProgress.isInvisible = true
            llVideoDragShowProgressContainer.isInvisible = true
            if (isSpecificShortVideo()) {
                llVideoInfoContainer.isVisible = false
                llVideoTextInfoContainer.isInvisible = true
            } else {
                llVideoInfoContainer.isVisible = true
                llVideoTextInfoContainer.isVisible = true
            }
            // Sends the current seek-bar position as play history. The same call is made on pause
            // and on completion.
            mViewModel.fetchUploadUserShortVideoPlayHistory(
                videoInfo.videoId,
                videoInfo.subEpisodeVideoId,
                sbVideoProgress.progress
            )
            if (firstPlay) {
                firstPlay = false

                ReportDataHelper.reportCustomEvent(
                    event = "event_first_play",
                    reportData = MediaPlayReportData(
                        "video",
                        videoInfo.videoId,
                        videoInfo.subEpisodeVideoId,
                        videoInfo.index.toString(),
                        videoInfo.isFree
                    )
                )
            }
        }
        // Shows the pause icon and the thicker obvious-show bar. In the detail page it also shows
        // the title and the info panel.
        videoPlayer.setOnVideoPause {
            LogHelper.d("ShortVideoPlayFragment", "onVideoPause")
            llVideoUnlockContainer.isVisible = false
            ivVideoPause.isVisible = true
            sbVideoProgress.isVisible = true
            sbVideoHiddenShowProgress.isInvisible = true
            sbVideoObviousShowProgress.isVisible = true
            llVideoDragShowProgressContainer.isInvisible = true
            if (isSpecificShortVideo()) {
                titleVideoInfo.isVisible = true
                llVideoInfoContainer.isVisible = true
                llVideoTextInfoContainer.isInvisible = true
            } else {
                titleVideoInfo.isVisible = false
                llVideoInfoContainer.isVisible = true
                llVideoTextInfoContainer.isVisible = true
            }
            mViewModel.fetchUploadUserShortVideoPlayHistory(
                videoInfo.videoId,
                videoInfo.subEpisodeVideoId,
                sbVideoProgress.progress
            )
            // The report carries the play time gathered since the last pause. playTime and
            // isPaused are changed only after the report is built, so the first pause of a session
            // reports isPaused as false.
            ReportDataHelper.reportCustomEvent(
                event = "event_pause_play",
                reportData = MediaPauseReportData(
                    "video",
                    videoInfo.videoId,
                    videoInfo.subEpisodeVideoId,
                    videoInfo.index.toString(),
                    videoInfo.isFree,
                    playTime.toString(),
                    isPaused
                )
            )
            playTime = 0
            isPaused = true
        }
        // The Long position is narrowed to Int for the seek bar. onProgressChanged then copies it
        // to the display bars and the time text.
        videoPlayer.setOnProgressUpdate { progress ->
            LogHelper.v("ShortVideoPlayFragment", "onProgressUpdate: $progress")
            if (!seeking) {
                sbVideoProgress?.progress = progress.toInt()
            }
            playTime += 100
        }
        videoPlayer.setOnVideoBuffering {
            LogHelper.d("ShortVideoPlayFragment", "onVideoBuffering")
        }
        videoPlayer.setOnVideoError {
            LogHelper.d("ShortVideoPlayFragment", "onVideoError")
            // The retry count is kept in the player view's tag. When the count is even it becomes
            // odd and playback restarts. For example, a null tag gives 0, which sets the tag to 1
            // and retries. A second error finds 1 and does nothing. Nothing shown here resets the
            // tag, so a player view retries at most once.
            val times = (requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).tag?.toString()?.toIntOrNull() ?: 0)
            if (times % 2 == 0) {
                requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).apply {
                    tag = times + 1
                }
                requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).start()
            }
        }
        // In the detail page, completion moves to the next episode through the parent list
        // fragment. Elsewhere, the same video restarts if the episode-list dialog is still open.
        // Otherwise the detail activity opens with the current progress and
        // continuePlayFromSubEpisodeVideo set to false.
        videoPlayer.setOnVideoComplete {
            LogHelper.d("ShortVideoPlayFragment", "onVideoComplete")
            if (isSpecificShortVideo()) {
                (parentFragment as? ShortVideoListFragment)?.switchToNextVideo()
            } else {
                val autoPlay = subEpisodeIndexDialogFragment?.dialog?.isShowing.orDef()
                if (autoPlay) {
                    requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).start()
                } else {
                    ShortVideoDetailActivity.startActivity(
                        videoPlayer.context,
                        videoInfo.videoId,
                        videoInfo.isLandscapeVideo,
                        videoInfo.subEpisodeVideoId,
                        sbVideoProgress.progress.toLong(),
                        false,
                        PAGE_ID,
                        null,
                        videoInfo.subEpisodeVideoId
                    )
                }
            }
            // This runs after the branch above, so history and reports are sent even when the
            // detail activity has just been started. The pause report is sent again with the
            // accumulated playTime.
            mViewModel.fetchUploadUserShortVideoPlayHistory(
                videoInfo.videoId,
                videoInfo.subEpisodeVideoId,
                sbVideoProgress.progress
            )
            ReportDataHelper.reportCustomEvent(
                event = "event_end_play",
                reportData = MediaEndReportData(
                    "video",
                    videoInfo.videoId,
                    videoInfo.subEpisodeVideoId,
                    videoInfo.index.toString(),
                    videoInfo.isFree
                )
            )
            ReportDataHelper.reportCustomEvent(
                event = "event_pause_play",
                reportData = MediaPauseReportData(
                    "video",
                    videoInfo.videoId,
                    videoInfo.subEpisodeVideoId,
                    videoInfo.index.toString(),
                    videoInfo.isFree,
                    playTime.toString(),
                    isPaused
                )
            )
        }
        // Closes the host activity, not only this fragment.
        ivBack.singleClick {
            (context as? Activity)?.finish()
        }
        // The parent list fragment handles the unlock dialog. In any other parent the click does
        // nothing.
        llVideoUnlockContainer.singleClick {
            (parentFragment as? ShortVideoListFragment)?.showUnlockVideoDialog(videoInfo)
        }
        // Opens the detail page from the current position with continue-play set to true.
        llLandscapePlayContainer.singleClick {
            ShortVideoDetailActivity.startActivity(
                context,
                videoInfo.videoId,
                videoInfo.isLandscapeVideo,
                videoInfo.subEpisodeVideoId,
                sbVideoProgress.progress.toLong(),
                true,
                PAGE_ID,
                null,
                videoInfo.subEpisodeVideoId
            )
        }
        // Updates the local VideoInfo and the UI before the view model request is sent. For
        // example, liked false with a likeCount of 10 becomes liked true with 11. The like report
        // is sent on every click, including clicks that open the login screen.
        ivVideoLikeState.singleClick {
            context?.let { ctx ->
                videoInfo.apply {
                    if (!isLogin()) {
                        LoginActivity.startActivity(ctx)
                    } else {
                        liked = !liked
                        likeCount = if (liked) {
                            likeCount + 1
                        } else {
                            likeCount - 1
                        }
                        ivVideoLikeState.isSelected = videoInfo.liked
                        tvVideoLikeCount.text = videoInfo.likeCount.toString()
                        mViewModel.fetchLikeOrDislikeSubEpisodeVideo(
                            videoInfo.videoId,
                            videoInfo.subEpisodeVideoId,
                            liked
                        )
                    }
                }
            }
            ReportDataHelper.reportCustomEvent(
                event = "event_click_like",
                reportData = LikeReportData(
                    "video",
                    videoInfo.subEpisodeVideoId,
                    videoInfo.index.toString()
                )
            )
        }
        ivVideoChoosePlaylist.singleClick {
            // The episode list gets the landscape flag only in the detail page. Everywhere else it
            // is passed false.
            val subEpisodeIndexDialog =
                ShortVideoSubEpisodeIndexListDialogFragment.newInstance(
                    videoInfo.videoId,
                    if (isSpecificShortVideo()) videoInfo.isLandscapeVideo else false,
                    videoInfo.subEpisodeVideoId
                )
            // In the detail page, choosing the episode that is already playing shows a toast and
            // keeps the dialog open. Choosing any other episode dismisses the dialog and asks the
            // parent to switch. Outside the detail page, the detail activity opens, and it carries
            // the current progress only when the chosen episode is the current one.
            subEpisodeIndexDialog.setOnSubEpisodeIndexClickListener {
                if (isSpecificShortVideo()) {
                    if (it.subEpisodeVideoId == videoInfo.subEpisodeVideoId) {
                        context.showToast(R.string.current_short_video_playing_text)
                    } else {
                        subEpisodeIndexDialog.dismiss()
                        (parentFragment as? ShortVideoListFragment)?.switchToTargetVideo(it.subEpisodeVideoId)
                    }
                } else {
                    subEpisodeIndexDialog.dismiss()
                    ShortVideoDetailActivity.startActivity(
                        context,
                        it.videoId,
                        it.isLandscapeVideo,
                        it.subEpisodeVideoId,
                        fromSubEpisodeVideoProgress = if (it.subEpisodeVideoId == videoInfo.subEpisodeVideoId) sbVideoProgress.progress.toLong() else 0L,
                        continuePlayFromSubEpisodeVideo = true,
                        fromPageId = PAGE_ID,
                        null,
                        videoInfo.subEpisodeVideoId
                    )
                }
            }
            // Stored so that onVideoComplete can tell whether this dialog is still showing.
            subEpisodeIndexDialogFragment = subEpisodeIndexDialog
            subEpisodeIndexDialog.show(childFragmentManager)
            ReportDataHelper.reportCustomEvent(
                event = "event_click_select",
                reportData = ChoosePlaylistReportData(
                    "video",
                    videoInfo.subEpisodeVideoId,
                    videoInfo.index.toString()
                )
            )
        }
        // The two share choices differ only in the flag passed to startShare.
        ivVideoShare.singleClick {
            val shareDialogFragment = ShareDialogFragment.newInstance()
            shareDialogFragment.setOnClickShareToFriend {
                startShare(true, videoInfo)
            }
            shareDialogFragment.setOnClickShareToFriendCircle {
                startShare(false, videoInfo)
            }
            shareDialogFragment.show(childFragmentManager)
            ReportDataHelper.reportCustomEvent(
                event = "event_click_share",
                reportData = ShareReportData(
                    "video",
                    videoInfo.subEpisodeVideoId,
                    videoInfo.index.toString()
                )
            )
        }
        sbVideoProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Copies every progress change to the three display-only bars. It then formats both
            // the bar max and the current progress, and shows them as "current / total" with the
            // total in grey.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sbVideoHiddenShowProgress.progress = progress
                sbVideoObviousShowProgress.progress = progress
                sbVideoDragShowProgress.progress = progress
                millisecondCalculator.millisecond = seekBar.max
                val totalProgress = "${millisecondCalculator.hourText}:${millisecondCalculator.minuteText}:${millisecondCalculator.secondText}"
                millisecondCalculator.millisecond = seekBar.progress
                val currentProgress = "${millisecondCalculator.hourText}:${millisecondCalculator.minuteText}:${millisecondCalculator.secondText}"
                tvVideoProgress.text = HtmlCompat.fromHtml("$currentProgress<font color='#999999'> / $totalProgress<font/>", HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            }
            // While dragging, only the drag progress panel is shown. Both branches hide the same
            // views. seeking blocks player progress updates until the drag ends.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                sbVideoHiddenShowProgress.isInvisible = true
                sbVideoObviousShowProgress.isInvisible = true
                llVideoDragShowProgressContainer.isVisible = true
                if (isSpecificShortVideo()) {
                    titleVideoInfo.isVisible = false
                    llVideoInfoContainer.isVisible = false
                    llVideoTextInfoContainer.isInvisible = true
                } else {
                    titleVideoInfo.isVisible = false
                    llVideoInfoContainer.isVisible = false
                    llVideoTextInfoContainer.isInvisible = true
                }
                seeking = true
            }

            // Restores the overlays to match the player's current state. seeking is cleared before
            // seekTo, so progress callbacks after the seek can update the bar again.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val playing = videoPlayer.isInPlayingState()
                sbVideoHiddenShowProgress.isInvisible = !playing
                sbVideoObviousShowProgress.isInvisible = playing
                llVideoDragShowProgressContainer.isInvisible = true
                if (isSpecificShortVideo()) {
                    titleVideoInfo.isVisible = !playing
                    llVideoInfoContainer.isVisible = !playing
                    llVideoTextInfoContainer.isInvisible = true
                } else {
                    titleVideoInfo.isVisible = false
                    llVideoInfoContainer.isVisible = true
                    llVideoTextInfoContainer.isVisible = true
                }
                seeking = false
                videoPlayer.seekTo(seekBar.progress)
            }
        })
        // Expands the description to 7 lines. A tap on the description collapses it back to 3
        // lines only when it is expanded, and shows the "more" button again.
        llVideoMoreContainer.singleClick {
            tvVideoDesc.maxLines = 7
            llVideoMoreContainer.isVisible = false
        }
        tvVideoDesc.singleClick {
            if (tvVideoDesc.maxLines == 7) {
                tvVideoDesc.maxLines = 3
                llVideoMoreContainer.isVisible = true
            }
        }
    }

    override fun initObserver() {
        // When unlock state is reset, a detail-page fragment still showing the unlock panel calls
        // initView again, so a newly unlocked episode switches to the playable layout. Playback
        // restarts only in the resumed fragment, so pages that are not on screen stay silent.
        Bus.observe<Boolean>("short_video_unlock_state_reset", this) {
            if (isSpecificShortVideo()) {
                if (requireView().findViewById<LinearLayout>(R.id.llVideoUnlockContainer).isVisible) {
                    initView()
                }
            }
            if (isResumed) {
                requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).start()
            }
        }
    }

    // Each time the fragment resumes, playback restarts and a page-start event is sent.
    override fun onResume() {
        super.onResume()
        requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer)?.start()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    // Pausing resets the progress bar to 0 and calls initView again, so the page comes back
    // showing its poster. The leave report uses pageInTime and the source ids stored in the
    // arguments.
    override fun onPause() {
        super.onPause()
        requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).pause()
        requireView().findViewById<SeekBar>(R.id.sbVideoProgress).progress = 0
        initView()
        ReportDataHelper.onPageEnd(PAGE_ID)
        ReportDataHelper.reportCustomEvent(
            event = "event_page_visit",
            reportData = PageLeaveReportData(
                pageId = PAGE_ID,
                pageName = "短剧播放页",
                inTime = pageInTime.toString(),
                outTime = System.currentTimeMillis().toString(),
                fromPageId = arguments?.getString(FROM_PAGE_ID_KEY),
                fromEventId = arguments?.getString(FROM_EVENT_ID_KEY),
                fromVideoId = arguments?.getString(FROM_VIDEO_ID_KEY),
                ""
            )
        )
    }

    // Releases the player when the fragment's view is torn down.
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<SadaVideoPlayer>(R.id.videoPlayer).run {
            release()
        }
    }

    /**
     * 设置视频的宽，高
     */
    private fun updateVideoPlayerSize(w: Int, h: Int, containerWidth: Int, containerHeight: Int) {
        // Fits the video inside the container without changing its aspect ratio. The zero check
        // avoids dividing by a zero size. For example, a 1920x1080 video in a 1080x2340 container
        // gives a height of 607.5, which becomes 607 and fits, so the size is 1080x607. A
        // 1080x1920 video in a 1080x1800 container would be 1920 tall, so the width becomes 1012
        // and the size is 1012x1800.
        if (w == 0 || h == 0 || containerWidth == 0 || containerHeight == 0) {
            return
        }
        var newW = containerWidth
        var newH = containerHeight

        val width = containerWidth.toFloat()
        val fittedHeight = (width / w.toFloat() * h.toFloat())
        val fittedHeightPx = fittedHeight.toInt()
        if (fittedHeightPx > containerHeight) {
            val height = containerHeight.toFloat()
            val fittedWidth = (height / h.toFloat() * w.toFloat())
            newW = fittedWidth.toInt()
        } else {
            newH = fittedHeightPx
        }

        requireView().findViewById<SadaVideoPlayer?>(R.id.videoPlayer)?.also {
            val layoutParams =
                it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = newW
            layoutParams.height = newH
            it.layoutParams = layoutParams
        }
        // The poster gets the same size as the player so that it covers the same frame.
        requireView().findViewById<ImageView?>(R.id.ivVideoPoster)?.also {
            val layoutParams =
                it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = newW
            layoutParams.height = newH
            it.layoutParams = layoutParams
        }
    }

    // The answer depends only on the type of the host activity. It drives every layout and
    // navigation branch in the fragment.
    private fun isSpecificShortVideo(): Boolean {
        return context is ShortVideoDetailActivity
    }

    // Shares a web page built from the episode name, share URL and poster image, with empty body
    // text. shareToFriend picks between the friend target and the friend-circle target.
    private fun startShare(shareToFriend: Boolean, videoInfo: VideoInfo) {
        SadaApplication.wxApi.shareWeb(
            title = videoInfo.name,
            text = "",
            url = videoInfo.shareUrl,
            image = videoInfo.poster,
            toFriend = shareToFriend
        )
    }

    // Set in initView. It is used in the page start, end and leave reports, and is passed on as
    // the source page when the detail activity opens.
    var PAGE_ID = ""
}
