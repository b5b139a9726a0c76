// Stand-in for StarrySky (not served here): a playback stage change sent to OnPlayerEventListener.
package com.lzx.starrysky.manager

import com.lzx.starrysky.SongInfo

class PlaybackStage {
    var stage: String = IDLE
    var songInfo: SongInfo? = null
    var isStop: Boolean = false
    var errorMsg: String? = null

    companion object {
        const val IDLE = "IDLE"
        const val PLAYING = "PLAYING"
        const val PAUSE = "PAUSE"
        const val BUFFERING = "BUFFERING"
        const val ERROR = "ERROR"
        const val SWITCH = "SWITCH"
    }
}
