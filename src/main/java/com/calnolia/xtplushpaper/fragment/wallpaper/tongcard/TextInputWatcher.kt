/*
 * Copies the edited text into the fragment state after each change and refreshes the text preview;
 * the other two callbacks do nothing.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.text.Editable
import android.text.TextWatcher

internal class TextInputWatcher(
    private val fragment: TongCardEditFragment,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {}

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable stores null as textContent.
        fragment.currentState = fragment.currentState.copy(textContent = s?.toString())
        fragment.updateTextPreview()
    }
}
