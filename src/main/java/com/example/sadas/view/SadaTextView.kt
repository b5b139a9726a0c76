package com.example.sadas.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.example.sadas.ext.containsUighur
import com.example.sadas.typeface.SADA_UY_TYPEFACE

class SadaTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Null returns before super, so the previous text stays on screen instead of being
        // cleared.
        if (text == null) {
            return
        }
        // The Uyghur typeface is used only when the text contains Uyghur; null restores the
        // default, so any XML typeface is replaced on every setText.
        typeface = if (text.toString().containsUighur()) {
            SADA_UY_TYPEFACE
        } else {
            null
        }
        super.setText(text, type)
    }
}
