/*
 * Hosts a two-page ViewPager of HistoryFragment lists, one page per entry of historyTypes, and
 * keeps a row of tab views in step with it. initView builds the pager adapter and marks the first
 * tab. In initListener, a tab click moves the pager and a page change reselects the tabs, so both
 * ways of switching end in updateTabUI. The page titles are fixed to short video then sound book,
 * so historyTypes is read in that order.
 */
package com.example.sadas.ui.history

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.singleClick

/**
 * Two tabs over HistoryFragment lists, short videos first, then sound books: [historyTypes] are
 * their history types, shown in [layout]'s pager [pagerId] and picked with the views [tabIds].
 */
abstract class ShortVideoAndSoundBookTabsFragment(
    private val layout: Int,
    private val pagerId: Int,
    private val tabIds: IntArray,
    private val historyTypes: IntArray
) : BaseVmFragment<BaseViewModel>() {

    /**
     * Looked up anew on each use through requireView, so it works only while the fragment has a
     * view.
     */
    private val pager get() = requireView().findViewById<ViewPager>(pagerId)

    /**
     * Tab i selects pager page i, so tabIds and historyTypes pair up by index.
     */
    private val tabs get() = tabIds.map { requireView().findViewById<View>(it) }

    override fun layoutRes(): Int = layout

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        // Creates one HistoryFragment per history type, in the order of historyTypes.
        pager.adapter = BaseFragmentPagerAdapter(
            childFragmentManager,
            historyTypes.map { HistoryFragment.newInstance(it) },
            listOf(getString(R.string.short_video_text), getString(R.string.sound_book_text))
        )
        // Marks the tab of page 0, where the pager opens.
        updateTabUI(0)
    }

    override fun initListener() {
        tabs.forEachIndexed { index, tab ->
            tab.singleClick {
                pager.currentItem = index
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTabUI(position)
            }
        })
    }

    private fun updateTabUI(position: Int) {
        // Exactly one tab is selected, the one whose index matches the page.
        tabs.forEachIndexed { index, tab -> tab.isSelected = index == position }
    }
}
