// Stand-in for LoadSir (not served here): a page state (loading, empty, error ...) shown over a registered view.
package com.kingja.loadsir.callback

import android.content.Context
import android.view.View

abstract class Callback {
    /** The layout of this state. */
    abstract fun onCreateView(): Int

    /** Called on a click on this state's view; true consumes it, false hands it to the OnReloadListener. */
    open fun onReloadEvent(context: Context?, view: View?): Boolean = false

    /** Called once when this state's view has been inflated, to fill it in. */
    open fun onViewCreate(context: Context, view: View) {}

    fun interface OnReloadListener {
        fun onReload(v: View)
    }
}
