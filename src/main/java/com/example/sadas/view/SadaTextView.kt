/*
 * A text view that picks its typeface from each text it is given: SADA_UY_TYPEFACE when the text
 * contains Uighur script, otherwise the default.
 */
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
    /**
     * The typeface is set before super.setText so the new text is measured and drawn with it.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Null goes straight to super, which clears the text; the typeface stays as it was.
        if (text == null) {
            return super.setText(text, type)
        }
        typeface = if (text.toString().containsUighur()) {
            SADA_UY_TYPEFACE
        } else {
            // A null typeface makes TextView fall back to its default font, which undoes an
            // earlier Uighur typeface.
            null
        }
        super.setText(text, type)
    }
}
