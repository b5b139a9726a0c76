/*
 * The init block reads the ring colours and the stroke width from XML attributes. setProgress and
 * setCircleBgColor change the state and request a redraw. onDraw paints the full background ring
 * and then the progress arc on top of it.
 */
package com.example.sadas.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.example.sadas.R

/**
 * A ring whose arc, starting at the top and running clockwise, shows a progress of 0 to 100.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcRect = RectF()
    private var progress = 0f

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView)
        bgPaint.color = typedArray.getColor(R.styleable.CircleProgressView_circleBgColor, Color.parseColor("#e3f8ed"))
        progressPaint.color = typedArray.getColor(R.styleable.CircleProgressView_circleProgressColor, Color.parseColor("#2fc77b"))
        // The default thickness is 2dp, converted through the display density.
        val thickWidth = typedArray.getDimension(
            R.styleable.CircleProgressView_circleThickWidth, 2 * resources.displayMetrics.density
        )
        typedArray.recycle()
        bgPaint.strokeWidth = thickWidth
        progressPaint.strokeWidth = thickWidth
    }

    /**
     * Values outside 0 to 100 are clamped, so 150 draws a full ring and -5 draws none.
     */
    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 100f)
        invalidate()
    }

    fun setCircleBgColor(color: Int) {
        bgPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The rectangle is inset by half the stroke, so the stroke, which is centred on the path,
        // stays inside the padding.
        val half = bgPaint.strokeWidth / 2
        arcRect.set(
            paddingLeft + half, paddingTop + half,
            width - paddingRight - half, height - paddingBottom - half
        )
        canvas.drawArc(arcRect, 0f, 360f, false, bgPaint)
        // -90 degrees is the top, and each percent is 3.6 degrees, so 25 sweeps a quarter.
        canvas.drawArc(arcRect, -90f, progress * 3.6f, false, progressPaint)
    }
}
