/*
 * Zero-argument callback that asks the fragment to open its comic file picker.
 */
package com.calnolia.xtplushpaper.fragment.my

internal class ComicFilePickerAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.openComicFilePicker()
    }
}
