// Stand-in for GSYVideoPlayer (not served here): the video manager singleton; it only keeps the application context.
package com.shuyu.gsyvideoplayer

import android.content.Context

class GSYVideoManager private constructor() {
    var context: Context? = null
        private set

    fun initContext(context: Context) {
        this.context = context.applicationContext
    }

    companion object {
        private val INSTANCE = GSYVideoManager()

        fun instance(): GSYVideoManager = INSTANCE
    }
}
