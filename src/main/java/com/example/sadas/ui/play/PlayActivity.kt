/*
 * Runs the audiobook play screen: it shows the current sub-episode, drives playback through
 * PlayManager and hosts the introduction and optional comment pages. Callers enter through
 * startActivity, which passes ids as intent extras. The base activity then calls initView,
 * initData, initListener and initObserver, and calls onPageLoadSuccess once the view model's load
 * succeeds. Most views are refreshed from PlayManager LiveData: currentPlayMediaSubEpisodeInfo,
 * playProgress and playState. These observers are registered only after the page loads, and Bus
 * events refresh the like, collect and play-count views. One-time guide overlays are queued and
 * shown one at a time, with a shared-preference flag for each guide id.
 */
package com.example.sadas.ui.play

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.ChooseTimeOffDialogFragment
import com.example.sadas.dialog.CustomTimeOffDialogFragment
import com.example.sadas.dialog.MediaSubEpisodeIndexListDialogFragment
import com.example.sadas.dialog.PlayMoreOperateDialogFragment
import com.example.sadas.dialog.ShareDialogFragment
import com.example.sadas.entity.GuideInfo
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.hideSoftInput
import com.example.sadas.ext.needHideSoftInput
import com.example.sadas.ext.shareWeb
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.ChoosePlaylistReportData
import com.example.sadas.report_data.entity.ClickMoreReportData
import com.example.sadas.report_data.entity.CollectReportData
import com.example.sadas.report_data.entity.LikeReportData
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.ShareReportData
import com.example.sadas.report_data.entity.TimingReportData
import com.example.sadas.store.enableCommentModule
import com.example.sadas.store.isLogin
import com.example.sadas.ui.feedback.FeedbackActivity
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.ui.media_comment.MediaCommentFragment
import com.example.sadas.ui.media_introduction.MediaIntroductionFragment
import com.example.sadas.utils.Bus
import com.example.sadas.utils.GUIDE_DISPLAY_PREFIX_KEY
import com.example.sadas.utils.MEDIA_COLLECT_SUCCESS
import com.example.sadas.utils.MEDIA_PLAY_COUNT_ADDED
import com.example.sadas.utils.MEDIA_SUB_EPISODE_DISLIKE_SUCCESS
import com.example.sadas.utils.MEDIA_SUB_EPISODE_LIKE_SUCCESS
import com.example.sadas.utils.MEDIA_UN_COLLECT_SUCCESS
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.MillisecondCalculator
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.utils.loadMaskImage
import com.lzx.starrysky.utils.orDef
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder
import kotlinx.android.synthetic.main.activity_play.*

class PlayActivity : BaseVmActivity<PlayViewModel>() {

    // Intent extra keys and the page id used by analytics; the extras written in startActivity are
    // read back throughout the activity.
    companion object {

        private const val PAGE_ID = "playPage"

        private const val MEDIA_ID_KEY = "media_id_key"

        private const val SUB_EPISODE_ID_KEY = "sub_episode_id_key"

        private const val FROM_PAGE_ID_KEY = "from_page_id_key"

        private const val FROM_EVENT_ID_KEY = "from_event_id_key"

        private const val FROM_AUDIO_ID_KEY = "from_audio_id_key"

        fun startActivity(
            context: Context?,
            mediaId: String,
            subEpisodeId: String?,
            fromPageId: String?,
            fromEventId: String?,
            fromAudioId: String?,
        ) {
            // Existing play activities are finished before the new one starts, even when context
            // is null and nothing is launched.
            SadaActivityManager.finishAllPlayActivity()
            context?.run {
                startActivity(Intent(this, PlayActivity::class.java).apply {
                    // When mediaId equals this literal, the id of the media PlayManager is
                    // currently playing is put in the extra instead.
                    putExtra(MEDIA_ID_KEY, if (mediaId == "-1008323") PlayManager.currentPlayMediaId else mediaId)
                    putExtra(SUB_EPISODE_ID_KEY, subEpisodeId)
                    putExtra(FROM_PAGE_ID_KEY, fromPageId)
                    putExtra(FROM_EVENT_ID_KEY, fromEventId)
                    putExtra(FROM_AUDIO_ID_KEY, fromAudioId)
                })
            }
        }
    }

