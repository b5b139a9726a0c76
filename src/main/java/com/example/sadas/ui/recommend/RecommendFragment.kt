/*
 * Shows the recommend page as one RecyclerView of template items, each drawn by a provider that
 * gets a click callback which opens a player, category, rank or short video screen, or switches a
 * home tab over Bus, and reports the click. Data comes from RecommendViewModel: the template list
 * replaces the adapter contents, while load-more results for the staggered section are appended.
 * Pull-to-refresh and the load-more listener call back into the view model, whose status LiveData
 * drive the refresh header and load-more footer. Scrolling hides the top background, whose color
 * follows banner color events. A one-time guide pointing at the first category entry is placed
 * once the list has data and the page is not paused.
 */
package com.example.sadas.ui.recommend

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaAlbumRecommendListProvider
import com.example.sadas.brvah.provider.MediaBannerProvider
import com.example.sadas.brvah.provider.MediaSlideRecommendProvider
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.brvah.provider.MediaTopRankListProvider
import com.example.sadas.brvah.provider.MediaTurnProvider
import com.example.sadas.brvah.provider.MediaTypeProvider
import com.example.sadas.brvah.provider.ShortVideoSlideRecommendProvider
import com.example.sadas.brvah.provider.TemplateMediaBanner
import com.example.sadas.entity.GuideInfo
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.ext.safeToColorInt
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.rank.RankActivity
import com.example.sadas.ui.short_video.ShortVideoDetailActivity
import com.example.sadas.utils.BANNER_COLOR_CHANGE
import com.example.sadas.utils.Bus
import com.example.sadas.utils.GET_FIRST_RECOMMEND_MEDIA_ID
import com.example.sadas.utils.SWITCH_TO_HOME_FOUND_TAB
import com.example.sadas.utils.SWITCH_TO_HOME_SHORT_VIDEO_TAB
import com.example.sadas.utils.dpToPx
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 推荐页
 */
class RecommendFragment : BaseVmFragment<RecommendViewModel>() {

    companion object {

        /**
         * Used as the page id for page start/end reporting and as the source page passed to every
         * screen opened from here.
         */
        private const val PAGE_ID = "recommendPage"

        fun newInstance(): RecommendFragment {
            return RecommendFragment()
        }
    }

    /**
     * Assigned in initView; the load-more listener and the list observers all read it, so it must
     * exist before any of them fire.
     */
    private lateinit var adapter: RecommendListAdapter
    /**
     * Becomes true only after the guide position was measured, so the guide is handed to
     * MainActivity at most once per fragment instance.
     */
    private var alreadyAddGuide = false

    /**
     * 是否处于暂停状态(用于判断引导是否应该显示)
     */
    private var paused = false

    /**
     * Running sum of vertical scroll deltas since the listener was added; setList does not reset
     * it.
     */
    private var scrollY = 0

    override fun layoutRes(): Int {
        return R.layout.fragment_recommend
    }

    override fun viewModelClass(): Class<RecommendViewModel> {
        return RecommendViewModel::class.java
    }

    override fun initView() {
        // Shared by every media provider: the source tag is templateName and click position joined
        // by an underscore, e.g. "X" at position 2 gives "X_2", and the media id is passed twice.
        val mediaItemClick: (MediaInfo, TemplateReportData) -> Unit = { mediaInfo, reportData ->
            PlayActivity.startActivity(
                context,
                mediaInfo.id,
                null,
                PAGE_ID,
                "${reportData.templateName}_${reportData.clickContentInTemplatePosition}",
                mediaInfo.id
            )
            ReportDataHelper.reportCustomEvent("event_click_recommend", reportData)
        }
        // Three fixed ids switch a home tab or open the rank screen instead of a category page;
        // here the click is reported before navigating, while the other callbacks report after.
        val mediaTypeItemClick: (MediaTypeInfo, TemplateReportData) -> Unit = { mediaTypeInfo, reportData ->
            ReportDataHelper.reportCustomEvent("event_click_recommend", reportData)
            when (mediaTypeInfo.id) {
                "-10021" -> {
                    // 发现
                    Bus.with<Boolean>(SWITCH_TO_HOME_FOUND_TAB).post(true)
                }

                "-10022" -> {
                    // 排行榜
                    RankActivity.startActivity(context)
                }

                "-10023" -> {
                    // 全部短视频
                    Bus.with<Boolean>(SWITCH_TO_HOME_SHORT_VIDEO_TAB).post(true)
                }

                else -> {
                    MediaTypeActivity.startActivity(
                        context,
                        mediaTypeInfo.id,
                        PAGE_ID,
                        "${reportData.templateName}_${reportData.clickContentInTemplatePosition}"
                    )
                }
            }
        }
        // Opens short video detail with the item's orientation and recorded sub-episode id; 0L and
        // true are passed as fixed values.
        val shortVideoClick: (VideoMediaInfo, TemplateReportData) -> Unit = { videoMediaInfo, reportData ->
            ShortVideoDetailActivity.startActivity(
                context,
                videoMediaInfo.id,
                videoMediaInfo.isLandscapeVideo,
                videoMediaInfo.playRecordSubEpisodeVideoId,
                0L,
                true,
                PAGE_ID,
                "${reportData.templateName}_${reportData.clickContentInTemplatePosition}",
                videoMediaInfo.id
            )
            ReportDataHelper.reportCustomEvent("event_click_recommend", reportData)
        }
        adapter = RecommendListAdapter(
            arrayListOf(
                MediaBannerProvider(mediaItemClick),
                MediaTypeProvider(mediaTypeItemClick),
                MediaTurnProvider(mediaItemClick),
                MediaTopRankListProvider(mediaItemClick),
                MediaAlbumRecommendListProvider(mediaItemClick),
                MediaSlideRecommendProvider(mediaItemClick),
                ShortVideoSlideRecommendProvider(shortVideoClick),
                MediaStaggeredProvider(mediaItemClick)
            )
        )
        // Only the staggered section pages; the next page arrives through
        // moreStaggeredRecommendListData and is appended.
        adapter.onLoadMoreListener = {
            mViewModel.fetchMoreStaggeredRecommendDataList()
        }
        // Inside run, a bare adapter would mean the RecyclerView's own property, hence the
        // qualified fragment field.
        requireView().findViewById<RecyclerView>(R.id.rvRecommendList).run {
            adapter = this@RecommendFragment.adapter
        }
        requireView().findViewById<RecyclerView>(R.id.rvRecommendList)
            .addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initData() {
        // First load passes false; pull-to-refresh passes true.
        mViewModel.fetchTemplateList(false)
    }

    override fun initListener() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srlRecommendRefreshLayout).run {
            setOnRefreshListener {
                mViewModel.fetchTemplateList(true)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvRecommendList).run {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {

                // 隐藏背景的高度
                private val topBgVisibleDistance = 200f.dpToPx().toInt()

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Visible while the summed offset is at most 200dp in pixels, e.g. 600px on a
                    // density-3 screen: 600 keeps the background shown, 601 hides it.
                    scrollY += dy
                    // 控制顶部背景隐藏/显示
                    requireView().findViewById<View>(R.id.viewTopBg).visibility = if (scrollY <= topBgVisibleDistance) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared before tryAddGuide so a guide skipped while paused can be added on return.
        paused = false
        tryAddGuide()

        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(false)
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        // Blocks guide attempts that start while the page is in the background.
        paused = true
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event spans pageInTime to now, with all source fields left empty.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                pageId = PAGE_ID,
                pageName = "推荐",
                inTime = pageInTime.toString(),
                outTime = System.currentTimeMillis().toString(),
                fromPageId = "",
                fromEventId = "",
                fromVideoId = "",
                fromAudioId = ""
            )
        )
    }

