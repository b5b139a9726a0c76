/*
 * Pages through a growing list of VideoInfo items in a ViewPager2. It runs in one of two modes,
 * chosen by whether the host is ShortVideoDetailActivity: the home feed, or one video's media
 * followed by further media taken from the view model's id list. Every view-model LiveData stream
 * appends to the single videoList that the adapter shares, and selecting a page near the end of
 * the list triggers the next fetch. Payment and login bus events refetch unlock data and fill in
 * missing urls. Showing the unlock dialog requires a logged-in user first.
 */
package com.example.sadas.ui.short_video

import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.BuyVipOrVideoSubEpisodeMediaDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.payFor
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.utils.Bus
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import com.lzx.starrysky.utils.orDef
import kotlinx.android.synthetic.main.fragment_short_video_list.*

class ShortVideoListFragment : BaseVmFragment<ShortVideoListViewModel>() {

    companion object {
        private const val VIDEO_ID_KEY = "video_id_key"
        private const val IS_LANDSCAPE_VIDEO_KEY = "is_landscape_video_key"
        private const val FROM_SUB_EPISODE_VIDEO_ID_KEY = "from_sub_episode_video_id_key"
        private const val FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY = "from_sub_episode_video_progress_key"
        private const val CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY = "continue_play_from_sub_episode_video_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"

        fun newInstance(
            fromPageId: String?,
            fromEventId: String?,
            fromVideoId: String?,
            videoId: String? = null,
            isLandscapeVideo: Boolean = false,
            fromSubEpisodeVideoId: String? = null,
            fromSubEpisodeVideoProgress: Long? = null,
            continuePlayFromSubEpisodeVideo: Boolean? = null
        ): ShortVideoListFragment {
            return ShortVideoListFragment().apply {
                arguments = Bundle().apply {
                    putString(VIDEO_ID_KEY, videoId)
                    putBoolean(IS_LANDSCAPE_VIDEO_KEY, isLandscapeVideo)
                    putString(FROM_SUB_EPISODE_VIDEO_ID_KEY, fromSubEpisodeVideoId)
                    // A null progress is stored as 0, so readers of this key never see a missing
                    // value.
                    putLong(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY, fromSubEpisodeVideoProgress ?: 0)
                    putBoolean(CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY, continuePlayFromSubEpisodeVideo.orDef())
                    putString(FROM_PAGE_ID_KEY, fromPageId)
                    putString(FROM_EVENT_ID_KEY, fromEventId)
                    putString(FROM_VIDEO_ID_KEY, fromVideoId)
                }
            }
        }
    }

    private lateinit var adapter: ShortVideoPagerAdapter

    // The adapter receives this same list instance, so appending here and then calling a notify
    // method is how new pages appear; the list is never replaced.
    private val videoList = ArrayList<VideoInfo>()

    // Set by showUnlockVideoDialog so that a later pay-success bus event knows which video's
    // episodes to refetch.
    private var requestUnlockVideoInfo: VideoInfo? = null

    override fun layoutRes(): Int {
        return R.layout.fragment_short_video_list
    }

    override fun viewModelClass(): Class<ShortVideoListViewModel> {
        return ShortVideoListViewModel::class.java
    }

    override fun providePageStateContainer(): View {
        return vpShortVideoContent
    }

    override fun pageStateErrorRetryAction() {
        // Retry repeats whichever initial fetch initData picks for the current host.
        initData()
    }

    override fun initView() {
        adapter = ShortVideoPagerAdapter(
            this,
            videoList,
            arguments?.getString(FROM_PAGE_ID_KEY),
            arguments?.getString(FROM_EVENT_ID_KEY),
            arguments?.getString(FROM_VIDEO_ID_KEY)
        ).also {
            vpShortVideoContent.adapter = it
        }

        // Keeps one neighbouring page on each side of the current page built.
        vpShortVideoContent.offscreenPageLimit = 1
    }

    override fun initData() {
        // In detail mode with no VIDEO_ID_KEY argument, nothing is fetched.
        if (isSpecificShortVideoList()) {
            arguments?.getString(VIDEO_ID_KEY)?.let {
                mViewModel.fetchSpecificVideoList(it)
            }
        } else {
            mViewModel.fetchFirstPageHomeVideoList()
        }
    }

