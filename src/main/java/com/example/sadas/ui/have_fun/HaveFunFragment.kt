/*
 * Shows a paged, staggered list of mixed media items with pull-to-refresh and load-more, all
 * driven by LiveData on HaveFunViewModel. initView builds the adapter, initData asks for the first
 * page, a pull-to-refresh asks for it again with the refresh flag set, and scrolling to the end
 * asks for the next page. The observers replace the list on first-page data and append on
 * more-page data. They also copy the refresh and load-more states onto the refresh layout and the
 * adapter. onResume and onPause wrap page statistics under PAGE_ID and send a visit event when the
 * page is left.
 */
package com.example.sadas.ui.have_fun

import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.ui.play.PlayActivity
import kotlinx.android.synthetic.main.fragment_have_fun.*

class HaveFunFragment : BaseVmFragment<HaveFunViewModel>() {

    companion object {

        // 上报埋点要用的页面id
        private const val PAGE_ID = "relaxPage"

        fun newInstance(): HaveFunFragment {
            return HaveFunFragment()
        }
    }

    // Assigned in initView; if an observer callback reaches it before then, the lateinit access
    // throws.
    private lateinit var adapter: RecommendListAdapter

    override fun layoutRes() = R.layout.fragment_have_fun

    override fun viewModelClass() = HaveFunViewModel::class.java

    // A click passes the source as "templateName_position" (template "banner" at position 3 gives
    // "banner_3"), and mediaInfo.id is passed in two places.
    override fun initView() {
        // 混合音视频列表项
        val mediaStaggeredProvider = MediaStaggeredProvider({ mediaInfo, templateReportData ->
            PlayActivity.startActivity(
                context, mediaInfo.id,
                null, PAGE_ID,
                "${templateReportData.templateName}_${templateReportData.clickContentInTemplatePosition}",
                mediaInfo.id
            )
        })
        val multiTypeList = arrayListOf(mediaStaggeredProvider)
        // 其他多类型的item列表项
        adapter = RecommendListAdapter(multiTypeList)
        // 上拉加载更多事件监听
        adapter.onLoadMoreListener = {
            mViewModel.fetchHaveFunMorePageData()
        }
        rvHaveFunList.adapter = adapter
        // 自定义item间距decoration
        rvHaveFunList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    // false marks the initial load, as opposed to the user refresh below, which passes true.
    override fun initData() {
        // 请求混合列表首页数据
        mViewModel.fetchHaveFunFirstPageData(false)
    }

    override fun initListener() {
        srlHaveFunRefreshLayout.setOnRefreshListener {
            mViewModel.fetchHaveFunFirstPageData(true)
        }
    }

    override fun initObserver() {
        mViewModel.haveFunFirstPageData.observe(this) {
            // setList replaces the whole content, so a refresh drops pages that were appended
            // earlier.
            adapter.setList(it)
        }
        mViewModel.haveFunMorePageData.observe(this) {
            // Next pages are appended after the existing items.
            adapter.addData(it)
        }
        // true plays only the refresh animation without firing the refresh listener, so no second
        // request starts; false ends it.
        mViewModel.refreshStatus.observe(this) { startRefresh ->
            if (startRefresh) {
                srlHaveFunRefreshLayout.autoRefreshAnimationOnly()
            } else {
                srlHaveFunRefreshLayout.finishRefresh()
            }
        }
        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }
    }

    override fun providePageStateContainer() = rvHaveFunList

    override fun pageStateErrorRetryAction() {
        // Retry from the error state reruns the normal, non-refresh first-page request.
        initData()
    }

    override fun onPageLoadSuccess() {
        // Turns pull-to-refresh on once a page load succeeds.
        srlHaveFunRefreshLayout.setEnableRefresh(true)
    }

    override fun onResume() {
        // The status bar change happens only when the host context is a BaseVmActivity; otherwise
        // the as? cast gives null and the call is skipped.
        super.onResume()
        // 状态栏深色模式
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        // 页面统计相关的
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        // 页面上报相关的
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event carries pageInTime as the entry time and the current milliseconds as the
        // leave time, and every other field is an empty string.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID, "放松", "${pageInTime}",
                "${System.currentTimeMillis()}", "", "",
                "", ""
            )
        )
    }

}
