/*
 * Holds the texts, the outside-touch behaviour, the content direction and the optional button
 * callbacks for a confirm dialog, with defaults for the last four.
 */
package com.example.sadas.dialog

data class ConfirmDialogConfig(
        val title: String,
        val content: String,
        val negativeText: String,
        val positiveText: String,
        val canceledOnTouchOutside: Boolean = true,
        val contentDirection: Int = -10086,
        val onPositiveClickListener: (() -> Unit)? = null,
        val onNegativeClickListener: (() -> Unit)? = null
)
