package com.example.sadas.ui.history

import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.fragment_short_video_and_sound_book_history.*

/**
 * The play histories in two tabs: short videos (history type 3) and sound books (type 2).
 */
class ShortVideoAndSoundBookHistoryFragment : BaseVmFragment<BaseViewModel>() {

    companion object {
        fun newInstance(): ShortVideoAndSoundBookHistoryFragment = ShortVideoAndSoundBookHistoryFragment()
    }

    override fun layoutRes(): Int = R.layout.fragment_short_video_and_sound_book_history

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        vpHistoryContent.adapter = BaseFragmentPagerAdapter(
            childFragmentManager,
            listOf(HistoryFragment.newInstance(3), HistoryFragment.newInstance(2)),
            listOf(getString(R.string.short_video_text), getString(R.string.sound_book_text))
        )
        updateTabUI(0)
    }

    override fun initListener() {
        arrayOf(tvShortVideoTab, tvSoundBookTab).forEachIndexed { index, tab ->
            tab.singleClick {
                vpHistoryContent.currentItem = index
            }
        }
        vpHistoryContent.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTabUI(position)
            }
        })
    }

    private fun updateTabUI(position: Int) {
        tvShortVideoTab.isSelected = position == 0
        tvSoundBookTab.isSelected = position == 1
    }
}