    override fun layoutRes(): Int {
        return R.layout.activity_play
    }

    override fun viewModelClass(): Class<PlayViewModel> {
        return PlayViewModel::class.java
    }

    override fun initView() {

        changeStatusBarDarkMode(true)

        // When the comment module is off, the comment input bar is removed from layout and the
        // pager holds only the introduction page.
        llCommentInputContainer.visibility = if (enableCommentModule) View.VISIBLE else View.GONE

        /*
         * 初始化媒体详情Tab内容
         */
        vpMediaContent.adapter = BaseFragmentPagerAdapter(
            supportFragmentManager,
            if (enableCommentModule) {
                listOf(
                    MediaIntroductionFragment.newInstance(),
                    MediaCommentFragment.newInstance(intent.getStringExtra(MEDIA_ID_KEY) ?: "")
                )
            } else {
                listOf(MediaIntroductionFragment.newInstance())
            },
            if (enableCommentModule) {
                listOf(
                    getString(R.string.introduction_text),
                    getString(R.string.comment_text)
                )
            } else {
                listOf(getString(R.string.introduction_text))
            }
        )

        // A limit of 2 keeps both pages alive while swiping, so the comment fragment stays
        // available to updateMediaContentHeight.
        vpMediaContent.offscreenPageLimit = 2

        stlMediaContentTab.setViewPager(vpMediaContent)
        // Sets the initial tab text sizes once the strip is bound, since onPageSelected fires only
        // on later page changes.
        updateTabUI()

    }

    override fun initData() {
        // Missing extras become empty strings; pageStateErrorRetryAction calls this again to
        // reload.
        mViewModel.init(
            intent.getStringExtra(MEDIA_ID_KEY) ?: "",
            intent.getStringExtra(SUB_EPISODE_ID_KEY) ?: ""
        )
    }

