package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 自定义一言导入动作
 */
class CustomQuoteImportAction(
    private val fragment: ImportFragment,
    private val quoteUri: Uri
) {

    /**
     * Returns true only when a task was started. Unlike the calendar import, no file name or output
     * formats are passed.
     */
    suspend fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.imageImportHandlerV2.setBackgroundService(service)
        return fragment.imageImportHandlerV2.startImageImport(quoteUri).isNotEmpty()
    }
}
