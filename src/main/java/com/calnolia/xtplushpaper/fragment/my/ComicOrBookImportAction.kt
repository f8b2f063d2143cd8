/*
 * Hands the background service to the fragment's file import handler, then starts importing the
 * given file URI.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 漫画/书籍导入动作
 */
internal class ComicOrBookImportAction(
    private val fragment: ImportFragment,
    private val fileUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.fileImportHandlerV2.setBackgroundService(service)
        // The result is always true once the start call returns.
        fragment.fileImportHandlerV2.startFileImport(fileUri)
        return true
    }
}
