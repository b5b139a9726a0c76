/*
 * Thin wrappers over android.util.Log that accept a null message, which is logged as the text
 * "null" through toString.
 */
package com.example.sadas.utils

import android.util.Log

object LogHelper {
    fun d(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }

    fun i(tag: String, message: String?) {
        Log.i(tag, message.toString())
    }

    fun v(tag: String, message: String?) {
        Log.v(tag, message.toString())
    }

    fun e(tag: String, message: String?) {
        Log.e(tag, message.toString())
    }
}