    override fun initListener() {

        /*
        * 键盘空白占位
        */
        clRoot.viewTreeObserver?.addOnGlobalLayoutListener(keyboardListener)

        /*
        * 点击退出页面
        */
        arrayOf(ivCloseNormal, ivCloseScroll).forEach { view ->
            view.singleClick {
                finish()
            }
        }

        /*
        * 点击分享
        */
        arrayOf(ivWechatShare, llShareContainer).forEach { view ->
            view.singleClick {
                val shareDialogFragment = ShareDialogFragment.newInstance()
                shareDialogFragment.setOnClickShareToFriend {
                    startShare(true)
                }
                shareDialogFragment.setOnClickShareToFriendCircle {
                    startShare(false)
                }
                shareDialogFragment.show(supportFragmentManager)

                // The share dialog is shown even with no current episode; only the analytics
                // report is skipped then.
                val value = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return@singleClick
                ReportDataHelper.reportCustomEvent(
                    "event_click_share",
                    ShareReportData("audio", value.id, value.index.toString())
                )
            }
        }
        // Cross-fades the two title bars over the first 300 px of scroll; at scrollY 150, scale is
        // 0.5, so both alphas are 0.5 and the status bar stays light, because the check is
        // strictly greater than 0.5.
        cslContent.setOnVerticalScrollChangeListener { _, scrollY, _, _ ->
            val scale = scrollY / 300f
            titleNormalState.alpha = 1 - scale
            titleScrollState.alpha = scale
            changeStatusBarDarkMode(scale > 0.5f)
        }
        // A null view means nothing is stuck, so the tab bar gets its bottom border; while stuck
        // it turns transparent.
        cslContent.setOnStickyChangeListener { v, stick ->
            flTabContainer.setBackgroundResource(
                if (v == null) {
                    R.drawable.shape_border_bottom_bg_color_three
                } else {
                    R.drawable.shape_solid_transparent
                }
            )
        }
        // Posted so it runs after layout, when titleNormalState has a height and the seek bar
        // knows its thumb offset.
        cslContent.post {
            cslContent.setStickyOffset(titleNormalState.height)
            tvCurrentProgressTime.layoutParams =
                (tvCurrentProgressTime.layoutParams as LinearLayout.LayoutParams).apply {
                    // Insets the time labels by 1.5 thumb offsets so they line up under the
                    // thumb's travel; with thumbOffset 20 the margin is 30 px.
                    marginStart = (sbPlayProgress.thumbOffset * 1.5f).toInt()
                }
            tvMaxProgressTime.layoutParams =
                (tvMaxProgressTime.layoutParams as LinearLayout.LayoutParams).apply {
                    marginEnd = (sbPlayProgress.thumbOffset * 1.5f).toInt()
                }
        }

        sbPlayProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val layoutParams = lavAudioBuffering.layoutParams as ConstraintLayout.LayoutParams
                // Moves the buffering animation along with the thumb; with progress 500 of max
                // 1000, width 600 and thumbOffset 20, the margin is 0.5 × (600 − 60) + 10 = 280
                // px.
                layoutParams.leftMargin = (progress / seekBar.max.toDouble() *
                        (seekBar.width - seekBar.thumbOffset * 3)).toInt() + seekBar.thumbOffset / 2
                lavAudioBuffering.layoutParams = layoutParams
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // While true, the playProgress observer stops writing the seek bar so it does not
                // fight the user's drag.
                seekBarIsDragging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekBarIsDragging = false
                // Seeks only on release, using the same units as sbPlayProgress.max, which is set
                // from the episode duration.
                PlayManager.seekTo(seekBar.progress.toLong())
            }
        })

        llLikeContainer.singleClick {
            // Logged-out users are sent to login, but the like event is still reported when an
            // episode is current.
            if (isLogin()) {
                PlayManager.likeOrDislikeCurrentPlayMediaSubEpisode()
            } else {
                LoginActivity.startActivity(this@PlayActivity)
            }

            val value = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return@singleClick
            ReportDataHelper.reportCustomEvent(
                "event_click_like",
                LikeReportData("audio", value.id, value.index.toString())
            )
        }
        llCollectContainer.singleClick {
            if (isLogin()) {
                // As with like, the collect event is reported whether or not the user is logged
                // in.
                PlayManager.collectOrUnCollectCurrentMedia()
            } else {
                LoginActivity.startActivity(this@PlayActivity)
            }

            val value = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return@singleClick
            ReportDataHelper.reportCustomEvent(
                "event_click_collect",
                CollectReportData(value.id, value.index.toString())
            )
        }
        llChoosePlaylistContainer.singleClick {
            val mediaChoosePlaylistDialogFragment =
                MediaSubEpisodeIndexListDialogFragment.newInstance(intent.getStringExtra(MEDIA_ID_KEY) ?: "")
            // Picking a sub-episode in the dialog starts it at once; the UI then refreshes through
            // the currentPlayMediaSubEpisodeInfo observer.
            mediaChoosePlaylistDialogFragment.onSubEpisodeClickListener = {
                PlayManager.startPlay(it)
            }
            mediaChoosePlaylistDialogFragment.show(supportFragmentManager)

            val value = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return@singleClick
            ReportDataHelper.reportCustomEvent(
                "event_click_select",
                ChoosePlaylistReportData("audio", value.id, value.index.toString())
            )
        }
        ivPlayPrev.singleClick {
            PlayManager.playPrev()
        }
        ivPlayNext.singleClick {
            PlayManager.playNext()
        }
        ivPlayPauseOrStart.singleClick {
            // The selection is flipped first and the new state picks the call: a newly unselected
            // button restores play and a newly selected one pauses; the playState observer later
            // sets the selection again.
            ivPlayPauseOrStart.isSelected = !ivPlayPauseOrStart.isSelected
            if (!ivPlayPauseOrStart.isSelected) {
                PlayManager.restorePlay()
            } else {
                PlayManager.pause()
            }
        }
        ivMoreOperate.singleClick {
            PlayMoreOperateDialogFragment
                .newInstance()
                .apply {
                    setOnFeedbackClickListener {
                        // Feedback is tied to the media id from the intent and the current
                        // sub-episode id, or an empty string when none is current.
                        FeedbackActivity.startActivity(
                            this@PlayActivity,
                            intent.getStringExtra(MEDIA_ID_KEY) ?: "",
                            PlayManager.currentPlayMediaSubEpisodeInfo.value?.id ?: ""
                        )
                    }
                }
                .show(supportFragmentManager)

            val value = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return@singleClick
            ReportDataHelper.reportCustomEvent(
                "event_click_more",
                ClickMoreReportData(value.id, value.index.toString()),
            )
        }
        ivTime.singleClick {
            ChooseTimeOffDialogFragment
                .newInstance()
                .apply {
                    setOnCustomTimeOffClickListener {
                        CustomTimeOffDialogFragment
                            .newInstance()
                            .apply {
                                setOnChooseTimeToOff {
                                    // Both timer paths call stopByTimedOff; the second argument is
                                    // true only for a time chosen in the custom dialog.
                                    PlayManager.stopByTimedOff(it, true)
                                }
                            }
                            .show(supportFragmentManager)
                    }
                    setOnChooseTimeToOff {
                        PlayManager.stopByTimedOff(it, false)
                    }
                }
                .show(supportFragmentManager)

            val value = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return@singleClick
            ReportDataHelper.reportCustomEvent(
                "event_click_fixed",
                TimingReportData(value.id, value.index.toString())
            )
        }
        stlMediaContentTab.setOnTabClickListener {
            // Clicking a tab scrolls so the tab bar sits just under the normal title bar.
            cslContent.scrollToChildWithOffset(flTabContainer, titleNormalState.height)
        }
        vpMediaContent.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTabUI()
                // Each page has its own content height, so the pager is resized on every page
                // change.
                updateMediaContentHeight()
            }
        })
        etCommentInput.setOnEditorActionListener { v, actionId, event ->

            // 判断动作是否为键盘上的发送键
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The text is read and sent before the field is cleared below.
                mViewModel.fetchPublishComment(intent.getStringExtra(MEDIA_ID_KEY) ?: "", etCommentInput.text.toString())
                etCommentInput.hideSoftInput()
                etCommentInput.clearFocus()
                etCommentInput.setText("")
            }
            // 返回 false 表示事件未被处理，会传递给下一个监听器或者默认处理
            false
        }
        etCommentInput.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                cslContent.scrollToChildWithOffset(flTabContainer, titleNormalState.height)
                // Focusing the input jumps to the comment page at index 1 without animation.
                vpMediaContent.setCurrentItem(1, false)
                // A logged-out user loses focus and the keyboard, and is sent to login instead of
                // typing.
                if (!isLogin()) {
                    etCommentInput.hideSoftInput()
                    etCommentInput.clearFocus()
                    LoginActivity.startActivity(this@PlayActivity)
                }
            }
        }
    }

    override fun initObserver() {

        Bus.observe<Boolean>(MEDIA_PLAY_COUNT_ADDED, this) {
            // The event payload is ignored; the count is reread from the current episode, and a
            // null episode shows the text "null".
            tvPlayCount.text = PlayManager.currentPlayMediaSubEpisodeInfo.value?.playCount.toString()
        }
        arrayOf(MEDIA_SUB_EPISODE_LIKE_SUCCESS, MEDIA_SUB_EPISODE_DISLIKE_SUCCESS).forEach { eventName ->
            Bus.observe<String>(eventName, this) {
                // Both like and dislike results rerender from PlayManager's current episode rather
                // than from the posted value.
                ivLikeState.isSelected = PlayManager.currentPlayMediaSubEpisodeInfo.value?.liked.orDef()
                tvLikeCount.text = PlayManager.currentPlayMediaSubEpisodeInfo.value?.likeCount.toString()
            }
        }
        arrayOf(MEDIA_COLLECT_SUCCESS, MEDIA_UN_COLLECT_SUCCESS).forEach { eventName ->
            Bus.observe<String>(eventName, this) {
                // orDef turns a null collected flag into its default when no episode is current.
                ivCollectState.isSelected = PlayManager.currentPlayMediaSubEpisodeInfo.value?.collected.orDef()
                tvCollectStateText.text = getString(
                    if (PlayManager.currentPlayMediaSubEpisodeInfo.value?.collected.orDef()) {
                        R.string.collect_text
                    } else {
                        R.string.not_collect_text
                    }
                )
            }
        }
    }

    override fun providePageStateContainer(): View {
        return clRoot
    }

    override fun onPageLoadSuccess() {

        // A non-empty sub-episode id starts that episode unless it is already the current one (the
        // view model has just started it). A missing or empty id leaves the current playback alone.
        intent.getStringExtra(SUB_EPISODE_ID_KEY)?.run {
            if (this.isNotEmpty() && this != PlayManager.currentPlayMediaSubEpisodeInfo.value?.id) {
                PlayManager.startPlay(this)
            }
        }

        // Each new current episode rebuilds the episode UI and enables prev and next unless it is
        // the first or last sub-episode.
        PlayManager.currentPlayMediaSubEpisodeInfo.observe(this) { mediaSubEpisodeInfo ->
            setupMediaSubEpisodeUI(mediaSubEpisodeInfo)
            ivPlayPrev.isEnabled = !PlayManager.isFirstSubEpisodeMedia(mediaSubEpisodeInfo.id)
            ivPlayNext.isEnabled = !PlayManager.isLastSubEpisodeMedia(mediaSubEpisodeInfo.id)
        }
        PlayManager.playProgress.observe(this) { playProgress ->

            if (!seekBarIsDragging) {
                // The thumb and buffering animation follow playback only while the user is not
                // dragging; the time label below updates either way.
                sbPlayProgress.progress = playProgress.toInt()
                val layoutParams = lavAudioBuffering.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.leftMargin = (playProgress / sbPlayProgress.max.toDouble() *
                        (sbPlayProgress.width - sbPlayProgress.thumbOffset * 3)).toInt() + sbPlayProgress.thumbOffset / 2
                lavAudioBuffering.layoutParams = layoutParams
            }

            tvCurrentProgressTime.text = millisecondCalculator.run {
                setMillisecond(playProgress)
                "$hourText:$minuteText:$secondText"
            }
        }
        // 根据播放状态更新播放按钮与缓冲动画
        PlayManager.playState.observe(this) { playState ->
            when (playState) {
                // State 0 clears the button selection and hides buffering; state 2 is the only
                // state that shows the buffering animation; unlisted states leave both views
                // unchanged.
                0 -> {
                    ivPlayPauseOrStart.isSelected = false
                    lavAudioBuffering.visibility = View.GONE
                }

                1, 3, 4, 5 -> {
                    ivPlayPauseOrStart.isSelected = true
                    lavAudioBuffering.visibility = View.GONE
                }

                2 -> {
                    ivPlayPauseOrStart.isSelected = true
                    lavAudioBuffering.visibility = View.VISIBLE
                }

                else -> {}
            }
        }
        // Resets the status bar for the unscrolled title once the content is shown.
        changeStatusBarDarkMode(false)

        // 添加引导信息
        val timeRect = Rect()
        // The timer icon's on-screen center is passed to the guide, which places its highlight
        // around that point.
        ivTime.getGlobalVisibleRect(timeRect)
        addGuideInfo(GuideInfo(2, timeRect.centerX(), timeRect.centerY()))

        if (enableCommentModule) {
            // The comment guide does not use coordinates, so it gets -1 for both.
            addGuideInfo(GuideInfo(3, -1, -1))
        }
        // When this page opened on the media already playing and the button is selected,
        // performClick runs the click handler: the selection flips to false and
        // PlayManager.restorePlay is called.
        if (intent.getStringExtra(MEDIA_ID_KEY) == PlayManager.currentPlayMediaId && ivPlayPauseOrStart.isSelected) {
            ivPlayPauseOrStart.performClick()
        }
    }

    override fun pageStateErrorRetryAction() {
        initData()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Gives the input a chance to hide the keyboard for touches before normal dispatch.
        etCommentInput.needHideSoftInput(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        // Page end is paired with the onPageStart in onResume; each pause also sends one
        // page-visit event.
        ReportDataHelper.onPageEnd(PAGE_ID)

        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                pageId = PAGE_ID,
                pageName = "有声书播放页",
                inTime = pageInTime.toString(),
                outTime = System.currentTimeMillis().toString(),
                fromPageId = intent.getStringExtra(FROM_PAGE_ID_KEY),
                fromEventId = intent.getStringExtra(FROM_EVENT_ID_KEY),
                fromVideoId = null,
                fromAudioId = intent.getStringExtra(FROM_AUDIO_ID_KEY),
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null-aware because this may run after the synthetic view cache is gone.
        clRoot?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
    }

    private var seekBarIsDragging = false

    private fun setupMediaSubEpisodeUI(mediaSubEpisodeInfo: MediaSubEpisodeInfo) {
        // A fresh banner adapter is built for each episode and fed its image URL list.
        bvpMediaBanner.setAdapter(object : BaseBannerAdapter<String>() {
            override fun bindData(holder: BaseViewHolder<String>, data: String, position: Int, pageSize: Int) {
                holder.itemView.findViewById<ImageView>(R.id.ivBannerImage).loadMaskImage(data, R.drawable.mask_image)
            }

            override fun getLayoutId(viewType: Int): Int {
                return R.layout.item_media_sub_episode_banner
            }
        }).create(mediaSubEpisodeInfo.imageUrlList)

        tvSubEpisodeIndex.text = String.format(getString(R.string.sub_episode_index_text), mediaSubEpisodeInfo.index)
        tvSubEpisodeName.text = mediaSubEpisodeInfo.name
        tvPlayCount.text = mediaSubEpisodeInfo.playCount.toString()
        ivLikeState.isSelected = mediaSubEpisodeInfo.liked
        tvLikeCount.text = mediaSubEpisodeInfo.likeCount.toString()
        ivCollectState.isSelected = mediaSubEpisodeInfo.collected
        tvCollectStateText.text = getString(
            if (mediaSubEpisodeInfo.collected) {
                R.string.collect_text
            } else {
                R.string.not_collect_text
            }
        )
        // Duration becomes the seek bar max, so progress, seekTo and this max share one unit; a
        // duration beyond Int range overflows in toInt.
        sbPlayProgress.max = mediaSubEpisodeInfo.duration.toInt()
        tvMaxProgressTime.text = millisecondCalculator.run {
            setMillisecond(mediaSubEpisodeInfo.duration)
            "$hourText:$minuteText:$secondText"
        }
    }

    // Guides waiting to be shown, in the order they were added; displayNextGuide takes them from
    // the front.
    private val waitDisplayGuideList = arrayListOf<GuideInfo>()

    private fun addGuideInfo(guideInfo: GuideInfo) {
        val key = "${GUIDE_DISPLAY_PREFIX_KEY}_${guideInfo.guideId}"
        // Guides already flagged as displayed in shared preferences are never queued again.
        if (!getSpValue(key, false)) {
            waitDisplayGuideList.add(guideInfo)
        }
        // While a guide is on screen, the new one only waits in the queue; clicking the visible
        // guide shows the next one.
        if (clGuideContainer.visibility == View.VISIBLE) {
            return
        }
        displayNextGuide()
    }

    private fun displayNextGuide() {
        // An empty queue hides the whole guide overlay; this is how the last guide closes.
        val guideInfo = waitDisplayGuideList.removeFirstOrNull()
        if (guideInfo == null) {
            clGuideContainer.visibility = View.GONE
            return
        }
        clGuideContainer.visibility = View.VISIBLE
        clTimeGuide.visibility = if (guideInfo.guideId == 2) View.VISIBLE else View.GONE
        clCommentGuide.visibility = if (guideInfo.guideId == 3) View.VISIBLE else View.GONE
        // The guide is flagged as displayed when it is shown, not when it is dismissed.
        putSpValue("${GUIDE_DISPLAY_PREFIX_KEY}_${guideInfo.guideId}", true)

        // 引导一，定时关闭引导
        if (guideInfo.guideId == 2) {
            ivTimeGuideView.layoutParams = ivTimeGuideView.layoutParams.let {
                (it as ConstraintLayout.LayoutParams).apply {
                    // Offsets the highlight by 20 dp up and left of the timer icon's center, so
                    // the view is centered if it is 40 dp square.
                    topMargin = guideInfo.guideViewY - 20f.dpToPx().toInt()
                    leftMargin = guideInfo.guideViewX - 20f.dpToPx().toInt()
                }
            }
            clTimeGuide.singleClick {
                displayNextGuide()
            }
        } else if (guideInfo.guideId == 3) {
            clCommentGuide.singleClick {
                displayNextGuide()
            }
        }
    }

    // 处理键盘弹出逻辑
    private val keyboardListener = OnGlobalLayoutListener {
        // Sizes a spacer to the keyboard: the root height minus the bottom of the visible frame,
        // for example 2000 − 1200 = 800 px; zero or less hides it.
        try {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val viewPlaceHolderHeight = clRoot.height - rect.bottom
            // Skips work when the height is unchanged, so setting layout params does not start a
            // new layout cycle with the same value.
            if (prevViewPlaceHolderHeight == viewPlaceHolderHeight) {
                return@OnGlobalLayoutListener
            }
            prevViewPlaceHolderHeight = viewPlaceHolderHeight
            if (viewPlaceHolderHeight > 0) {
                viewKeyboardSpace.layoutParams =
                    viewKeyboardSpace.layoutParams.apply {
                        height = viewPlaceHolderHeight
                    }
                viewKeyboardSpace.visibility = View.VISIBLE
            } else {
                viewKeyboardSpace.visibility = View.GONE
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
    // Starts at -1, which no computed height matches on the first callback, so the first pass
    // always applies.
    private var prevViewPlaceHolderHeight = -1

    private fun updateTabUI() {
        // Always walks two tabs; with the comment module off, the null-aware chain skips the
        // second tab.
        for (i in 0 until 2) {
            stlMediaContentTab.getTabAt(i)?.findViewById<TextView>(R.id.tvTab)?.apply {
                // Selected tab text is 16 sp and others 13 sp.
                textSize = if (isSelected) 16f else 13f
            }
        }
    }

    // One calculator serves both the current-time and total-time labels; setMillisecond is called
    // right before each text is read.
    private val millisecondCalculator = MillisecondCalculator(false)

    fun updateMediaContentHeight() {
        // The introduction page is given the screen height; the comment page asks its fragment for
        // a height, minus title, tab bar and 80 dp of chrome.
        val viewPagerContentHeight = if (vpMediaContent.currentItem == 0) {
            getScreenHeight()
        } else {
            val mediaCommentFragment = (vpMediaContent.adapter as? BaseFragmentPagerAdapter)?.getItem(1)
            (mediaCommentFragment as? MediaCommentFragment)?.getContentHeight(
                titleScrollState.height
                        + flTabContainer.height
                        + 80f.dpToPx().toInt()
            ) ?: getScreenHeight()
        }
        // The pager sits inside ConsecutiveScrollerLayout, so its height is set through that
        // layout's params.
        vpMediaContent.layoutParams = (vpMediaContent.layoutParams as ConsecutiveScrollerLayout.LayoutParams).apply {
            height = viewPagerContentHeight
        }
    }

    fun startShare(shareToFriend: Boolean) {
        // Does nothing when no episode is current; the description is always empty and a missing
        // cover image becomes an empty string.
        val mediaSubEpisodeInfo = PlayManager.currentPlayMediaSubEpisodeInfo.value ?: return
        SadaApplication.wxApi.shareWeb(
            mediaSubEpisodeInfo.name,
            "",
            mediaSubEpisodeInfo.shareUrl,
            mediaSubEpisodeInfo.imageUrlList.firstOrNull() ?: "",
            shareToFriend
        )
    }
}
