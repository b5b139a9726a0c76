/*
 * Keeps an ordered, in-memory record of live activities so callers can reach the newest one or the
 * first MainActivity and close groups of them; entries stay accurate only while each addActivity
 * is matched by a removeActivity.
 */
package com.example.sadas

import android.app.Activity
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.play.PlayActivity

object SadaActivityManager {
    private val activityList: MutableList<Activity> = ArrayList()

    /**
     * Most recently added activity, or null when the list is empty.
     */
    val topActivity: Activity?
        get() = activityList.lastOrNull()

    val mainActivity: MainActivity?
        get() = activityList.find { activity: Activity ->
            activity is MainActivity
        } as? MainActivity

    fun addActivity(activity: Activity) {
        activityList.add(activity)
    }

    fun removeActivity(activity: Activity?) {
        activityList.remove(activity)
    }

    fun finishAllActivityExcludeMain() {
        for (activity: Activity in activityList) {
            if (activity is MainActivity) {
                continue
            }
            activity.finish()
        }
    }

    fun finishAllPlayActivity() {
        // filterIsInstance builds a separate list, so the loop walks that copy rather than
        // activityList.
        for (activity: PlayActivity in activityList.filterIsInstance<PlayActivity>()) {
            activity.finish()
        }
    }
}
