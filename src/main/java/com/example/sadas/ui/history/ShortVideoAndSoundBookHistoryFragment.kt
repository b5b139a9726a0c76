package com.example.sadas.ui.history

import com.example.sadas.R

/**
 * The play histories in two tabs: short videos (history type 3) and sound books (type 2).
 */
class ShortVideoAndSoundBookHistoryFragment : ShortVideoAndSoundBookTabsFragment(
    R.layout.fragment_short_video_and_sound_book_history,
    R.id.vpHistoryContent,
    intArrayOf(R.id.tvShortVideoTab, R.id.tvSoundBookTab),
    intArrayOf(3, 2)
) {

    companion object {
        fun newInstance(): ShortVideoAndSoundBookHistoryFragment = ShortVideoAndSoundBookHistoryFragment()
    }
}
