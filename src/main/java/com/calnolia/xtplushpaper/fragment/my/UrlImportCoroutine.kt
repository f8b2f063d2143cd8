/*
 * Builds a UrlImportTask for the URL and mode and passes its invoke to the fragment's
 * executeWithService as the action.
 */
package com.calnolia.xtplushpaper.fragment.my

class UrlImportCoroutine(
    private val fragment: ImportFragment,
    private val url: String,
    private val mode: String
) {
    suspend fun invoke() {
        val task = UrlImportTask(fragment, url, mode)
        fragment.executeWithService(action = task::invoke)
    }
}
