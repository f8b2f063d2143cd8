/*
 * Zero-argument callback that forwards a click to the fragment's clipboard import handler.
 */
package com.calnolia.xtplushpaper.fragment.my

internal class ClipboardImportAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.handleClipboardImport()
    }
}
