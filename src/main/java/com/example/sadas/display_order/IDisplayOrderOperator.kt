package com.example.sadas.display_order

interface IDisplayOrderOperator {
    /**
     * Called by the current item when it is done or skipped.
     */
    fun next()
}
