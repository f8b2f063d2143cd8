/*
 * Parses the selected size string into the state's text size and refreshes the text preview.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View
import android.widget.AdapterView

internal class TextSizeSelectedListener(
    private val fragment: TongCardEditFragment,
    private val sizes: List<String>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // The entry at this position must be an integer string, because toInt throws otherwise.
        fragment.currentState = fragment.currentState.copy(textSize = sizes[position].toInt())
        fragment.updateTextPreview()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