    override fun initListener() {
        vpShortVideoContent.registerOnPageChangeCallback(onVideoPageChangeCallback)
    }

    override fun initObserver() {
        mViewModel.homeFirstPageVideoList.observe(this) {
            videoList.addAll(it)
            adapter.notifyDataSetChanged()
        }

        mViewModel.homeMorePageVideoList.observe(this) {
            videoList.addAll(it)
            // The insert range starts at the old size: with 10 items and 5 arriving, size becomes
            // 15 and positions 10 to 14 are inserted.
            adapter.notifyItemRangeInserted(videoList.size - it.size, it.size)
        }

        mViewModel.specificVideoList.observe(this) {
            videoList.addAll(it)

            if (isSpecificShortVideoList()) {
                // The full media id list is requested only after the first specific list arrives;
                // its success is handled by the allVideoMediaIdRequestSuccess observer below.
                mViewModel.fetchAllVideoMediaIdList(arguments?.getBoolean(IS_LANDSCAPE_VIDEO_KEY) ?: false)
            }

            val fromSubEpisodeVideoId = arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY)
            // With no sub-episode to return to, the list simply shows from its first page.
            if (fromSubEpisodeVideoId.isNullOrEmpty()) {
                adapter.notifyDataSetChanged()
                return@observe
            }

            // The continue flag chooses the start page. If the matching episode is at index 2,
            // continuing opens page 2 and seeds its stored progress; otherwise page 3, the episode
            // after it, opens.
            if (arguments?.getBoolean(CONTINUE_PLAY_FROM_SUB_EPISODE_VIDEO_KEY).orDef()) {
                val fromSubEpisodeVideoInfo = it.find { videoInfo ->
                    videoInfo.subEpisodeVideoId == fromSubEpisodeVideoId
                }?.apply {
                    currentPlayProgress = arguments?.getLong(FROM_SUB_EPISODE_VIDEO_PROGRESS_KEY, 0) ?: 0
                }
                vpShortVideoContent.setCurrentItem(it.indexOf(fromSubEpisodeVideoInfo), false)
            } else {
                val fromSubEpisodeVideoInfo = it.find { videoInfo ->
                    videoInfo.subEpisodeVideoId == fromSubEpisodeVideoId
                }
                vpShortVideoContent.setCurrentItem(it.indexOf(fromSubEpisodeVideoInfo) + 1, false)
            }
            adapter.notifyDataSetChanged()
        }

        mViewModel.allVideoMediaIdRequestSuccess.observe(this) {
            // Before the id list arrives, onPageSelected finds an empty list, gets a null next id
            // and returns without fetching, so it is replayed here if the current page is already
            // within the last five.
            if (vpShortVideoContent.currentItem >= (vpShortVideoContent.adapter?.itemCount ?: 0) - 5) {
                onVideoPageChangeCallback.onPageSelected(vpShortVideoContent.currentItem)
            }
        }

        mViewModel.moreSpecificVideoList.observe(this) {
            videoList.addAll(it)
            adapter.notifyItemRangeInserted(videoList.size - it.size, it.size)
        }

        mViewModel.updateUnlockSpecificVideoList.observe(this) { updateVideoList ->
            updateVideoList.forEach { updateVideoInfo ->
                videoList.find {
                    // Only entries that still have an empty url and match both videoId and
                    // subEpisodeVideoId take the new url.
                    it.url.isEmpty() && updateVideoInfo.videoId == it.videoId &&
                            updateVideoInfo.subEpisodeVideoId == it.subEpisodeVideoId
                }?.let {
                    it.url = updateVideoInfo.url
                }
            }
            // Posted after the urls are filled in, so listeners see the updated items.
            Bus.observe<Boolean>("short_video_unlock_state_reset").post(true)
        }

