/*
 * Sends analytics events through MobclickAgent and runs a heartbeat while the app is in the
 * foreground. Each event's toReportData map is flattened into one key=value&key=value string under
 * compound_id. The heartbeat sends an empty HeartbeatReportData as event_play_usetime as soon as
 * the process starts and then every two minutes. It is cancelled when the process moves to the
 * background.
 */
package com.example.sadas.report_data

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.example.sadas.SadaApplication
import com.example.sadas.report_data.entity.HeartbeatReportData
import com.example.sadas.utils.LogHelper
import com.umeng.analytics.MobclickAgent

object ReportDataHelper {
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private val heartbeatReportData = HeartbeatReportData()
    private val heartbeatRunnable = object: Runnable {
        override fun run() {
            reportCustomEvent("event_play_usetime", heartbeatReportData)
            // Reschedules itself: 2 * 60 * 1000 = 120,000 ms, or two minutes.
            heartbeatHandler.postDelayed(this, 2 * 60 * 1000L)
        }
    }

    /**
     * The observer is registered when this object is first used. The lifecycle then replays its
     * current state, so if the app is already in the foreground, onStart fires at once.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                LogHelper.d("ReportDataHelper", "进程切换到前台")
                heartbeatHandler.post(heartbeatRunnable)
            }
            override fun onStop(owner: LifecycleOwner) {
                LogHelper.d("ReportDataHelper", "进程切换到后台")
                heartbeatHandler.removeCallbacks(heartbeatRunnable)
            }
        })
    }

    fun reportCustomEvent(event: String, reportData: BaseReportData) {
        // For example, {targetId=5, userId=u1, clientTime=1700} becomes
        // targetId=5&userId=u1&clientTime=1700, in the map's iteration order.
        val compoundId = reportData.toReportData().entries.map {
            "${it.key}=${it.value}"
        }.joinToString(separator = "&")
        LogHelper.i("ReportDataHelper", "eventId: $event, compoundId: $compoundId")
        MobclickAgent.onEventObject(SadaApplication.application, event, mapOf("compound_id" to compoundId))
    }

    /**
     * 打开页面
     * @param pageId 页面 id
     */
    fun onPageStart(pageId: String) {
        MobclickAgent.onPageStart(pageId)
    }

    /**
     * 关闭页面
     * @param pageId 页面 id
     */
    fun onPageEnd(pageId: String) {
        MobclickAgent.onPageEnd(pageId)
    }
}
