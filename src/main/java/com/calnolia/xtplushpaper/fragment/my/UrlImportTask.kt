/*
 * Gives the fragment's URL import handler the background service first, then starts importing the
 * URL with the given mode; the result is always true.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

class UrlImportTask(
    private val fragment: ImportFragment,
    private val url: String,
    private val mode: String
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.urlImportHandler.setBackgroundService(service)
        fragment.urlImportHandler.startUrlImport(url, mode)
        return true
    }
}
