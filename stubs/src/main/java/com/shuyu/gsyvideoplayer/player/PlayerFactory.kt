// Stand-in for GSYVideoPlayer (not served here): holds the chosen player kernel; no native player is loaded.
package com.shuyu.gsyvideoplayer.player

interface IPlayerManager

object PlayerFactory {
    private var playManager: Class<out IPlayerManager>? = null

    fun setPlayManager(playManager: Class<out IPlayerManager>) {
        this.playManager = playManager
    }

    fun getPlayManager(): Class<out IPlayerManager>? = playManager
}
