package com.example.sadas.display_order

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DisplayOrderOperatorTest {

    /**
     * Logs its turn; a skipping item hands on at once, a showing one when done() is called.
     */
    private class Item(val name: String, val log: MutableList<String>, val skip: Boolean) : IDisplayOrder {
        private lateinit var operator: IDisplayOrderOperator

        override fun checkDisplay() {
            log += name
            if (skip) operator.next()
        }

        override fun setDisplayOrderOperator(operator: IDisplayOrderOperator) {
            this.operator = operator
        }

        fun done() = operator.next()
    }

    @Test
    fun showsItemsOneAfterAnotherInPutOrder() {
        val log = mutableListOf<String>()
        val privacy = Item("privacy", log, skip = false)
        val notice = Item("notice", log, skip = true)
        val update = Item("update", log, skip = false)
        val userInfo = Item("userInfo", log, skip = false)

        DisplayOrderOperator().apply {
            put(privacy)
            put(notice)
            put(update)
            put(userInfo)
        }.startDisplayByOrder()
        // The first item shows and the others wait for it.
        assertEquals(listOf("privacy"), log)

        // Done: the skipping item hands on at once, up to the next one that shows.
        privacy.done()
        assertEquals(listOf("privacy", "notice", "update"), log)

        update.done()
        userInfo.done()
        assertEquals(listOf("privacy", "notice", "update", "userInfo"), log)
    }
}
