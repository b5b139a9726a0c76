/*
 * Holds a Lottie view centred in the header. The refresh layout calls onStartAnimator when
 * refreshing begins, which plays the animation. It calls onFinish at the end, which pauses the
 * animation and returns the base class's value.
 */
package com.example.sadas.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.airbnb.lottie.LottieAnimationView
import com.example.sadas.R
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * The app's pull-to-refresh header: a loading animation that plays while refreshing.
 */
class SadaRefreshHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SimpleComponent(context, attrs, defStyleAttr), RefreshHeader {

    /**
     * Inflated against this layout without attaching, so it gets this layout's params, which the
     * init block casts to add the centring rule.
     */
    private val loadingView = LayoutInflater.from(context)
        .inflate(R.layout.layout_refresh_header, this, false) as LottieAnimationView

    init {
        (loadingView.layoutParams as LayoutParams).addRule(CENTER_IN_PARENT)
        addView(loadingView)
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        loadingView.playAnimation()
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        loadingView.pauseAnimation()
        return super.onFinish(refreshLayout, success)
    }
}
