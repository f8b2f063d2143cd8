/*
 * Builds an XtgXthImportTask from the URL, file name and extension, then passes its invoke to the
 * fragment's executeWithService.
 */
package com.calnolia.xtplushpaper.fragment.my

class XtgXthImportCoroutine(
    private val fragment: ImportFragment,
    private val url: String,
    private val fileName: String,
    private val ext: String
) {
    suspend fun invoke() {
        val task = XtgXthImportTask(fragment, url, fileName, ext)
        fragment.executeWithService(action = task::invoke)
    }
}