    override fun initObserver() {
        mViewModel.recommendTemplateListData.observe(this) {
            // Id of the first media in the first banner template; nothing is posted when there is
            // no banner, no media or an empty id.
            val firstMediaId = it.filterIsInstance<TemplateMediaBanner>().firstOrNull()?.mediaList?.firstOrNull()?.id
            if (!firstMediaId.isNullOrEmpty()) {
                // 广播 轮播图/宣传图的第一个视频的id
                Bus.with<String>(GET_FIRST_RECOMMEND_MEDIA_ID).post(firstMediaId)
            }
            adapter.setList(it)
            // The list may arrive after onResume, so the guide is retried here too.
            tryAddGuide()
        }
        mViewModel.refreshStatus.observe(this) {
            // true only plays the refresh animation; false ends the refresh header.
            if (it) {
                requireView().findViewById<SmartRefreshLayout>(R.id.srlRecommendRefreshLayout)
                    .autoRefreshAnimationOnly()
            } else {
                requireView().findViewById<SmartRefreshLayout>(R.id.srlRecommendRefreshLayout).finishRefresh()
            }
        }
        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }
        mViewModel.moreStaggeredRecommendListData.observe(this) {
            // Appends to the current items rather than replacing them.
            adapter.addData(it)
        }
        Bus.with<String>(BANNER_COLOR_CHANGE).observe(this) {
            // The color arrives as a string and is converted with safeToColorInt.
            requireView().findViewById<View>(R.id.viewTopBg).setBackgroundColor(it.safeToColorInt())
        }
    }

    override fun providePageStateContainer(): View? {
        return requireView().findViewById(R.id.rvRecommendList)
    }

    /**
     * Retrying repeats the initial non-refresh load.
     */
    override fun pageStateErrorRetryAction() {
        initData()
    }

    override fun onPageLoadSuccess() {
        requireView().findViewById<View>(R.id.viewTopBg).visibility = View.VISIBLE
        // Pull-to-refresh is enabled here, after a successful load.
        requireView().findViewById<SmartRefreshLayout>(R.id.srlRecommendRefreshLayout).setEnableRefresh(true)
    }

    /**
     * Needs a non-empty template list, a resumed page and no earlier success; otherwise nothing is
     * scheduled.
     */
    private fun tryAddGuide() {
        val list = mViewModel.recommendTemplateListData.value
        if (!alreadyAddGuide && !list.isNullOrEmpty() && !paused) {
            // Posted to the RecyclerView so the measurement runs after pending layout, when child
            // views exist.
            requireView().findViewById<RecyclerView>(R.id.rvRecommendList).post {
                try {
                    // With no item of type 2 the index is -1, getChildAt returns null and the
                    // chain throws; the catch leaves alreadyAddGuide false so a later call can
                    // retry.
                    val mediaTypeEntityIndex = list.indexOfFirst { it.itemType == 2 }
                    // Filled with the window-space bounds of the first entry in the inner category
                    // list; its center becomes the guide point.
                    val rect = Rect()
                    (requireView().findViewById<RecyclerView>(R.id.rvRecommendList)
                        .getChildAt(mediaTypeEntityIndex)
                        .findViewById<RecyclerView>(R.id.rvMediaTypeList).getChildAt(0))
                        .getGlobalVisibleRect(rect)
                    // Set only once the bounds were read, so a failed lookup never blocks later
                    // attempts.
                    alreadyAddGuide = true
                    (context as? MainActivity)?.addGuideInfo(
                        GuideInfo(
                            1,
                            guideViewX = rect.centerX(),
                            guideViewY = rect.centerY()
                        )
                    )
                } catch (_: Exception) {
                }
            }
        }
    }
}
