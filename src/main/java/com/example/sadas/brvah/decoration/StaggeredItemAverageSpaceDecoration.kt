package com.example.sadas.brvah.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.example.sadas.utils.dpToPx

/**
 * Equal gutters for the waterfall cards of a StaggeredGridLayoutManager: the outer edges and the
 * gaps between columns are all [space] wide, and every card gets [space] below it. Full-span rows
 * (templates, the load-more footer) keep their own layout.
 */
class StaggeredItemAverageSpaceDecoration(
    private val space: Int = 10f.dpToPx().toInt()
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutParams = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams ?: return
        if (layoutParams.isFullSpan) return
        val spanCount = (parent.layoutManager as? StaggeredGridLayoutManager)?.spanCount ?: return
        val spanIndex = layoutParams.spanIndex
        // Column c gets space - c*space/n before it and (c+1)*space/n after it, so every column
        // loses the same width. With 2 columns: space | space/2 + space/2 | space.
        val start = space - spanIndex * space / spanCount
        val end = (spanIndex + 1) * space / spanCount
        // The first column is on the right in a right-to-left layout.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.set(end, 0, start, space)
        } else {
            outRect.set(start, 0, end, space)
        }
    }
}
