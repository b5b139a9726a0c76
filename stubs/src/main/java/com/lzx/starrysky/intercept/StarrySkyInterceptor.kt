// Stand-in for StarrySky (not served here): the interceptors run before a song plays.
package com.lzx.starrysky.intercept

import com.lzx.starrysky.SongInfo

interface InterceptCallback {
    /** Goes on to the next interceptor (or plays) with [songInfo]. */
    fun onNext(songInfo: SongInfo?)

    /** Stops the chain; the player reports an ERROR stage with [msg]. */
    fun onInterrupt(msg: String?)
}

abstract class StarrySkyInterceptor {
    abstract fun process(songInfo: SongInfo?, callback: InterceptCallback)

    abstract fun getTag(): String
}
