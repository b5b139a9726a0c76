/*
 * Shows the daily-share entries as pages in a pager and can jump to one entry by its id. initData
 * asks the view model to fetch the list, and each time the list emits, a new pager adapter is
 * installed. anchorToDailyShare may be called before the list is available; it then keeps the id
 * in dailyShareId, and the list observer applies it once the adapter is set. When the user logs
 * out, the liked flags of the held items are cleared. onResume and onPause bracket page-time
 * reporting under the same PAGE_ID.
 */
package com.example.sadas.ui.daily_share

import android.view.View
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.utils.Bus
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import com.example.sadas.utils.dpToPx
import kotlinx.android.synthetic.main.fragment_daily_share.*

class DailyShareFragment : BaseVmFragment<DailyShareViewModel>() {

    companion object {

        private const val PAGE_ID = "shartPage"

        fun newInstance() = DailyShareFragment()
    }

    // 列表加载完成前待定位的每日分享id
    private var dailyShareId = ""

    override fun layoutRes(): Int = R.layout.fragment_daily_share

    override fun viewModelClass(): Class<DailyShareViewModel> = DailyShareViewModel::class.java

    override fun initView() {
        vpDailyShareContent.setPageMargin(10f.dpToPx().toInt())
    }

    override fun initData() {
        mViewModel.fetchDailyShareList()
    }

    override fun initObserver() {
        // Each emission replaces the whole adapter. The pending id is applied after that, so its
        // index is looked up in the new list.
        mViewModel.dailyShareItemInfoList.observe(this) {
            vpDailyShareContent.adapter =
                DailyShareFragmentPagerAdapter(childFragmentManager, it)

            if (dailyShareId.isNotEmpty()) {
                anchorToDailyShare(dailyShareId)
            }
        }

        Bus.observe<Boolean>(USER_LOGIN_STATE_CHANGED, this) { isLogin ->
            // 退出登录时清除点赞状态
            if (!isLogin) {
                // This changes the held items in place and the LiveData does not emit again, so
                // the adapter is not rebuilt.
                mViewModel.dailyShareItemInfoList.value?.forEach { it.liked = false }
            }
        }
    }

    override fun providePageStateContainer(): View? {
        return vpDailyShareContent
    }

    // Retrying after an error just runs the list fetch again.
    override fun pageStateErrorRetryAction() {
        initData()
    }

    override fun onResume() {
        super.onResume()
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The leave event pairs the base class's pageInTime with the current time as the leave
        // time; the last four fields are sent empty.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "每日分享",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                "",
                "",
                "",
                ""
            )
        )
    }

    // If the page has not been lazily loaded, or the list is null or empty, the id is only stored
    // for the list observer to apply. Otherwise the pending id is cleared and the pager jumps,
    // without animation, to the first item whose id matches. For ids [a, b, c] and "b", it goes to
    // index 1. An id that is not in the list leaves the current page unchanged.
    fun anchorToDailyShare(dailyShareId: String) {
        val dailyShareItemInfoList =
            if (lazyLoaded) mViewModel.dailyShareItemInfoList.value else null
        if (dailyShareItemInfoList.isNullOrEmpty()) {
            this.dailyShareId = dailyShareId
        } else {
            this.dailyShareId = ""
            val dailyShareItemInfo = dailyShareItemInfoList.firstOrNull { it.id == dailyShareId }
            if (dailyShareItemInfo != null) {
                val index = dailyShareItemInfoList.indexOf(dailyShareItemInfo)
                vpDailyShareContent.setCurrentItem(index, false)
            }
        }
    }

}
