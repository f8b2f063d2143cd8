/*
 * Runs an import of one stored file URI through the fragment's xtgXthImportHandler, attaching the
 * given background service before calling startXtgXthImport.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 阅星曈格式文件导入 Action
 */
class XtgXthImportAction(
    private val fragment: ImportFragment,
    private val selectedFileUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
            fragment.xtgXthImportHandler.setBackgroundService(service)
            fragment.xtgXthImportHandler.startXtgXthImport(selectedFileUri)
        // Always true once both calls return without throwing.
        return true
    }
}
