package com.example.sadas.start

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.sadas.AppDriver
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.dialog.ChooseUserInfoDialogFragment
import com.example.sadas.dialog.OpenNotificationNoticeDialogFragment
import com.example.sadas.dialog.PrivacyPolicyAgreeDialogFragment
import com.example.sadas.dialog.UpdateDialogFragment
import com.example.sadas.ui.entry.SadaEntryActivity
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.DisableScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * single fails when no dialog or more than one is showing, so each step also proves the
     * dialogs do not stack.
     */
    private fun MainActivity.shownDialog() =
        supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single { it.dialog?.isShowing == true }

    @Test
    fun appStartOpensHomeAndRunsTheDialogChain() {
        // The value is discarded; only reading the property matters here.
        AppDriver.server
        // Main screens of earlier tests in this JVM were never destroyed.
        while (SadaActivityManager.mainActivity != null) SadaActivityManager.removeActivity(SadaActivityManager.mainActivity)
        // Set before launch so the app finds notifications disabled whenever it checks.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = AppDriver.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) as MainActivity
        val pager = main.findViewById<DisableScrollViewPager>(R.id.vpMainContent)
        assertEquals(5, pager.adapter!!.count)
        // Five pages with home at position 4, the last one; TabBarTest finds the user tab at page
        // 0.
        assertEquals(4, pager.currentItem)
        assertTrue(main.findViewById<LinearLayout>(R.id.llHomeTabContainer).isSelected)

        val privacy = main.shownDialog() as PrivacyPolicyAgreeDialogFragment
        privacy.requireView().findViewById<TextView>(R.id.tvAgree).performClick()
        AppDriver.settle()
        // The default passed is false, so true means the agree click wrote the preference.
        assertTrue(getSpValue("agree_privacy_policy_key", false))
        // Notifications are off: the notice comes next, and closing it with back goes on to the update the
        // server offers, then to age and gender.
        (main.shownDialog() as OpenNotificationNoticeDialogFragment).dialog!!.cancel()
        AppDriver.settle()
        val update = main.shownDialog() as UpdateDialogFragment
        // Looks for the version text the server sends with its offer rather than fixed wording.
        assertTrue(AppDriver.texts(update.requireView()).any { it.contains("20240520") })
        // Turning the update down lets the chain go on to the next dialog.
        update.requireView().findViewById<TextView>(R.id.tvCancel).performClick()
        AppDriver.settle()
        assertTrue(main.shownDialog() is ChooseUserInfoDialogFragment)
    }

    /**
     * The JSON is URL-encoded into the params query value; generateSequence keeps taking started
     * intents until the shadow returns null, so the list holds every start in order and may be
     * empty.
     */
    private fun entry(params: String): List<Intent> {
        val entry = Robolectric.buildActivity(SadaEntryActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("sada://entry?params=" + Uri.encode(params)))).setup().get()
        AppDriver.settle(800)
        // The entry screen only dispatches, so it must be finishing after the 800 ms settle.
        assertTrue(entry.isFinishing)
        return generateSequence { shadowOf(entry).nextStartedActivity }.toList()
    }

    @Test
    fun deepLinksOpenTheirScreens() {
        AppDriver.server
        // Preset so the links behave as for a user who has already agreed.
        putSpValue("agree_privacy_policy_key", true)
        val play = entry("""{"type":"play","values":{"mediaId":"101","subEpisodeId":"1011"}}""").first()
        assertEquals("com.example.sadas.ui.play.PlayActivity", play.component!!.className)
        // The extra's key is not fixed; any extra equal to the media id passes.
        assertTrue(play.extras!!.keySet().any { play.extras!!.get(it) == "101" })

        val messages = AppDriver.launch(entry("""{"type":"messageList","values":{}}""").first())
        // Both are texts of the messages the server seeds for its message list.
        assertTrue(AppDriver.texts(messages.window.decorView).containsAll(listOf("欢迎使用", "会员优惠")))

        // A play link without values must not start the player; other starts are allowed.
        assertTrue(entry("""{"type":"play"}""").none { it.component!!.className.contains("PlayActivity") })
    }

    @Test
    fun webPageLoadsAndGoesBackThroughHistory() {
        // The server's file handler serves /agreement?id=N as an HTML page built from its seed.
        val url = AppDriver.server.baseUrl() + "agreement?id=1"
        val intent = entry("""{"type":"url","values":{"url":"$url","urlTitle":"用户服务协议"}}""").first()
        val web = AppDriver.launch(intent) as WebActivity
        assertEquals("用户服务协议", web.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Walks the view tree level by level: each step replaces the level by all children of its
        // view groups, ifEmpty(null) ends the walk at a level with none, and the first WebView met
        // is taken.
        val webView = web.findViewById<FrameLayout>(R.id.flWebContainer).let { c ->
            generateSequence(listOf<android.view.View>(c)) { l -> l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<WebView>().first()
        }
        // The shadow keeps the last URL loaded, so this proves the link's URL reached the WebView
        // unchanged.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The WebView engine records the first page and a link followed from it.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory(AppDriver.server.baseUrl() + "agreement?id=2")
        // With two history entries the first back steps to id=1 and keeps the screen; the second
        // has no earlier entry, so the activity finishes.
        web.onBackPressed()
        assertTrue(!web.isFinishing)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
