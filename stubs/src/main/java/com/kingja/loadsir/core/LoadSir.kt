// Stand-in for LoadSir (not served here): register() wraps a view in a container that shows one of the
// registered Callback states over it, or the view itself on success.
package com.kingja.loadsir.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.kingja.loadsir.callback.Callback

/**
 * No default callback is kept, so register leaves the target showing until showCallback is called,
 * unlike LoadSir, whose Builder.setDefaultCallback state is shown as soon as a view is registered.
 */
class LoadSir private constructor(private val callbacks: List<Callback>) {
    fun register(target: View, onReloadListener: Callback.OnReloadListener): LoadService<Any> =
        LoadService(target, callbacks, onReloadListener)

    class Builder {
        private val callbacks = ArrayList<Callback>()

        fun addCallback(callback: Callback): Builder {
            callbacks.add(callback)
            return this
        }

        fun build() = LoadSir(callbacks.toList())
    }
}

class LoadService<T> internal constructor(
    private val target: View,
    private val callbacks: List<Callback>,
    private val onReloadListener: Callback.OnReloadListener
) {
    /** The container that now stands in the target's place. */
    val loadLayout = FrameLayout(target.context)
    private val views = HashMap<Class<out Callback>, View>()
    private var shown: View? = null

    init {
        val parent = target.parent as? ViewGroup
        val params = target.layoutParams
        val index = parent?.indexOfChild(target) ?: 0
        parent?.removeView(target)
        loadLayout.addView(target, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (params != null) parent?.addView(loadLayout, index, params) else parent?.addView(loadLayout, index)
    }

    fun showCallback(callback: Class<out Callback>) {
        val cb = callbacks.first { it.javaClass == callback }
        val view = views.getOrPut(callback) {
            LayoutInflater.from(target.context).inflate(cb.onCreateView(), loadLayout, false).also { v ->
                v.setOnClickListener { if (!cb.onReloadEvent(it.context, it)) onReloadListener.onReload(it) }
                cb.onViewCreate(target.context, v)
            }
        }
        if (shown !== view) {
            shown?.let { loadLayout.removeView(it) }
            loadLayout.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            shown = view
        }
        target.visibility = View.INVISIBLE
    }

    fun showSuccess() {
        shown?.let { loadLayout.removeView(it) }
        shown = null
        target.visibility = View.VISIBLE
    }
}
