/*
 * Service callback for clipboard import: the service is set on the handler before
 * startClipboardImport, and true is returned unconditionally.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 剪贴板导入处理
 */
class ClipboardImportBlock(
    private val fragment: ImportFragment
) {
    suspend fun execute(service: UnifiedBackgroundService):Boolean {
        fragment.clipboardImportHandler.setBackgroundService(service)
        fragment.clipboardImportHandler.startClipboardImport()
        return true
    }
}
