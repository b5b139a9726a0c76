// Stand-in for ByteDance AppLog (com.bytedance.applog, not served here): keeps the settings and the user id;
// events go to the log only, nothing is sent.
package com.bytedance.applog

import android.content.Context
import android.util.Log

class InitConfig(val aid: String, val channel: String) {
    var uriConfig = 0
    var isImeiEnable = false
    var isAutoTrackEnabled = false
    var isLogEnable = false
    var isEnablePlay = false
    var isAutoStart = true
}

object AppLog {
    private var config: InitConfig? = null
    private var encryptAndCompress = true
    private var started = false
    var userUniqueID: String? = null
        private set

    fun setEncryptAndCompress(enable: Boolean) {
        encryptAndCompress = enable
    }

    fun init(context: Context, config: InitConfig) {
        this.config = config
        if (config.isAutoStart) start()
    }

    fun start() {
        started = true
    }

    fun setUserUniqueID(id: String?) {
        userUniqueID = id
    }

    /** Reports [event] once started (to the log, as there is no server here). */
    fun onEvent(event: String, params: Map<String, Any?>) {
        if (started) Log.i("AppLog", "$event $params user=$userUniqueID")
    }
}
