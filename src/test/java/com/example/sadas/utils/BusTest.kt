/*
 * Checks that messages posted on one key, through Bus and straight through LiveEventBus, reach an
 * observer while its owner is resumed, and that none arrive after the owner is destroyed.
 */
package com.example.sadas.utils

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.jeremyliao.liveeventbus.LiveEventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BusTest {

    private class Owner : LifecycleOwner {
        /**
         * A LifecycleRegistry lets the test set the owner's state by hand.
         */
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun deliversToLiveOwnerUntilItIsDestroyed() {
        val owner = Owner().apply { registry.currentState = Lifecycle.State.RESUMED }
        val received = mutableListOf<String>()
        Bus.observe<String>("sada_pay_success", owner) { received += it }

        Bus.post("sada_pay_success", "1=vip_page")
        // WXPayEntryActivity posts on the same key through LiveEventBus directly.
        LiveEventBus.get("sada_pay_success", String::class.java).post("2=sound_book_dialog")
        // Delivery goes through the main looper; idling it runs the queued posts in the order they
        // were made.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1=vip_page", "2=sound_book_dialog"), received)

        owner.registry.currentState = Lifecycle.State.DESTROYED
        Bus.post("sada_pay_success", "4=vip_page")
        shadowOf(Looper.getMainLooper()).idle()
        // Still two: the post after DESTROYED reaches nobody.
        assertEquals(2, received.size)
    }
}
