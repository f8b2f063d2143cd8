/*
 * Hands the given background service to the fragment's import handler, then starts a file import
 * for the stored URI.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * bookFileImportCoroutine - ImportFragment 的协程实现
 */
internal class BookFileImportCoroutine(
    private val fragment: ImportFragment,
    private val fileUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.fileImportHandlerV2.setBackgroundService(service)
        fragment.fileImportHandlerV2.startFileImport(fileUri)
        // True is returned once startFileImport returns without throwing, whatever that import
        // later does.
        return true
    }
}
