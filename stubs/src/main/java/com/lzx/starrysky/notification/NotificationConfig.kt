// Stand-in for StarrySky (not served here): the settings of the playback notification.
package com.lzx.starrysky.notification

import android.os.Bundle

class NotificationConfig private constructor(
    val targetClass: String?,
    val targetClassBundle: Bundle?,
    val pendingIntentMode: Int
) {
    class Builder {
        private var clazz: String? = null
        private var bundle: Bundle? = null
        private var mode = 0

        fun targetClass(init: () -> String?) {
            clazz = init()
        }

        fun targetClassBundle(init: () -> Bundle?) {
            bundle = init()
        }

        fun pendingIntentMode(init: () -> Int) {
            mode = init()
        }

        fun build() = NotificationConfig(clazz, bundle, mode)
    }

    companion object {
        fun create(init: Builder.() -> Unit): NotificationConfig = Builder().also(init).build()
    }
}
