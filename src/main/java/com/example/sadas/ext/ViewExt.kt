/*
 * Small view helpers for click throttling, visibility, hiding the keyboard, looping animators and
 * fake bold text. singleClick keeps its state in a tag on each view, so every view throttles its
 * clicks on its own.
 */
package com.example.sadas.ext

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.example.sadas.R

/**
 * Clicks within 500 ms of the last handled one are dropped; the time is kept in the view's tag.
 */
fun View.singleClick(action: (View) -> Unit) {
    setOnClickListener {
        val now = System.currentTimeMillis()
        // A view with no stored time compares against 0, so its first click passes. For example,
        // with clicks at 1000, 1400 and 1500 ms, the one at 1400 is dropped (400 < 500) and the
        // one at 1500 passes (500 >= 500).
        if (now - ((getTag(R.id.last_click_time_id) as? Long) ?: 0L) >= 500) {
            // The time is stored only for handled clicks, so dropped clicks do not push the window
            // further out.
            setTag(R.id.last_click_time_id, now)
            action(it)
        }
    }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible(show: Boolean) {
    // False gives GONE rather than INVISIBLE, so the view also gives up its layout space.
    visibility = if (show) View.VISIBLE else View.GONE
}

fun View.hideSoftInput() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * A touch that starts outside this field hides the keyboard and takes the focus away.
 */
fun EditText.needHideSoftInput(ev: MotionEvent) {
    // Only an ACTION_DOWN on a focused field is checked. Other events and unfocused fields are
    // left alone.
    if (ev.action != MotionEvent.ACTION_DOWN || !hasFocus()) return
    val rect = Rect()
    getGlobalVisibleRect(rect)
    if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
        hideSoftInput()
        clearFocus()
    }
}

fun View.makeInfiniteRotateAnimator(): Animator =
    ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
        // One full turn every 10 s at constant speed, repeating until the animator is cancelled.
        duration = 10000
        interpolator = LinearInterpolator()
        repeatCount = ValueAnimator.INFINITE
    }

fun View.makeInfiniteScaleAnimator(): Animator =
    ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.92f, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.92f, 1f)
    ).apply {
        // Each 1 s cycle shrinks both axes to 92% and back, then repeats without end.
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
    }

fun TextView.setBold() {
    // isFakeBoldText changes the paint rather than the typeface, so invalidate is needed to redraw
    // with it.
    paint.isFakeBoldText = true
    invalidate()
}
