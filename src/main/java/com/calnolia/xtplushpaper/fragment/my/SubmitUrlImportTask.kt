/*
 * Sets the background service on the fragment's URL import handler before starting the import of
 * the URL in the given mode; invoke always returns true.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

class SubmitUrlImportTask(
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
