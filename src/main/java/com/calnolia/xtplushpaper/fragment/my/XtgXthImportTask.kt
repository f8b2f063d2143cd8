/*
 * Gives xtgXthImportHandler the background service before starting an import from the URL; invoke
 * always returns true.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

class XtgXthImportTask(
    private val fragment: ImportFragment,
    private val url: String,
    private val fileName: String,
    private val ext: String
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.xtgXthImportHandler.setBackgroundService(service)
        // A blank or whitespace-only file name falls back to "file.<ext>", so ext "xtg" with name
        // "  " gives "file.xtg".
        fragment.xtgXthImportHandler.startXtgXthImportFromUrl(
            url,
            fileName.ifBlank { "file.$ext" },
            ext
        )
        return true
    }
}
