package com.example.sadas.display_order

/**
 * Shows its items one after another in the order they were put.
 */
class DisplayOrderOperator : IDisplayOrderOperator {

    private val waitDisplayList = ArrayDeque<IDisplayOrder>()

    fun put(item: IDisplayOrder) {
        item.setDisplayOrderOperator(this)
        waitDisplayList.addLast(item)
    }

    fun startDisplayByOrder() {
        next()
    }

    override fun next() {
        waitDisplayList.removeFirstOrNull()?.checkDisplay()
    }
}
