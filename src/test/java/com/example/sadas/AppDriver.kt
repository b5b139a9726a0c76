package com.example.sadas

import android.app.Activity
import com.example.sadas.api.RetrofitClient
import com.example.sadas.store.saveLoginStore
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sadaserver.SadaServer
import java.time.Duration

/** Drives the app under Robolectric for the tests and the launcher: the backend stand-in, the main looper, started activities, the screen's texts. */
object AppDriver {
    val server: SadaServer by lazy { SadaServer.start().also { System.setProperty("sada.api.host", it.baseUrl()) } }

    /** Logs [phone] in through the app's API and login store, as LoginActivity does with the code the server sent. */
    fun login(phone: String = "13800000001") = runBlocking {
        server
        fun body(json: String) = json.toRequestBody("application/json".toMediaType())
        RetrofitClient.API_SERVICE.getVerifyCode(body("{\"phone\":\"$phone\"}"))
        saveLoginStore(RetrofitClient.API_SERVICE.verifyCodeLogin(body("{\"phone\":\"$phone\",\"code\":\"${server.lastVerifyCode(phone)}\"}")).apiData())
        settle(300)
    }

    /** Lets the main looper and the app's requests run for about [ms] milliseconds of real and looper time. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(25)
        }
    }

    /** Starts [intent]'s activity, then each activity it and those start, in order; returns the last one started. */
    fun launch(intent: Intent): Activity {
        val queue = ArrayDeque(listOf(intent))
        lateinit var activity: Activity
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            settle()
            // Robolectric hands back the most recently started intent first
            queue.addAll(generateSequence { nextStarted(activity) }.toList().asReversed())
        }
        return activity
    }

    /** The next intent [activity] started, or one started from the application context. */
    fun nextStarted(activity: Activity): Intent? =
        shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The window roots on screen, the activity's first, then its dialogs. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews").let {
        it.isAccessible = true
        (it.get(WindowManagerGlobal.getInstance()) as List<View>).filter { v -> v.isShown }
    }

    /** The visible texts under [root], in layout order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
