/*
 * On click, finishes all activities except the main one, then has the main activity select tab 4.
 */
package com.example.sadas.loadsir

import android.view.View

import com.example.sadas.SadaActivityManager

internal object GotoHomeClickListener: (View) -> Unit {
    override fun invoke(view: View) {
        SadaActivityManager.finishAllActivityExcludeMain()
        SadaActivityManager.mainActivity?.updateSelectTabUI(4)
    }
}
