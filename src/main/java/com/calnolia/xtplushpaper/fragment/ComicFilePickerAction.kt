/*
 * A no-argument callback that asks the import fragment to open its comic file picker.
 */
package com.calnolia.xtplushpaper.fragment

internal class ComicFilePickerAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.openComicFilePicker()
    }
}
