package com.example.sadas.brvah.decoration

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * Hides the load-more footer while the whole list, footer included, fits on one page (the list
 * is at its top and the footer's bottom is inside it), and shows it again once the list is
 * longer than the page.
 */
class LoadMoreViewGoneWhenNotFullPageDecoration : RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildViewHolder(child)?.itemViewType != BaseQuickAdapter.LOAD_MORE_VIEW) continue
            val notFullPage = !parent.canScrollVertically(-1) &&
                    child.bottom <= parent.height - parent.paddingBottom
            val visibility = if (notFullPage) View.GONE else View.VISIBLE
            if (child.visibility != visibility) {
                child.visibility = visibility
            }
        }
    }
}
