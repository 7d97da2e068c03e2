/*
 * Helpers for form rows: an input filter that strips emoji, colour parsing that returns null
 * instead of throwing, and setters for text and background.
 */
package com.gartetra.common.form.utils

import android.graphics.Color
import android.text.InputFilter
import android.view.View
import android.widget.TextView

object FormItemUtils {

    /**
     * Drops emoji and other pictographic symbols from typed or pasted text.
     */
    @JvmField
    val EMOJI_FILTER = InputFilter { source, start, end, _, _, _ ->
        val kept = StringBuilder()
        var changed = false
        var i = start
        while (i < end) {
            val codePoint = Character.codePointAt(source, i)
            val type = Character.getType(codePoint)
            // Drops OTHER_SYMBOL code points, unpaired surrogates, the variation selectors and the
            // zero width joiner that chain emoji together.
            if (type == Character.OTHER_SYMBOL.toInt() || type == Character.SURROGATE.toInt() || codePoint in 0xFE00..0xFE0F || codePoint == 0x200D) {
                changed = true
            } else {
                kept.appendCodePoint(codePoint)
            }
            i += Character.charCount(codePoint)
        }
        // Returning null keeps the typed text unchanged, so a new text is built only when
        // something was dropped.
        if (changed) kept else null
    }

    /**
     * Sets a "#RRGGBB" or "#AARRGGBB" background; null or an unparsable colour leaves it unchanged.
     */
    @JvmStatic
    fun setBackgroundColor(view: View, color: String?) {
        parseColor(color)?.let { view.setBackgroundColor(it) }
    }

    @JvmStatic
    fun parseColor(color: String?): Int? = color?.let {
        try {
            Color.parseColor(it)
        } catch (e: IllegalArgumentException) {
            // An unparsable colour becomes null, so callers skip it and the view keeps its colour.
            null
        }
    }

    @JvmStatic
    fun setText(textView: TextView, text: String?) {
        textView.text = text
    }
}
