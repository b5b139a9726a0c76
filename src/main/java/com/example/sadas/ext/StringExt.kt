package com.example.sadas.ext

import android.graphics.Color

/**
 * Keeps the first 3 and last 4 digits, e.g. 13812345678 becomes 138****5678.
 */
fun String.safePhone(): String =
    if (length < 7) this else replaceRange(3, length - 4, "*".repeat(length - 7))

/**
 * A blank or malformed colour string gives transparent.
 */
fun String.safeToColorInt(): Int = try {
    Color.parseColor(this)
} catch (e: IllegalArgumentException) {
    Color.TRANSPARENT
}

/**
 * Arabic-script letters, the script Uyghur is written in.
 */
fun String.containsUighur(): Boolean = any { it in '\u0600'..'\u06FF' || it in '\uFB50'..'\uFEFF' }

/**
 * Pay results carry "payFor=payFrom"; these return the part before and after "=".
 */
fun String.payFor(): String = substringBefore("=")

fun String.payFrom(): String = substringAfter("=", "")
