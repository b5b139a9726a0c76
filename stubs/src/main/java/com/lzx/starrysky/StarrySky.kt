// Stand-in for StarrySky (not served here): the global setup, the global player and separate players.
package com.lzx.starrysky

import android.app.Application
import com.lzx.starrysky.control.PlayerControl
import com.lzx.starrysky.intercept.StarrySkyInterceptor
import com.lzx.starrysky.notification.NotificationConfig
import com.lzx.starrysky.notification.imageloader.GlideImageLoader

object StarrySkyInstall {
    internal var application: Application? = null
    internal val interceptors = ArrayList<StarrySkyInterceptor>()
    internal var openCache = false
    internal var notificationSwitch = false
    internal var notificationConfig: NotificationConfig? = null
    internal var imageLoader: GlideImageLoader? = null

    fun init(application: Application): StarrySkyInstall {
        this.application = application
        interceptors.clear()
        return this
    }

    fun addInterceptor(interceptor: StarrySkyInterceptor): StarrySkyInstall {
        interceptors.add(interceptor)
        return this
    }

    fun setOpenCache(open: Boolean): StarrySkyInstall {
        openCache = open
        return this
    }

    fun setNotificationSwitch(switch: Boolean): StarrySkyInstall {
        notificationSwitch = switch
        return this
    }

    fun setNotificationConfig(config: NotificationConfig): StarrySkyInstall {
        notificationConfig = config
        return this
    }

    fun setImageLoader(loader: GlideImageLoader): StarrySkyInstall {
        imageLoader = loader
        return this
    }

    /** Sets up the global player (one per process, its listeners kept) with the interceptors added so far. */
    fun apply() {
        StarrySky.global?.let { it.release(); it.interceptors = interceptors.toList() }
            ?: run { StarrySky.global = PlayerControl(interceptors.toList()) }
    }
}

object StarrySky {
    internal var global: PlayerControl? = null

    fun with(): PlayerControl = global ?: PlayerControl(StarrySkyInstall.interceptors.toList()).also { global = it }
}

/** A player of its own, apart from the global one; it runs the global interceptors only when [userGlobalConfig] is true. */
class StarrySkyPlayer(private val userGlobalConfig: Boolean) {
    private var openCache = false
    private var notificationSwitch = false
    private val control by lazy {
        PlayerControl(if (userGlobalConfig) StarrySkyInstall.interceptors.toList() else emptyList())
    }

    fun setOpenCache(open: Boolean): StarrySkyPlayer {
        openCache = open
        return this
    }

    fun setNotificationSwitch(switch: Boolean): StarrySkyPlayer {
        notificationSwitch = switch
        return this
    }

    fun with(): PlayerControl = control
}
