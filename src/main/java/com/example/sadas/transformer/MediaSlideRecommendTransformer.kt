package com.example.sadas.transformer

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.min

/**
 * Peeking carousel: the centred page is full size and its neighbours shrink with their distance
 * from the centre, down to MIN_SCALE one page away.
 */
class MediaSlideRecommendTransformer : ViewPager2.PageTransformer {

    companion object {
        private const val MIN_SCALE = 0.8f
    }

    override fun transformPage(page: View, position: Float) {
        val scale = 1f - (1f - MIN_SCALE) * min(abs(position), 1f)
        page.scaleX = scale
        page.scaleY = scale
    }
}