        Bus.observe<String>("sada_pay_success").observe(this) {
            // Only pay-success payloads whose payFor() is "3" or "4", and only in detail mode,
            // refetch the unlock list for the video recorded by showUnlockVideoDialog.
            if (isSpecificShortVideoList() && (it.payFor() == "3" || it.payFor() == "4")) {
                requestUnlockVideoInfo?.videoId?.let { videoId ->
                    mViewModel.fetchUpdateUnlockSpecificVideoList(videoId)
                }
            }
        }

        Bus.observe<Boolean>(USER_LOGIN_STATE_CHANGED).observe(this) {
            if (isSpecificShortVideoList()) {
                // A login change refetches unlock data for the video this fragment was opened
                // with.
                arguments?.getString(VIDEO_ID_KEY)?.let { videoId ->
                    mViewModel.fetchUpdateUnlockSpecificVideoList(videoId)
                }
            }
        }
    }

    private val onVideoPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            // Prefetch starts within the last five pages: with 12 items, selecting position 7 or
            // later fetches more.
            if (position >= (vpShortVideoContent.adapter?.itemCount ?: 0) - 5) {
                if (isSpecificShortVideoList()) {
                    val currentPlayVideoMediaId = videoList.getOrNull(position)?.videoId
                    val allVideoMediaIdList = mViewModel.allVideoMediaIdList
                    val currentPlayVideoMediaIndex = allVideoMediaIdList.indexOf(currentPlayVideoMediaId)
                    // after the last media, continue with the first one
                    val nextPlayVideoMediaId = allVideoMediaIdList.getOrNull(
                        if (currentPlayVideoMediaIndex != allVideoMediaIdList.size - 1) currentPlayVideoMediaIndex + 1 else 0
                    )

                    // Skips when there is no next id, when a single-entry list wraps back to the
                    // current id, or when that media is already loaded.
                    if (nextPlayVideoMediaId == null || nextPlayVideoMediaId == currentPlayVideoMediaId ||
                        videoList.find { it.videoId == nextPlayVideoMediaId } != null
                    ) {
                        return
                    }

                    mViewModel.fetchMoreSpecificVideoList(nextPlayVideoMediaId)
                } else {
                    mViewModel.fetchMorePageHomeVideoList()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the home-feed mode changes the status bar on resume.
        if (!isSpecificShortVideoList()) {
            (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(false)
        }
    }

    fun switchToNextVideo() {
        // From the last page it jumps to the first without animation; otherwise it advances one
        // page with animation.
        if (vpShortVideoContent.currentItem >= (vpShortVideoContent.adapter?.itemCount ?: 0) - 1) {
            vpShortVideoContent.setCurrentItem(0, false)
        } else {
            vpShortVideoContent.setCurrentItem(vpShortVideoContent.currentItem + 1)
        }
    }

    fun switchToTargetVideo(subEpisodeVideoId: String) {
        // An unknown sub-episode id leaves the current page unchanged.
        val targetVideo = adapter.videoList.find { it.subEpisodeVideoId == subEpisodeVideoId } ?: return
        vpShortVideoContent.setCurrentItem(adapter.videoList.indexOf(targetVideo))
    }

    fun showUnlockVideoDialog(requestUnlockVideoInfo: VideoInfo) {
        context?.let {
            // A logged-out user is sent to login, and neither the dialog nor the request is
            // recorded.
            if (!isLogin()) {
                LoginActivity.startActivity(it)
                return
            }

            this.requestUnlockVideoInfo = requestUnlockVideoInfo
            (it as? ShortVideoDetailActivity)?.switchToPortrait()
            val buyVipOrVideoSubEpisodeMediaDialogFragment =
                BuyVipOrVideoSubEpisodeMediaDialogFragment.newInstance(
                    requestUnlockVideoInfo.videoId,
                    requestUnlockVideoInfo.subEpisodeVideoId
                ).apply {
                    onDismissListener = {
                        (this.context as? ShortVideoDetailActivity)?.switchToLandscape()
                    }
                }
            buyVipOrVideoSubEpisodeMediaDialogFragment.show(childFragmentManager)
        }
    }

    // Before the fragment is attached, context is null, so this returns false and home-feed
    // behaviour applies.
    private fun isSpecificShortVideoList() = context is ShortVideoDetailActivity
}
