/*
 * Converts dp to pixels by the app's display density: 2f at a density of 3 gives 6f.
 */
package com.example.sadas.utils

import android.util.TypedValue
import com.example.sadas.SadaApplication

fun Float.dpToPx(): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, this, SadaApplication.application.resources.displayMetrics
)
