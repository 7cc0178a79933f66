/*
 * The constructor reads the mask and, only when one is given, attaches a MaskWatcher. After every
 * edit the watcher keeps only letters and digits, rebuilds the text along the mask and writes it
 * back. The shared formatting flag stops that write-back from being formatted again.
 */
package com.prisavan.maskedittext

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.prisavan.R

/**
 * An EditText that lays what is typed or set out along the `app:mask` attribute: each '#' takes
 * the next letter or digit, the other mask characters (spaces, for example) are put in between,
 * and input beyond the last '#' is dropped. "#### #### ####" turns "123412341234" into
 * "1234 1234 1234". Mask literals should not be letters or digits, as those are read back as
 * input. Without a mask it is a plain EditText.
 */
class MaskedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private val mask: String?
    // True while the watcher writes the formatted text back, so that write is not formatted again.
    private var formatting = false

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText)
        // An empty mask attribute counts as no mask, so no watcher is attached.
        mask = a.getString(R.styleable.MaskedEditText_mask)?.takeIf { it.isNotEmpty() }
        // The TypedArray is recycled only after the mask has been read, since it must not be used
        // once recycled.
        a.recycle()
        if (mask != null) {
            addTextChangedListener(MaskWatcher(mask))
            // Text set from the layout arrives before the watcher exists.
            if (!text.isNullOrEmpty()) setText(text.toString())
        }
    }

    private inner class MaskWatcher(private val mask: String) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            if (formatting) return
            val formatted = applyMask(s.toString())
            // The text is written back only when it differs, so text that already fits the mask
            // raises no further change.
            if (formatted != s.toString()) {
                formatting = true
                try {
                    s.replace(0, s.length, formatted)
                } finally {
                    formatting = false
                }
            }
            // The caret always goes to the end, even after an edit in the middle of the text.
            Selection.setSelection(s, s.length)
        }

        private fun applyMask(input: String): String {
            // Example: with mask "#### ####", typing "1234 5" leaves "12345". The loop copies 1,
            // 2, 3 and 4, then the space, then 5, and stops at the next '#' because the input has
            // run out, giving "1234 5".
            val chars = input.filter { it.isLetterOrDigit() }
            val out = StringBuilder(mask.length)
            var next = 0
            for (m in mask) {
                // Stop when the input runs out, so no literal is left dangling at the end.
                if (next >= chars.length) break
                if (m == '#') out.append(chars[next++]) else out.append(m)
            }
            return out.toString()
        }
    }
}
