/*
 * Full-screen host screen for short video playback. startActivity packs the video id, the
 * orientation flag, episode hand-off data and source page details into Intent extras. initView
 * reads them back with defaults, hides the status bar, and may request landscape. It then embeds a
 * ShortVideoListFragment in flContent, which receives all the values. The two orientation methods
 * are public and keep the current setting when it already matches.
 */
package com.example.sadas.ui.short_video

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo

import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar

/**
 * 短视频详情页
 */
class ShortVideoDetailActivity : BaseVmActivity<BaseViewModel>() {

    companion object {
        //视频id
        private const val VIDEO_ID_KEY = "video_id_key"

        //是否是横向视频
        private const val IS_LANDSCAPE_VIDEO_KEY = "is_landscape_video_key"
        /*
        * 视频进入到剧集列表弹窗播放的"第x集"
        * */
        private const val FROM_SUB_EPISODE_VIDEO_ID_KEY = "from_sub_episode_video_id_key"

        /*
        * 视频进入到剧集列表弹窗播放的"第x集"的播放进度
        * */
        private const val FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY =
            "from_sub_episode_video_progress_key"

        /*
        只针对与剧集视频
        是否从首次进入进入初始化播放
        */
        private const val CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY =
            "continue_play_from_sub_episode_video_key"

        private const val FROM_PAGE_ID_KEY = "from_page_id_key"//由什么页面跳过来
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"

        /*
        * 上一个页面的视频id
        * */
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"

        /**
         * Each nullable argument is stored as given. In initView, a missing or null progress reads
         * back as 0 and a missing continue flag as false.
         */
        fun startActivity(
            context: Context?,
            videoId: String,
            isLandscapeVideo: Boolean,
            fromSubEpisodeVideoId: String?,
            fromSubEpisodeVideoProgress: Long?,
            continuePlayFromSubEpisodeVideo: Boolean?,
            fromPageId: String?,
            fromEventId: String?,
            fromVideoId: String?
        ) {
            // With a null context nothing is started, and the caller gets no signal of it.
            context?.let {
                val intent = Intent(it, ShortVideoDetailActivity::class.java)
                intent.putExtra(VIDEO_ID_KEY, videoId)
                intent.putExtra(IS_LANDSCAPE_VIDEO_KEY, isLandscapeVideo)
                intent.putExtra(FROM_SUB_EPISODE_VIDEO_ID_KEY, fromSubEpisodeVideoId)
                intent.putExtra(
                    FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY,
                    fromSubEpisodeVideoProgress
                )
                intent.putExtra(
                    CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY,
                    continuePlayFromSubEpisodeVideo
                )
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_VIDEO_ID_KEY, fromVideoId)
                context.startActivity(intent)
            }

        }
    }

    override fun layoutRes(): Int {
        return R.layout.activity_short_video_detail
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initView() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .navigationBarColor("#000000")
            .navigationBarDarkIcon(false)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            .init()

        // This runs before the fragment is added. It only takes effect when the landscape extra is
        // true; otherwise the screen keeps its current orientation.
        switchToLandscape()
        // newInstance takes the source page, event and video ids first, then the video id, which
        // is a different order from startActivity. Any change to either signature must keep these
        // positions aligned. commitNowAllowingStateLoss adds the fragment synchronously and does
        // not fail if state has already been saved.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.flContent,
                ShortVideoListFragment.newInstance(
                    intent.getStringExtra(FROM_PAGE_ID_KEY),
                    intent.getStringExtra(FROM_EVENT_ID_KEY),
                    intent.getStringExtra(FROM_VIDEO_ID_KEY),
                    intent.getStringExtra(VIDEO_ID_KEY),
                    intent.getBooleanExtra(IS_LANDSCAPE_VIDEO_KEY, false),
                    intent.getStringExtra(FROM_SUB_EPISODE_VIDEO_ID_KEY),
                    intent.getLongExtra(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY, 0),
                    intent.getBooleanExtra(CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY, false)
                )
            )
            .commitNowAllowingStateLoss()

    }

    fun switchToLandscape() {
        // Both conditions must hold. A video launched as portrait is never turned to landscape
        // here, and an existing landscape request is left untouched.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && intent.getBooleanExtra(
                IS_LANDSCAPE_VIDEO_KEY,
                false
            )
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Unlike switchToLandscape, this ignores the landscape extra, so it applies to any video.
     */
    fun switchToPortrait() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

}
