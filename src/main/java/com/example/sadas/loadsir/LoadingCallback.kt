/*
 * A LoadSir loading state that inflates layout_load_loading and returns true from onReloadEvent,
 * so tapping it does not trigger a reload.
 */
package com.example.sadas.loadsir

import android.content.Context
import android.view.View

import com.example.sadas.R
import com.kingja.loadsir.callback.Callback

class LoadingCallback: Callback() {
    override fun onCreateView(): Int {
        return R.layout.layout_load_loading
    }

    override fun onReloadEvent(context: Context?, view: View?): Boolean {
        return true
    }
}
