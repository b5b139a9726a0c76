/*
 * Supplies ViewPager2 with one play fragment per entry in the video list, handing every page the
 * same source page, event and video IDs.
 */
package com.example.sadas.ui.short_video

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.example.sadas.entity.VideoInfo

class ShortVideoPagerAdapter(
    fragment: Fragment,
    val videoList: List<VideoInfo>, //视频列表数据
    private val fromPageId: String?, //来源页面ID
    private val fromEventId: String?, //来源事件ID
    private val fromVideoId: String?, //来源视频ID
) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return videoList.size
    }

    /**
     * ViewPager2 asks only for positions below getItemCount(), so indexing videoList here stays in
     * range.
     */
    override fun createFragment(position: Int): Fragment {
        return ShortVideoPlayFragment.newInstance(
            videoList[position],
            fromPageId,
            fromEventId,
            fromVideoId
        )
    }
}
