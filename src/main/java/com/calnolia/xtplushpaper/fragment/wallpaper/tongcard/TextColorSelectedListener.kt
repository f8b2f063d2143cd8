/*
 * Stores the color at the selected spinner position as the text color and refreshes the text
 * preview.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.view.View
import android.widget.AdapterView

internal class TextColorSelectedListener(
    private val fragment: TongCardEditFragment,
    private val colors: IntArray,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // The position indexes colors directly, so the spinner must list the colors in the same
        // order.
        fragment.currentState = fragment.currentState.copy(textColor = colors[position])
        fragment.updateTextPreview()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
