/*
 * Sets up app-wide services at process start: a custom pull-to-refresh header, the StarrySky audio
 * player with a global interceptor, an Exo-backed GSY video player, the WeChat API, Umeng
 * pre-initialisation and AppLog. Full Umeng, JPush and AppLog start-up is held back in
 * initThirdPartySdkWhenAgreePolicy, which onCreate runs only once the privacy-policy flag in
 * SharedPreferences is true. The static application reference is set first, because the
 * interceptor reads it for each song. A random device id is stored on the first launch and kept
 * after that.
 */
package com.example.sadas

import android.app.Application
import android.content.Context
import android.os.Bundle
import cn.jpush.android.api.JPushInterface
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.example.sadas.ext.channel
import com.example.sadas.ext.isMobileData
import com.example.sadas.ext.showToast
import com.example.sadas.utils.AGREE_PRIVACY_POLICY_KEY
import com.example.sadas.utils.DEVICE_ID_KEY
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.SadaRefreshHeaderView
import com.lzx.starrysky.StarrySkyInstall
import com.lzx.starrysky.intercept.InterceptCallback
import com.lzx.starrysky.intercept.StarrySkyInterceptor
import com.lzx.starrysky.notification.NotificationConfig
import com.lzx.starrysky.notification.imageloader.GlideImageLoader
import com.lzx.starrysky.SongInfo
import com.example.sadas.play.PlayManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.cache.CacheFactory
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.util.UUID
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager

class SadaApplication : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var wxApi: IWXAPI
        /**
         * Set to true after the first mobile-data toast and never reset here, so the tip shows at
         * most once per process.
         */
        var isShowMobileDataNotice = false

        lateinit var application : SadaApplication
    }
    override fun onCreate() {
        super.onCreate()
        application = this
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context: Context, _: RefreshLayout ->
            SadaRefreshHeaderView(context)
        }
        StarrySkyInstall
            .init(this)
            .addInterceptor(object : StarrySkyInterceptor() {
                override fun process(songInfo: SongInfo?, callback: InterceptCallback) {
                    // A null song stops the interceptor chain with "SubEpisodeDataError", and
                    // nothing is played.
                    songInfo ?: let {
                        callback.onInterrupt("SubEpisodeDataError")
                        return
                    }
                    // Only a real URL goes on to playback; the literal "unknown" takes the
                    // detail-loading branch below.
                    if (songInfo.songUrl != "unknown") {
                        if (!isShowMobileDataNotice && application.isMobileData()) {
                            isShowMobileDataNotice = true
                            (SadaActivityManager.topActivity ?: application).showToast(
                                R.string.use_mobile_data_tip_text
                            )
                        }
                        // After passing the song on, it bumps the play count and seeks to the
                        // saved progress for the same songId.
                        callback.onNext(songInfo)
                        PlayManager.addMediaSubEpisodePlayCount(songInfo.songId)
                        PlayManager.seekToPrevPlayProgressTime(songInfo.songId)
                    } else {
                        // URL not resolved yet: load the sub-episode detail instead of playing
                        PlayManager.resetPlayIndex()
                        PlayManager.getMediaSubEpisodeDetail(songInfo.songId)
                    }
                }

                override fun getTag(): String {
                    return "PlayGlobalInterceptor"
                }

            })
            .setOpenCache(true)
            .setNotificationSwitch(true)
            .setNotificationConfig(NotificationConfig.create {
                targetClass{
                    "com.example.sadas.ui.entry.SadaEntryActivity"
                }
                targetClassBundle {
                    val bundle = Bundle()
                    // Tapping the notification opens the entry activity with this fixed string
                    // under the key "params".
                    bundle.putString("params", "{type:play,values:{mediaId:-1008323,subEpisodeId:''}}")
                    bundle
                }
                pendingIntentMode {
                    0
                }
            })
            .setImageLoader(GlideImageLoader())
        .apply()
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        CacheFactory.setCacheManager(ExoPlayerCacheManager::class.java)
        GSYVideoType.setRenderType(GSYVideoType.TEXTURE)
        GSYVideoType.setShowType(-4)
        GSYVideoManager.instance().initContext(this)
        // The same app id must be used for both creation and registration.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false)
        wxApi.registerApp("YOUR_WX_APP_ID")
        /**
         * 预初始化SDK（非必须）。
         * @param context 当前宿主进程的ApplicationContext上下文Context。
         * @param appKey 您在友盟注册的应用Appkey。
         * @param channel 渠道名称。
         */
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", channel)
        val config = InitConfig("YOUR_APPLOG_APP_ID", channel)
        config.uriConfig = 0
        config.isImeiEnable = false
        config.isAutoTrackEnabled = true
        config.isLogEnable = false
        config.isEnablePlay = true
        // With auto-start off, AppLog.init only configures, and collection begins when
        // AppLog.start runs after consent.
        config.isAutoStart = false
        // Set before AppLog.init so the setting applies from initialisation onward.
        AppLog.setEncryptAndCompress(true)
        AppLog.init(this, config)
        // The stored flag defaults to false, so on a first launch without consent the full SDKs
        // are not started.
        if(getSpValue(AGREE_PRIVACY_POLICY_KEY, false)){
            initThirdPartySdkWhenAgreePolicy()
        }
        // An empty default means no id was saved yet, so a UUID is written once and reused on
        // later launches.
        if(getSpValue(DEVICE_ID_KEY, "").isEmpty()){
            putSpValue(DEVICE_ID_KEY, UUID.randomUUID().toString())
        }
    }

    /**
     * Relies on onCreate having already run UMConfigure.preInit and AppLog.init, since it goes on
     * to call UMConfigure.init and AppLog.start.
     */
    fun initThirdPartySdkWhenAgreePolicy() {
        UMConfigure.submitPolicyGrantResult(this, true)
        /**
         * 初始化组件化基础库, 所有友盟业务SDK都必须调用此初始化接口。
         * @param context 当前宿主进程的ApplicationContext上下文Context。
         * @param appKey 您在友盟注册的应用Appkey
         * @param channel 渠道名称。
         * @param deviceType 设备类型，传参数为 UMConfigure.DEVICE_TYPE_PHONE, 表示手机
         * @param pushSecret Push消息加密Secret。
         */
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )

        /**
         * 设置页面采集模式
         * LEGACY_MANUAL 页面数据仅包含 activity 和普通 fragment 的页面时长，手动采集数据
         */
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)

        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
        AppLog.start()
    }
}
