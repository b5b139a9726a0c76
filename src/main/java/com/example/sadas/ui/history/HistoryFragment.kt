/*
 * Shows one of several history, collection or purchase lists in a paged, staggered layout, chosen
 * by an integer type stored in the fragment arguments. That type sets the PAGE_ID used for
 * statistics, the label on the empty-state button, and the argument of every ViewModel request.
 * Two item providers are registered. Mixed media items open the detail screen for type 4 and the
 * player for every other type, while video items open the short-video detail screen with their
 * saved episode and progress. First-page data replaces the list and more-page data appends to it.
 * A change in login state reloads the first page, and an empty result that needs the home button
 * still counts as a successful load.
 */
package com.example.sadas.ui.history

import android.os.Bundle
import com.example.sadas.R
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.brvah.provider.VideoMediaStaggeredProvider
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.getLoadSir
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.ui.media_detail.MediaDetailActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.short_video.ShortVideoDetailActivity
import com.example.sadas.utils.Bus
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import kotlinx.android.synthetic.main.fragment_history.*

class HistoryFragment : BaseVmFragment<HistoryViewModel>() {

    // Starts empty and is assigned in initView from the history type; onResume and onPause report
    // under it.
    private var PAGE_ID = ""

    companion object {

        private const val HISTORY_TYPE_KEY = "history_type_key"

        /**
         * The type goes into the arguments Bundle so that it is restored along with the fragment.
         */
        fun newInstance(historyType: Int): HistoryFragment {
            val fragment = HistoryFragment()

            val bundle = Bundle()
            bundle.putInt(HISTORY_TYPE_KEY, historyType)
            fragment.arguments = bundle

            return fragment
        }
    }

    private lateinit var adapter: RecommendListAdapter

    override fun layoutRes() = R.layout.fragment_history

    override fun viewModelClass() = HistoryViewModel::class.java

    override fun initView() {
        // Missing arguments give null and a missing key gives 0; both fall to the else branch, as
        // type 5 does, giving "videoBoughtPage".
        val historyType = arguments?.getInt(HISTORY_TYPE_KEY, 0)
        PAGE_ID = when (historyType) {
            // 听单
            1 -> "audioCollectPage"
            // 听单
            2 -> "audioHistoryPage"
            // 视频历史记录
            3 -> "videoHistoryPage"
            // 听单
            4 -> "audioBoughtPage"
            // 视频
            else -> "videoBoughtPage"
        }
        // 混合音视频列表项
        val mediaStaggeredProvider = MediaStaggeredProvider({ mediaInfo, _ ->
            if (arguments?.getInt(HISTORY_TYPE_KEY) == 4) {
                // Only type 4 leads to the detail screen; because getInt here has no default,
                // missing arguments give 0 and lead to the player.
                MediaDetailActivity.startActivity(context, mediaInfo.id, PAGE_ID, null, mediaInfo.id)
            } else {
                PlayActivity.startActivity(context, mediaInfo.id, null, PAGE_ID, null, mediaInfo.id)
            }
        })
        // 视频列表项
        val videoMediaStaggeredProvider = VideoMediaStaggeredProvider({ videoMediaInfo, _ ->
            ShortVideoDetailActivity.startActivity(
                context,
                videoMediaInfo.id,
                videoMediaInfo.isLandscapeVideo,
                videoMediaInfo.playRecordSubEpisodeVideoId,
                videoMediaInfo.playRecordProgress ?: 0L,
                true,
                PAGE_ID,
                null,
                videoMediaInfo.id
            )
        })
        // The video provider passes playRecordProgress, using 0L when it is null, along with the
        // recorded sub-episode id and orientation.
        val multiTypeList = arrayListOf(mediaStaggeredProvider, videoMediaStaggeredProvider)
        // 其他多类型的item列表项
        adapter = RecommendListAdapter(multiTypeList)
        // 上拉加载更多事件监听
        adapter.onLoadMoreListener = {
            mViewModel.fetchHistoryMorePageDataList(arguments?.getInt(HISTORY_TYPE_KEY, 0) ?: 0)
        }
        rvHistoryList.adapter = adapter
        // 自定义item间距decoration
        rvHistoryList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    // The type falls back to 0 when the arguments are missing; false marks an initial load rather
    // than a refresh.
    override fun initData() {
        // 请求混合视频列表首页
        mViewModel.fetchHistoryFirstPageData(arguments?.getInt(HISTORY_TYPE_KEY, 0) ?: 0, false)
    }

    override fun initListener() {
        srlHistoryRefreshLayout.setOnRefreshListener {
            // Same request as initData, but with true to mark a user refresh.
            mViewModel.fetchHistoryFirstPageData(arguments?.getInt(HISTORY_TYPE_KEY, 0) ?: 0, true)
        }
    }

    override fun initObserver() {
        // 用户登录状态改变的监听
        Bus.observe<Boolean>(USER_LOGIN_STATE_CHANGED, this) {
            // The Boolean payload is ignored; any change in login state reloads the first page of
            // the current type.
            initData()
        }
        mViewModel.historyFirstPageData.observe(this) {
            // Replaces the whole list, dropping pages that were appended earlier.
            adapter.setList(it)
        }
        mViewModel.historyMorePageData.observe(this) {
            adapter.addData(it)
        }
        mViewModel.refreshStatus.observe(this) { startRefresh ->
            if (startRefresh) {
                // Plays only the animation, so the refresh listener is not fired and no second
                // request starts.
                srlHistoryRefreshLayout.autoRefreshAnimationOnly()
            } else {
                srlHistoryRefreshLayout.finishRefresh()
            }
        }
        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }
        mViewModel.loadContentStatus.observe(this) {
            // An empty result that needs the home button still enables pull-to-refresh; this
            // observer ignores every other status.
            if (it == LoadContentStatus.EMPTY_NEED_GOTO_HOME) {
                onPageLoadSuccess()
            }
        }
    }

    override fun initPageState() {
        // The early return protects the !! below.
        if (providePageStateContainer() == null) return
        val historyType = arguments?.getInt(HISTORY_TYPE_KEY, 0)
        // The button label depends on the type: 1 gives collect, 4 and 5 give buy, and 2, 3, 0 and
        // any other value give find.
        val gotoHomeName = when (historyType) {
            // 听单
            1 -> R.string.goto_home_collect_text
            // 视频、听单
            4, 5 -> R.string.goto_home_buy_text
            // 听单
            2 -> R.string.goto_home_find_text
            // 视频
            else -> R.string.goto_home_find_text
        }
        // Registers the page-state layer on the list with the type-specific label, and routes its
        // retry callback to pageStateErrorRetryAction.
        loadSirService = getLoadSir(context.getStringCompat(gotoHomeName)).register(providePageStateContainer()!!) {
            pageStateErrorRetryAction()
        }
    }

    override fun providePageStateContainer() = rvHistoryList

    override fun pageStateErrorRetryAction() {
        // Retry reruns the non-refresh first-page request for the same type.
        initData()
    }

    override fun onPageLoadSuccess() {
        // Turns pull-to-refresh on once a load succeeds, including the empty go-home case above.
        srlHistoryRefreshLayout.setEnableRefresh(true)
    }

    override fun onResume() {
        // Page statistics start under the type-specific PAGE_ID set in initView.
        super.onResume()
        // 页面统计相关的
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        // 页面上报相关的
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event carries pageInTime as the entry time and the current milliseconds as the
        // leave time, with the remaining fields left as empty strings.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID, "已购、收藏、历史记录", "$pageInTime",
                "${System.currentTimeMillis()}", "", "",
                "", ""
            )
        )
    }

}
