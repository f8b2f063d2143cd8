package com.calnolia.xtplushpaper.fragment.wallpaper

/**
 * Forwards the confirmed file name unchanged to onConfirm.
 */
internal class FileNameConfirmListener(
    private val onConfirm: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(fileName: String) {
        onConfirm(fileName)
    }
}
