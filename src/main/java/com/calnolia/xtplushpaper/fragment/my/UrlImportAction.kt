/*
 * Passes the background service to the URL import handler, then starts importing the URL.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * URL导入动作
 */
internal class UrlImportAction(
    private val fragment: ImportFragment,
    private val url: String
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.urlImportHandler.setBackgroundService(service)
        // The type is fixed to "book"; the result is always true.
        fragment.urlImportHandler.startUrlImport(url, "book")
        return true
    }
}
