// Stand-in for StarrySky (not served here): the listeners a PlayerControl calls.
package com.lzx.starrysky

import com.lzx.starrysky.manager.PlaybackStage

interface OnPlayProgressListener {
    fun onPlayProgress(currPos: Long, duration: Long)
}

interface OnPlayerEventListener {
    fun onPlaybackStageChange(stage: PlaybackStage)
}

interface OnTimeOffRemainTimeListener {
    fun onRemainTime(remainTime: Long, end: Boolean)
}
