// Stand-in for ConsecutiveScroller (not served here): a vertical layout that scrolls its stacked children as one,
// takes over the vertical scrolls its nested lists leave, and pins the last sticky child scrolled past the top.
// A child is sticky when its layout XML has layout_isSticky="true" (no namespace: the app defines no such attr).
package com.donkingliang.consecutivescroller

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.OverScroller
import kotlin.math.abs

/**
 * Unlike the library's layout, which extends ViewGroup and scrolls the content of its scrolling
 * children as one with its own, this stub is a LinearLayout that moves only its own scroll offset
 * and leaves each nested list to scroll itself.
 */
class ConsecutiveScrollerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnScrollChangeListener {
        fun onScrollChange(v: View, scrollY: Int, oldScrollY: Int, scrollState: Int)
    }

    fun interface OnStickyChangeListener {
        fun onStickyChange(oldStickyView: View?, newStickyView: View?)
    }

    class LayoutParams : LinearLayout.LayoutParams {
        var isSticky = false

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            isSticky = attrs?.getAttributeBooleanValue(null, "layout_isSticky", false) ?: false
        }

        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams) : super(source)
        constructor(source: MarginLayoutParams) : super(source)
    }

    private val scroller = OverScroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var velocityTracker: VelocityTracker? = null
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var nestedScrolling = false
    private var contentHeight = 0
    private var scrollState = SCROLL_STATE_IDLE
    private var scrollListener: OnScrollChangeListener? = null
    private var stickyListener: OnStickyChangeListener? = null
    private var stickyOffset = 0
    private var stickyView: View? = null

    init {
        orientation = VERTICAL
    }

    private val maxScroll get() = maxOf(0, contentHeight - height)

    fun setOnVerticalScrollChangeListener(listener: OnScrollChangeListener) {
        scrollListener = listener
    }

    fun setOnStickyChangeListener(listener: OnStickyChangeListener) {
        stickyListener = listener
    }

    fun setStickyOffset(offset: Int) {
        stickyOffset = offset
        updateSticky()
    }

    /** Scrolls so that [view]'s top is [offset] px below this layout's top (as far as the content allows). */
    fun scrollToChildWithOffset(view: View, offset: Int) {
        scroller.abortAnimation()
        scrollTo(0, view.top - offset)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // the children are measured as if there were unlimited room; this layout then takes its own height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        contentHeight = measuredHeight
        setMeasuredDimension(measuredWidth, resolveSize(contentHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        scrollTo(0, scrollY)
        updateSticky()
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(0, y.coerceIn(0, maxScroll))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onScrollChange(this, t, oldt, scrollState)
        updateSticky()
    }

    override fun computeVerticalScrollRange() = contentHeight

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastY = ev.y
                dragging = !scroller.isFinished
                scroller.abortAnimation()
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && !nestedScrolling && maxScroll > 0) {
                val dy = abs(ev.y - downY)
                if (dy > touchSlop && dy > abs(ev.x - downX)) {
                    dragging = true
                    lastY = ev.y
                    scrollState = SCROLL_STATE_DRAGGING
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                scroller.abortAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(ev.y - downY) > touchSlop) {
                    dragging = true
                    lastY = ev.y
                    scrollState = SCROLL_STATE_DRAGGING
                }
                if (dragging) {
                    scrollBy(0, (lastY - ev.y).toInt())
                    lastY = ev.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val velocity = -tracker.yVelocity.toInt()
                if (dragging && ev.actionMasked == MotionEvent.ACTION_UP && abs(velocity) > MIN_FLING_VELOCITY) {
                    scroller.fling(0, scrollY, 0, velocity, 0, 0, 0, maxScroll)
                    scrollState = SCROLL_STATE_SETTLING
                    postInvalidateOnAnimation()
                } else {
                    scrollState = SCROLL_STATE_IDLE
                }
                dragging = false
                tracker.recycle()
                velocityTracker = null
            }
        }
        return true
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.currY)
            postInvalidateOnAnimation()
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            scrollState = SCROLL_STATE_IDLE
        }
    }

    // A nested list scrolls itself, but this layout first scrolls up its own content and takes what the list can't
    // scroll back down.
    override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean {
        nestedScrolling = axes and View.SCROLL_AXIS_VERTICAL != 0 && maxScroll > 0
        return nestedScrolling
    }

    override fun onStopNestedScroll(child: View) {
        super.onStopNestedScroll(child)
        nestedScrolling = false
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        if (dy > 0 && scrollY < maxScroll) {
            val used = minOf(dy, maxScroll - scrollY)
            scrollBy(0, used)
            consumed[1] = used
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        if (dyUnconsumed < 0) scrollBy(0, dyUnconsumed)
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = LayoutParams(context, attrs)

    override fun generateDefaultLayoutParams() =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?) = when (lp) {
        is MarginLayoutParams -> LayoutParams(lp)
        null -> generateDefaultLayoutParams()
        else -> LayoutParams(lp)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams

    private fun updateSticky() {
        val top = scrollY + stickyOffset
        val stickies = (0 until childCount).map { getChildAt(it) }
            .filter { it.visibility != GONE && (it.layoutParams as? LayoutParams)?.isSticky == true }
        val newSticky = stickies.lastOrNull { it.top <= top }
        stickies.forEach {
            // pinned by moving it down as far as the content scrolled past it, and drawn above its siblings
            it.translationY = if (it === newSticky) (top - it.top).toFloat() else 0f
            it.translationZ = if (it === newSticky) 1f else 0f
        }
        if (newSticky !== stickyView) {
            val old = stickyView
            stickyView = newSticky
            stickyListener?.onStickyChange(old, newSticky)
        }
    }

    companion object {
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SETTLING = 2
        /**
         * Fixed at 50 px/s whatever the screen density, and flings have no upper limit, whereas
         * Android's own scrolling views such as ScrollView take density-scaled minimum and maximum
         * fling velocities from ViewConfiguration.
         */
        private const val MIN_FLING_VELOCITY = 50
    }
}
