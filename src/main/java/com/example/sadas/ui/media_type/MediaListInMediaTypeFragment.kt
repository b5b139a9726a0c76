/*
 * Shows a paged, staggered list of media for one type and status. Nothing loads until a caller
 * invokes resetData. It builds a fresh adapter, stores the type and status for refresh and retry,
 * and requests the first page. The view model's LiveData then replaces or extends the list and
 * drives the refresh header and load-more footer.
 */
package com.example.sadas.ui.media_type

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.ui.media_detail.MediaDetailActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MediaListInMediaTypeFragment : BaseVmFragment<MediaListInMediaTypeViewModel>() {

    /**
     * Stays null until resetData runs, so list updates that arrive earlier are dropped by the safe
     * calls in initObserver.
     */
    private var adapter: RecommendListAdapter? = null

    private var mediaTypeId = ""

    private var status = 0
    companion object {
        fun newInstance(): MediaListInMediaTypeFragment = MediaListInMediaTypeFragment()
    }

    override fun layoutRes(): Int = R.layout.fragment_media_list_in_media_type

    override fun viewModelClass(): Class<MediaListInMediaTypeViewModel> = MediaListInMediaTypeViewModel::class.java

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvMediaList).addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initListener() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srlMediaRefreshLayout).setOnRefreshListener {
            // Reloads the first page with the type and status stored by the last resetData,
            // passing true where resetData passes false.
            mViewModel.fetchMediaListFirstPageData(mediaTypeId, status, true)
        }
    }

    override fun initObserver() {
        mViewModel.mediaListFirstPageData.observe(this) {
            adapter?.setList(it)
        }

        mViewModel.mediaListMorePageData.observe(this) {
            adapter?.addData(it)
        }

        mViewModel.refreshStatus.observe(this) {
            if (it) {
                // Plays only the header animation and does not call the refresh listener above, so
                // it does not start a second fetch.
                requireView().findViewById<SmartRefreshLayout>(R.id.srlMediaRefreshLayout).autoRefreshAnimationOnly()
            } else {
                requireView().findViewById<SmartRefreshLayout>(R.id.srlMediaRefreshLayout).finishRefresh()
            }
        }

        mViewModel.loadMoreStatus.observe(this) {
            adapter?.setLoadMoreStatus(it)
        }
    }

    override fun providePageStateContainer(): View? {
        return requireView().findViewById(R.id.rvMediaList)
    }

    override fun pageStateErrorRetryAction() {
        resetData(mediaTypeId, status)
    }

    override fun onPageLoadSuccess() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srlMediaRefreshLayout).setEnableRefresh(true)
    }

    /**
     * Must run after the view exists, since it uses requireView. Each call discards the old
     * adapter and its items, so a new type or status starts from an empty list.
     */
    fun resetData(mediaTypeId: String, status: Int) {
        adapter = RecommendListAdapter(
            arrayListOf(
                MediaStaggeredProvider({ mediaInfo, templateReportData ->
                    MediaDetailActivity.startActivity(context, mediaInfo.id, "listPage", "${mediaTypeId}_${templateReportData.clickContentInTemplatePosition}", mediaInfo.id)
                    ReportDataHelper.reportCustomEvent("event_click_recommend", templateReportData)
                })
            )
        )
        adapter!!.onLoadMoreListener = {
            mViewModel.fetchMediaListMorePageDataList(mediaTypeId, status)
        }
        requireView().findViewById<RecyclerView>(R.id.rvMediaList).adapter = adapter
        // Pull-to-refresh stays off until onPageLoadSuccess, so the user cannot pull while the new
        // list's first page loads.
        requireView().findViewById<SmartRefreshLayout>(R.id.srlMediaRefreshLayout).setEnableRefresh(false)
        this.mediaTypeId = mediaTypeId
        this.status = status
        mViewModel.fetchMediaListFirstPageData(mediaTypeId, status, false)
    }
}
