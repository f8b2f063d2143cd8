/*
 * A no-argument callback that hands clipboard importing to the owning import fragment.
 */
package com.calnolia.xtplushpaper.fragment

internal class ClipboardImportAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.handleClipboardImport()
    }
}
