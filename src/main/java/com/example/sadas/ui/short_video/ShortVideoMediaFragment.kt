/*
 * Shows a staggered, paged short video list driven by ShortVideoMediaViewModel. Initial load,
 * pull-to-refresh and error retry call the first-page fetch, and the adapter's load-more callback
 * asks for the next page. Observed LiveData replace or append adapter items and drive the refresh
 * spinner and load-more footer, while resume and pause bracket page-visit reporting.
 */
package com.example.sadas.ui.short_video

import android.view.View
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.VideoMediaStaggeredProvider
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import kotlinx.android.synthetic.main.fragment_short_video_media_list.*

class ShortVideoMediaFragment : BaseVmFragment<ShortVideoMediaViewModel>() {

    companion object {
        /**
         * Page id shared by the detail-screen launch and the page start, end and visit reports, so
         * all of them are attributed to this list.
         */
        private const val PAGE_ID = "shortVideoPage"
        fun newInstance(): ShortVideoMediaFragment = ShortVideoMediaFragment()
    }

    override fun viewModelClass(): Class<ShortVideoMediaViewModel> = ShortVideoMediaViewModel::class.java
    override fun layoutRes(): Int = R.layout.fragment_short_video_media_list

    private lateinit var adapter: RecommendListAdapter

    override fun initView() {
        // The source passed to the detail screen is templateName_position, e.g. template grid at
        // position 3 gives grid_3, or null without report data.
        adapter = RecommendListAdapter(arrayListOf(VideoMediaStaggeredProvider({
            data, reportData ->
            ShortVideoDetailActivity.startActivity(context, data.id,data.isLandscapeVideo, data.playRecordSubEpisodeVideoId, 0L, true,PAGE_ID,reportData?.run { templateName + "_" + clickContentInTemplatePosition },data.id)
            ReportDataHelper.reportCustomEvent("event_click_recommend", reportData)
        }))).apply {
            // Results of this fetch come back through shortVideoMorePageData and are appended.
            onLoadMoreListener = {
                mViewModel.fetchShortVideoMediaMorePageData()
            }
        }
        rvShortVideoMediaList.adapter = adapter
        rvShortVideoMediaList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initData() {
        mViewModel.fetchShortVideoMediaFirstPageData(false)
    }

    override fun initListener() {
        srlShortVideoMediaRefreshLayout.setOnRefreshListener {
            mViewModel.fetchShortVideoMediaFirstPageData(true)
        }
    }

    override fun initObserver() {
        mViewModel.shortVideoMediaFirstPageData.observe(this, {
            adapter.setList(it)
        })

        mViewModel.shortVideoMorePageData.observe(this, {
            adapter.addData(it)
        })

        mViewModel.refreshStatus.observe(this, {
            if(it){
                // Shows the spinner for a refresh the view model has started; finishRefresh stops
                // it after success, empty or error.
                srlShortVideoMediaRefreshLayout.autoRefreshAnimationOnly()
            } else {
                srlShortVideoMediaRefreshLayout.finishRefresh()
            }
        })

        mViewModel.loadMoreStatus.observe(this, {
            adapter.setLoadMoreStatus(it)
        })
    }

    override fun providePageStateContainer(): View = rvShortVideoMediaList

    override fun pageStateErrorRetryAction() {
        // Repeats the non-refresh first-page load, so the full-page loading state is shown again.
        initData()
    }

    override fun onPageLoadSuccess() {
        srlShortVideoMediaRefreshLayout.setEnableRefresh(true)
    }

    override fun onResume() {
        super.onResume()
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit report spans from pageInTime to now and is sent on every pause.
        ReportDataHelper.reportCustomEvent("event_page_visit", PageLeaveReportData(PAGE_ID,"短剧列表", pageInTime.toString(), System.currentTimeMillis().toString(),"","","",""))
    }
}
