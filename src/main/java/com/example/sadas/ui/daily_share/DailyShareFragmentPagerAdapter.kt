package com.example.sadas.ui.daily_share

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.example.sadas.entity.DailyShareItemInfo

/**
 * One card page per daily share. Only the current page is resumed, so a card's audio stops when
 * it is swiped away.
 */
class DailyShareFragmentPagerAdapter(
    fm: FragmentManager,
    private val dailyShareItemInfoList: List<DailyShareItemInfo>
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = dailyShareItemInfoList.size

    override fun getItem(position: Int): Fragment =
        DailyShareItemFragment.newInstance(dailyShareItemInfoList[position])
}
