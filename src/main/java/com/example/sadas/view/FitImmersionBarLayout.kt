package com.example.sadas.view

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.gyf.immersionbar.ImmersionBar

/**
 * A title bar for pages drawn under the status bar: its top padding grows by the status bar height.
 */
class FitImmersionBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        setPadding(paddingLeft, paddingTop + ImmersionBar.getStatusBarHeight(context), paddingRight, paddingBottom)
    }
}
