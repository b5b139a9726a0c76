/*
 * Loads three typefaces from app assets. Each val builds its typeface once on first use, while the
 * load functions create a new one on every call.
 */
package com.example.sadas.typeface

import android.graphics.Typeface

import com.example.sadas.SadaApplication

val SADA_UY_TYPEFACE by lazy {
    loadSadaUyTypeface()
}

val SADA_UY_TYPEFACE_1 by lazy {
    Typeface.createFromAsset(
        SadaApplication.application.assets,
        "fonts/uy_font_1.TTF"
    )
}

val SADA_NUMBER_TYPEFACE by lazy {
    loadSadaNumberTypeface()
}

fun loadSadaUyTypeface(): Typeface =
    Typeface.createFromAsset(SadaApplication.application.assets, "fonts/uy_font.TTF")

fun loadSadaNumberTypeface(): Typeface =
    Typeface.createFromAsset(SadaApplication.application.assets, "fonts/number_font.TTF")
