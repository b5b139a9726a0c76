// Stand-in for JPush (cn.jpush.android.api, not served here): no push service is reached; init only notes the start.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
    private var debugMode = false
    var isInited = false
        private set

    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    fun init(context: Context) {
        isInited = true
        if (debugMode) Log.d("JPush", "init for ${context.packageName} (stand-in, no push service)")
    }
}
