package com.example.sadas.ui.history

import com.example.sadas.R

/**
 * The bought lists in two tabs: short videos (history type 5) and sound books (type 4).
 */
class ShortVideoAndSoundBookBoughtFragment : ShortVideoAndSoundBookTabsFragment(
    R.layout.fragment_short_video_and_sound_book_bought,
    R.id.vpBoughtContent,
    intArrayOf(R.id.tvShortVideoBoughtTab, R.id.tvSoundBookBoughtTab),
    intArrayOf(5, 4)
) {

    companion object {
        fun newInstance(): ShortVideoAndSoundBookBoughtFragment = ShortVideoAndSoundBookBoughtFragment()
    }
}
