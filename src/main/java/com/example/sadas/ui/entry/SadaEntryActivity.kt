/*
 * Acts as a routing screen: it waits for app configuration to load, then reads a JSON instruction,
 * opens the matching screen and closes itself. initData asks SplashViewModel to fetch config. Only
 * when configInitSuccess emits does initObserver pick the parameters, make sure a main screen
 * exists and parse the payload. doDispatch maps the payload's type to a target activity. Every
 * path through the observer and doDispatch ends in finish(), whether launching works or not.
 */
package com.example.sadas.ui.entry

import android.content.Intent
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.media_detail.MediaDetailActivity
import com.example.sadas.ui.media_type.MediaTypeActivity
import com.example.sadas.ui.message_center.MessageCenterActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.rank.RankActivity
import com.example.sadas.ui.short_video.ShortVideoDetailActivity
import com.example.sadas.ui.splash.SplashViewModel
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.LogHelper
import org.json.JSONObject

/**
 * 分发入口Activity
 */
class SadaEntryActivity : BaseVmActivity<SplashViewModel>() {

    companion object {

        private const val TAG = "SadaEntryActivity"
    }

    /**
     * 获取APP配置信息
     */
    override fun initData() {
        mViewModel.fetchConfigInfo()
    }

    /**
     * 监听数据变化
     */
    override fun initObserver() {
        mViewModel.configInitSuccess.observe(this) {
            val bundleParams = intent.extras?.getBundle("bundleInfo")?.getString("params")
            // getQueryParameter gives null when the link has no params; that becomes an empty
            // string, so the bundle value is used instead.
            val queryParams = intent.data?.getQueryParameter("params") ?: ""
            // 优先使用链接中的参数
            val params = if (queryParams.isNotEmpty()) queryParams else bundleParams

            LogHelper.d(TAG, "分发参数: $params")

            // This runs before parsing, so the main screen is launched whenever none is
            // registered, even if the parameters later prove invalid.
            if (SadaActivityManager.mainActivity == null) {
                MainActivity.startActivity(this, 4)
            }
            try {
                if (params == null) {
                    throw IllegalArgumentException()
                }
                // The expected shape is {"type":...,"values":{...}}; malformed text, a missing key
                // or a values entry that is not an object throws JSONException, which the catch
                // handles by logging and closing.
                val dispatchJson = JSONObject(params)

                val dispatchType = dispatchJson.getString("type")

                val json = dispatchJson.getJSONObject("values")

                doDispatch(dispatchType, json)
            } catch (e: Exception) {
                LogHelper.e(TAG, "分发参数格式不正确: $params")
                finish()
            }
        }
    }

    /**
     * 根据参数进行分发
     */
    private fun doDispatch(dispatchType: String, dispatchValueJson: JSONObject) {
        try {
            // For example, {"type":"play","values":{"mediaId":"m1","subEpisodeId":"e2"}} opens
            // PlayActivity with m1 and e2; an unknown type matches no branch, launches nothing and
            // still reaches finish().
            when (dispatchType) {
                "url" -> {
                    val url = dispatchValueJson.getString("url")
                    val urlTitle = dispatchValueJson.getString("urlTitle")
                    WebActivity.startActivity(this, url, urlTitle)
                }
                "play" -> {
                    val mediaId = dispatchValueJson.getString("mediaId")
                    val subEpisodeId = dispatchValueJson.getString("subEpisodeId")
                    PlayActivity.startActivity(this, mediaId, subEpisodeId, null, null, null)
                }
                "mediaDetail" -> {
                    val mediaId = dispatchValueJson.getString("mediaId")
                    MediaDetailActivity.startActivity(this, mediaId, null, null, null)
                }
                "shortVideoDetail" -> {
                    val videoId = dispatchValueJson.getString("videoId")
                    // getBoolean accepts a JSON boolean or the strings "true" and "false";
                    // anything else throws and lands in the catch below.
                    val isLandscapeVideo = dispatchValueJson.getBoolean("isLandscapeVideo")
                    ShortVideoDetailActivity.startActivity(
                        this, videoId, isLandscapeVideo, null, null, null, null, null, null
                    )
                }
                "dailyShare" -> {
                    val dailyShareId = dispatchValueJson.getString("dailyShareId")
                    // This branch builds the intent directly so that the dailyShareId extra
                    // reaches MainActivity.
                    val mainIntent = Intent(this, MainActivity::class.java)
                    mainIntent.putExtra("dailyShareId", dailyShareId)
                    startActivity(mainIntent)
                }
                "mediaTypeList" -> {
                    val anchorTypeId = dispatchValueJson.getString("anchorTypeId")
                    MediaTypeActivity.startActivity(this, anchorTypeId, null, null)
                }
                "rank" -> {
                    RankActivity.startActivity(this)
                }
                "messageList" -> {
                    MessageCenterActivity.startActivity(this)
                }
            }
            finish()
        } catch (e: Throwable) {
            LogHelper.e(TAG, "分发参数错误: ${intent.data?.getQueryParameter("params")}")
            finish()
        }
    }

    /**
     * 返回布局id
     */
    override fun layoutRes(): Int = R.layout.activity_sada_entry

    /**
     * 返回ViewModel类对象
     */
    override fun viewModelClass(): Class<SplashViewModel> = SplashViewModel::class.java
}
