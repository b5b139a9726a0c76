/*
 * Context extension helpers. They cover the install channel, network type, a custom centered toast
 * posted to the main thread, resource lookups that fall back to the application context when the
 * receiver is null, screen size, notification settings, and a clickable VIP policy link. Most
 * nullable-receiver helpers resolve against SadaApplication.application when called with null, so
 * they can run without a live screen. The toast helpers all funnel into the two-argument
 * showToast, which always uses the application context and the main looper.
 */
package com.example.sadas.ext

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.VIP_SERVICE_POLICY_URL
import com.example.sadas.api.withApiHost
import com.example.sadas.ui.web.WebActivity

/**
 * The channel name from the manifest meta-data UMENG_CHANNEL, "official" when none is set.
 */
val Context.channel: String
    get() = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("UMENG_CHANNEL") ?: "official"

/**
 * Checks only the active network. It is false when there is no active network or it has no
 * cellular transport.
 */
fun Context.isMobileData(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.getNetworkCapabilities(manager.activeNetwork)
        ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
}

/**
 * A null receiver falls back to the application context.
 */
fun Context?.showToast(@StringRes id: Int) {
    val context = this ?: SadaApplication.application
    // The resource is resolved here on the calling thread. Only the display is posted.
    showToast(context, context.getString(id))
}

/**
 * Shows on the main thread whatever thread calls it; an empty message shows nothing.
 */
fun showToast(context: Context, message: String?) {
    if (message.isNullOrEmpty()) return
    // The posted runnable keeps only the application context, never the caller's Context.
    val appContext = context.applicationContext
    // Posting to the main looper makes the helper usable from background threads such as IO
    // coroutines.
    Handler(Looper.getMainLooper()).post {
        Toast(appContext).apply {
            // A custom view holds the message; it is set through the deprecated Toast.view setter.
            @Suppress("DEPRECATION")
            view = LayoutInflater.from(appContext).inflate(R.layout.layout_common_toast, null).apply {
                findViewById<TextView>(R.id.tvToastContent).text = message
            }
            duration = Toast.LENGTH_SHORT
            // Shown at the screen centre with no offset.
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }
}

fun Context?.getStringCompat(@StringRes id: Int): String =
    (this ?: SadaApplication.application).getString(id)

fun Context?.getColorCompat(@ColorRes id: Int): Int =
    ContextCompat.getColor(this ?: SadaApplication.application, id)

/**
 * The drawable result is asserted non-null.
 */
fun Context?.getDrawableCompat(@DrawableRes id: Int): Drawable =
    ContextCompat.getDrawable(this ?: SadaApplication.application, id)!!

/**
 * Falls back to the application's display metrics when the receiver is null.
 */
fun Context?.getScreenHeight(): Int =
    (this ?: SadaApplication.application).resources.displayMetrics.heightPixels

/**
 * Unlike the height helper, this one needs a non-null Context.
 */
fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels

fun Context?.areNotificationsEnabled(): Boolean =
    NotificationManagerCompat.from(this ?: SadaApplication.application).areNotificationsEnabled()

fun Context.openNotificationSettingPage() {
    // NEW_TASK lets this start from a non-activity Context such as the application.
    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * [text] with its VIP service policy name (the whole text when the name is not in it) in [color],
 * opening the policy page when tapped. The text view needs LinkMovementMethod.
 */
fun Context.buildVipPolicySpannableString(@StringRes text: Int, @ColorRes color: Int): CharSequence {
    val content = getString(text)
    val policyName = getString(R.string.vip_service_policy_text)
    val index = content.indexOf(policyName)
    // Example: content "Read the VIP Policy now" with name "VIP Policy" gives index 9, so the span
    // covers 9 to 19. A missing name links the whole text, 0 to its length.
    val (start, end) = if (index >= 0) index to index + policyName.length else 0 to content.length
    // The colour is resolved once when the string is built, not on each draw.
    val linkColor = getColorCompat(color)
    return SpannableString(content).apply {
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the VIP policy page via withApiHost, with the policy name as title.
                WebActivity.startActivity(widget.context, withApiHost(VIP_SERVICE_POLICY_URL), policyName)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = linkColor
                ds.isUnderlineText = false
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
