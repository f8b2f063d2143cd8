/*
 * Runs a comic import for one stored file URI through the fragment's file import handler,
 * attaching the given background service before the import starts.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 漫画文件导入 Action
 */
class ComicFileImportAction(
    private val fragment: ImportFragment,
    private val selectedFileUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
            fragment.fileImportHandlerV2.setBackgroundService(service)
            fragment.fileImportHandlerV2.startComicImportFromFile(selectedFileUri)
        // Always true once both calls return without throwing.
        return true
    }
}
