/*
 * Wraps a nullable file-name callback as a function object that forwards each value unchanged.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

internal class FileNameConfirmAction(
    private val onConfirm: (String?) -> Unit,
) : (String?) -> Unit {
    override fun invoke(
        fileName: String?
    ) {
        onConfirm(fileName)
    }
}
