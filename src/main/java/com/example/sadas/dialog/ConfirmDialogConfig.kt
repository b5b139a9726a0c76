package com.example.sadas.dialog

/**
 * Only the title, content and button texts are required. The other fields have defaults.
 */
data class ConfirmDialogConfig(
        val title: String,
        val content: String,
        val negativeText: String,
        val positiveText: String,
        val canceledOnTouchOutside: Boolean = true,
        val contentDirection: Int = -10086,
        val onPositiveClickListener: (() -> Unit)? = null,
        val onNegativeClickListener: (() -> Unit)? = null
) {
    /**
     * The form callers use: [buttonDisplayStyle] is the content's text direction, [confirmAction]
     * runs on the positive button.
     */
    constructor(
            dialogTitle: String,
            dialogHintText: String,
            cancelText: String,
            confirmText: String,
            buttonDisplayStyle: Int = -10086,
            confirmAction: (() -> Unit)? = null
    ) : this(dialogTitle, dialogHintText, cancelText, confirmText,
            contentDirection = buttonDisplayStyle, onPositiveClickListener = confirmAction)
}
