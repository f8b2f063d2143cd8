/*
 * Zero-argument callback that shows the fragment's import file dialog.
 */
package com.calnolia.xtplushpaper.fragment.my

internal class ImportFileDialogAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.showImportFileDialog()
    }
}
