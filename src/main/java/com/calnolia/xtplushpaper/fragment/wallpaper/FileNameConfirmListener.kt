/*
 * Wraps a callback so that a confirmed file name passes straight through.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

private class FileNameConfirmListener(
    private val onConfirm: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(fileName: String) {
        onConfirm(fileName)
    }
}
