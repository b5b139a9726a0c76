/*
 * Opens the main screen with the privacy agreement preset, switches to the user tab, and checks
 * that the listen tab starts the player for the media this user played last while the pager stays
 * put.
 */
package com.example.sadas.start

import android.content.Intent
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.sadas.AppDriver
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.userId
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.DisableScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabBarTest {
    @Test
    fun tabsSwitchPagesAndListenOpensThePlayer() {
        AppDriver.server
        putSpValue("agree_privacy_policy_key", true)
        // Clears any main screen kept from earlier tests in this JVM, as StartTest does.
        while (SadaActivityManager.mainActivity != null) SadaActivityManager.removeActivity(SadaActivityManager.mainActivity)
        val main = AppDriver.launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) as MainActivity
        val pager = main.findViewById<DisableScrollViewPager>(R.id.vpMainContent)

        main.findViewById<LinearLayout>(R.id.llUserTabContainer).performClick()
        AppDriver.settle(600)
        // The user tab is page 0 of the main pager.
        assertEquals(0, pager.currentItem)
        assertTrue(main.findViewById<LinearLayout>(R.id.llUserTabContainer).isSelected)

        // Nothing playing now: the listen button plays the media this user played last (Room).
        SadaDatabase.instance.mediaPlayRecordDao().insertMediaPlayRecord(MediaPlayRecordEntity("102", "1021", userId, 0, System.currentTimeMillis(), false))
        // If another test left media playing in this JVM, the button is expected to reopen that
        // one instead of 102.
        val expected = PlayManager.currentPlayMediaId.ifEmpty { "102" }
        main.findViewById<ConstraintLayout>(R.id.clListenTabContainer).performClick()
        AppDriver.settle(600)
        val play = shadowOf(main).nextStartedActivity
        assertEquals("com.example.sadas.ui.play.PlayActivity", play.component!!.className)
        assertTrue(play.extras!!.keySet().any { play.extras!!.get(it) == expected })
        // The listen tab starts an activity and leaves the pager on the user page.
        assertEquals(0, pager.currentItem)
    }
}
