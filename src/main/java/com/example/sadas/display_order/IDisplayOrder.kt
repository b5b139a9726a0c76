package com.example.sadas.display_order

/**
 * One item of a display order: checkDisplay either shows it or hands on to the next item at once,
 * and an item that shows hands on when it is done.
 */
interface IDisplayOrder {
    fun checkDisplay()

    fun setDisplayOrderOperator(operator: IDisplayOrderOperator)
}
