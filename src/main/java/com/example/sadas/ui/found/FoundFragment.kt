/*
 * Shows the discovery page as a list of template sections, backed by FoundViewModel. initView
 * builds three click callbacks and hands them to the item providers inside one multi-type adapter.
 * Each callback opens a play, category or short-video detail screen and reports a click event.
 * initData starts the first load and pull-to-refresh starts a refreshing load. The observers in
 * initObserver push the item list, the refresh animation state and the load-more state back into
 * the views. onResume and onPause bracket page-visit reporting under PAGE_ID.
 */
package com.example.sadas.ui.found

import android.view.View
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.SimpleProviderMultiAdapter
import com.example.sadas.brvah.provider.MediaAlbumRecommendListProvider
import com.example.sadas.brvah.provider.MediaBannerProvider
import com.example.sadas.brvah.provider.MediaSlideRecommendProvider
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.brvah.provider.MediaTopRankListProvider
import com.example.sadas.brvah.provider.MediaTurnProvider
import com.example.sadas.brvah.provider.MediaTypeGridProvider
import com.example.sadas.brvah.provider.ShortVideoSlideRecommendProvider
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.short_video.ShortVideoDetailActivity
import com.example.sadas.utils.SWITCH_TO_HOME_SHORT_VIDEO_TAB
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.fragment_found.*

class FoundFragment : BaseVmFragment<FoundViewModel>() {

    companion object {

        fun newInstance(): FoundFragment {
            return FoundFragment()
        }

        /**
         * Names this page both in reporting calls and as the source page id passed to every screen
         * launched from here.
         */
        private const val PAGE_ID = "discoveryPage"

    }

    // Assigned in initView; the observers in initObserver dereference it, so it must exist before
    // any LiveData value is delivered.
    private lateinit var adapter: SimpleProviderMultiAdapter

    override fun layoutRes(): Int = R.layout.fragment_found

    override fun viewModelClass(): Class<FoundViewModel> = FoundViewModel::class.java

    override fun initView() {

        // The element id sent to the target screen joins template name and click position, e.g.
        // templateName "banner" and position 2 give "banner_2".
        val onMediaClick: (MediaInfo, TemplateReportData) -> Unit = { mediaInfo, templateReportData ->
            PlayActivity.startActivity(
                context,
                mediaInfo.id,
                null,
                PAGE_ID,
                templateReportData.templateName + "_" + templateReportData.clickContentInTemplatePosition,
                mediaInfo.id
            )
            ReportDataHelper.reportCustomEvent("event_click_recommend", templateReportData)
        }

        // An id of "-2" marks the short-video entry that FoundViewModel adds to the category grid.
        // Instead of opening a category screen, it posts true on the event bus so the home screen
        // switches tabs. The click is reported in both branches.
        val onMediaTypeClick: (MediaTypeInfo, TemplateReportData) -> Unit =
            { mediaTypeInfo, templateReportData ->
                if (mediaTypeInfo.id == "-2") {
                    // 当前是短视频, 则切换到短视频
                    LiveEventBus.get(SWITCH_TO_HOME_SHORT_VIDEO_TAB, Boolean::class.java).post(true)
                } else {
                    MediaTypeActivity.startActivity(
                        context,
                        mediaTypeInfo.id,
                        fromPageId = PAGE_ID,
                        fromElementId = templateReportData.templateName + "_" + templateReportData.clickContentInTemplatePosition
                    )
                }
                ReportDataHelper.reportCustomEvent("event_click_recommend", templateReportData)
            }

        // Forwards the video's orientation flag and its recorded sub-episode id, so the detail
        // screen gets both from the clicked item.
        val onShortVideoClick: (VideoMediaInfo, TemplateReportData) -> Unit = { videoMediaInfo, templateReportData ->
            ShortVideoDetailActivity.startActivity(
                context, videoMediaInfo.id, videoMediaInfo.isLandscapeVideo, videoMediaInfo.playRecordSubEpisodeVideoId, 0L, true,
                PAGE_ID, templateReportData.templateName + "_" + templateReportData.clickContentInTemplatePosition, videoMediaInfo.id
            )
            ReportDataHelper.reportCustomEvent("event_click_recommend", templateReportData)
        }

        // One provider is registered per template type, and each gets the callback that matches
        // its item type. The category grid gets onMediaTypeClick, the short-video slider gets
        // onShortVideoClick, and all other providers get onMediaClick.
        val mediaProviderList: ArrayList<BaseItemProvider<out MultiItemEntity>> =
            arrayListOf<BaseItemProvider<out MultiItemEntity>>(MediaBannerProvider(onMediaClick))
                .apply { add(MediaTypeGridProvider(onMediaTypeClick)) }
                .apply { add(MediaTurnProvider(onMediaClick)) }
                .apply { add(MediaTopRankListProvider(onMediaClick)) }
                .apply { add(MediaAlbumRecommendListProvider(onMediaClick)) }
                .apply { add(MediaSlideRecommendProvider(onMediaClick)) }
                .apply { add(MediaStaggeredProvider(onMediaClick)) }
                .apply { add(ShortVideoSlideRecommendProvider(onShortVideoClick)) }

        adapter = SimpleProviderMultiAdapter(mediaProviderList)
        rvFoundList.adapter = adapter
    }

    override fun initData() {
        // false selects the first-load path, which drives the page loading state rather than the
        // refresh animation.
        mViewModel.fetchFoundTemplateList(false)
    }

    override fun initListener() {
        // A pull gesture refetches with isRefresh true, so the view model reports progress through
        // refreshStatus.
        srlFoundRefreshLayout.setOnRefreshListener {
            mViewModel.fetchFoundTemplateList(true)
        }
    }

    override fun initObserver() {
        mViewModel.foundTemplateListData.observe(this) {
            adapter.setList(it)
        }
        // true only plays the refresh animation without firing the refresh listener again, because
        // the fetch is already running; false stops it.
        mViewModel.refreshStatus.observe(this) { startRefresh ->
            if (startRefresh) {
                srlFoundRefreshLayout.autoRefreshAnimationOnly()
            } else {
                srlFoundRefreshLayout.finishRefresh()
            }
        }
        mViewModel.loadMoreStatus.observe(this) {
            // The view model always sets End after a successful load, since the discovery list has
            // no further pages.
            adapter.setLoadMoreStatus(it)
        }
    }

    override fun providePageStateContainer(): View? {
        return rvFoundList
    }

    // Retrying from the error state repeats the first-load path, not a pull refresh.
    override fun pageStateErrorRetryAction() {
        initData()
    }

    // Pull-to-refresh is switched on here once a page load has succeeded.
    override fun onPageLoadSuccess() {
        srlFoundRefreshLayout.setEnableRefresh(true)
    }

    override fun onResume() {
        super.onResume()
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // Reports the visit on leaving: pageInTime as the entry time and the current epoch
        // milliseconds as the leave time, both as strings, with the remaining fields empty.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "发现",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                "",
                "",
                "",
                ""
            )
        )
    }

}
