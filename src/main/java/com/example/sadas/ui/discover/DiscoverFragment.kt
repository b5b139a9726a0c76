/*
 * Builds a three-page pager screen for bought, collected and history lists, with a tab strip, and
 * reports visits to it. initView fills the ViewPager through BaseFragmentPagerAdapter and binds
 * the tab strip to it. initListener restyles the tabs whenever a page is selected, then opens on
 * the last page. The first and third pages depend on the enableShortVideoModule flag, while the
 * middle page is always HistoryFragment.newInstance(1). onResume starts page-time tracking under
 * PAGE_ID, and onPause ends it and sends a page-visit event.
 */
package com.example.sadas.ui.discover

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.ui.history.HistoryFragment
import com.example.sadas.ui.history.ShortVideoAndSoundBookBoughtFragment
import com.example.sadas.ui.history.ShortVideoAndSoundBookHistoryFragment
import kotlinx.android.synthetic.main.fragment_discover.*

/**
 * 追剧fragment
 */
class DiscoverFragment : BaseVmFragment<DiscoverViewModel>() {

    companion object {

        fun newInstance(): DiscoverFragment = DiscoverFragment()

        /**
         * 页面id
         */
        private const val PAGE_ID = "catchPage"
    }

    /**
     * 返回布局文件id
     */
    override fun layoutRes(): Int = R.layout.fragment_discover

    /**
     * 返回ViewModel类对象
     */
    override fun viewModelClass(): Class<DiscoverViewModel> = DiscoverViewModel::class.java


    /**
     * 视图操作和初始化
     */
    @SuppressLint("ResourceAsColor")
    override fun initView() {
        // 保留当前页两侧各3个页面，避免切换时重新创建
        vpDiscoverContent.offscreenPageLimit = 3

        // Pages and titles are matched by position, so both lists must keep the same order and
        // length; with the flag off, the pages are HistoryFragment built with 4, 1 and 2.
        vpDiscoverContent.adapter = BaseFragmentPagerAdapter(
            childFragmentManager,

            listOf(
                //多版本配置
                if (enableShortVideoModule) ShortVideoAndSoundBookBoughtFragment.newInstance()
                else HistoryFragment.newInstance(4),

                HistoryFragment.newInstance(1),

                if (enableShortVideoModule)ShortVideoAndSoundBookHistoryFragment.newInstance()
                else HistoryFragment.newInstance(2)

            ),
            listOf(
                context.getStringCompat(R.string.already_buy_text),
                context.getStringCompat(R.string.already_collect_text),
                context.getStringCompat(R.string.history_text)

            )
        )
        stlDiscoverTab.setViewPager(vpDiscoverContent)
    }

    /**
     * 初始化全局监听器
     */
    @SuppressLint("ResourceAsColor")
    override fun initListener() {
        // 检测滑动页面改变标签栏文字颜色
        vpDiscoverContent.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            // The colour list is rebuilt on every selection: the selected state picks
            // text_color_five and any other state picks text_color_sixteen.
            override fun onPageSelected(position: Int) {
                // 更新 TabLayout导航栏标题字体颜色和大小
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                )
                val selectColor = context.getColorCompat(R.color.text_color_five)
                val unSelectColor = context.getColorCompat(R.color.text_color_sixteen)
                val tabIndicatorColor = context.getColorCompat(R.color.bg_color_seven)
                val tabTextColor = ColorStateList(states, intArrayOf(selectColor, unSelectColor))
                // The bound 3 matches the three pages, and each tab view must contain a tvTab
                // TextView; the size comes from that view's own selected state, 16sp when selected
                // and 13sp otherwise.
                for (i in 0 until 3) {
                    stlDiscoverTab.getTabAt(i).findViewById<TextView>(R.id.tvTab).apply {
                        setTextColor(tabTextColor)
                        textSize = if (isSelected) 16f else 13f
                    }
                }
                // The same indicator colour is reapplied on each selection.
                stlDiscoverTab.setSelectedIndicatorColors(tabIndicatorColor)
            }
        })

        /**
         * 默认跳转到第三个页面
         */
        vpDiscoverContent.setCurrentItem(2, false)
    }

    override fun onResume() {
        super.onResume()
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        // Tracking starts on every resume, so each return to this fragment opens a new timed
        // session under PAGE_ID.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event carries pageInTime as the entry time and the current time in
        // milliseconds as the leave time; the four trailing fields are sent as empty strings.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "追剧",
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
