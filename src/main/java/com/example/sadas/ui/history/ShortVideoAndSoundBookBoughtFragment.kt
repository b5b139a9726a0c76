package com.example.sadas.ui.history

import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.fragment_short_video_and_sound_book_bought.*

/**
 * The bought lists in two tabs: short videos (history type 5) and sound books (type 4).
 */
class ShortVideoAndSoundBookBoughtFragment : BaseVmFragment<BaseViewModel>() {

    companion object {
        fun newInstance(): ShortVideoAndSoundBookBoughtFragment = ShortVideoAndSoundBookBoughtFragment()
    }

    override fun layoutRes(): Int = R.layout.fragment_short_video_and_sound_book_bought

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        vpBoughtContent.adapter = BaseFragmentPagerAdapter(
            childFragmentManager,
            listOf(HistoryFragment.newInstance(5), HistoryFragment.newInstance(4)),
            listOf(getString(R.string.short_video_text), getString(R.string.sound_book_text))
        )
        updateTabUI(0)
    }

    override fun initListener() {
        arrayOf(tvShortVideoBoughtTab, tvSoundBookBoughtTab).forEachIndexed { index, tab ->
            tab.singleClick {
                vpBoughtContent.currentItem = index
            }
        }
        vpBoughtContent.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateTabUI(position)
            }
        })
    }

    private fun updateTabUI(position: Int) {
        tvShortVideoBoughtTab.isSelected = position == 0
        tvSoundBookBoughtTab.isSelected = position == 1
    }
}
