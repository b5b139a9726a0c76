/*
 * Builds a LoadSir with loading, empty, go-home-empty and error pages, and maps each
 * LoadContentStatus to one of them in setLoadContentStatus. showCallback looks a page up by its
 * class, so each class passed there must be one added in getLoadSir.
 */
package com.example.sadas.loadsir

import android.content.Context
import android.view.View
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.ext.singleClick
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

class EmptyCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_load_empty

    /**
     * Returning true consumes the tap, so a tap on the empty page does not trigger the reload
     * listener.
     */
    override fun onReloadEvent(context: Context?, view: View?): Boolean = true
}

/**
 * Empty state whose button leads back to the home tab; [gotoHomeText] names what is found there.
 */
class EmptyNeedGotoHomeCallback(private val gotoHomeText: String?) : Callback() {
    override fun onCreateView(): Int = R.layout.layout_load_empty_need_goto_home

    /**
     * Also true, so only the go-home button reacts on this page.
     */
    override fun onReloadEvent(context: Context?, view: View?): Boolean = true

    override fun onViewCreate(context: Context, view: View) {
        // A null text keeps the text already in the layout.
        gotoHomeText?.let { view.findViewById<TextView>(R.id.tvGotoHomeActionText).text = it }
        view.findViewById<View>(R.id.tvGotoHome).singleClick(GotoHomeClickListener)
    }
}

/**
 * A click on the error page retries through the reload listener.
 */
class ErrorCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_load_error
}

/**
 * Each call builds a new LoadSir, with gotoHomeText fixed into its go-home page.
 */
fun getLoadSir(gotoHomeText: String? = null): LoadSir = LoadSir.Builder()
    .addCallback(LoadingCallback())
    .addCallback(EmptyCallback())
    .addCallback(EmptyNeedGotoHomeCallback(gotoHomeText))
    .addCallback(ErrorCallback())
    .build()

fun LoadService<*>.setLoadContentStatus(status: LoadContentStatus) {
    when (status) {
        LoadContentStatus.DEFAULT_LOADING -> showCallback(LoadingCallback::class.java)
        // showSuccess shows the wrapped content itself instead of a callback page.
        LoadContentStatus.SUCCESS -> showSuccess()
        LoadContentStatus.EMPTY -> showCallback(EmptyCallback::class.java)
        LoadContentStatus.EMPTY_NEED_GOTO_HOME -> showCallback(EmptyNeedGotoHomeCallback::class.java)
        LoadContentStatus.ERROR -> showCallback(ErrorCallback::class.java)
    }
}
