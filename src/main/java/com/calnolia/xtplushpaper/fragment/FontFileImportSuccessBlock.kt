/*
 * Service callback for file import: hands the service to fileImportHandlerV2, starts importing the
 * Uri, and returns true unconditionally.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 处理文件选择结果
 */
class FontFileImportSuccessBlock(
    private val fragment: ImportFragment,
    private val uri: Uri
) {
    suspend fun execute(service: UnifiedBackgroundService):Boolean {
        fragment.fileImportHandlerV2.setBackgroundService(service)
        fragment.fileImportHandlerV2.startFileImport(uri)
        return true
    }
}
