/*
 * A no-argument callback that shows the import fragment's file import dialog.
 */
package com.calnolia.xtplushpaper.fragment

internal class ImportFileDialogAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.showImportFileDialog()
    }
}
