/*
 * Gives the clipboard import handler its background service first, then starts the import and
 * returns true once that call returns.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 从剪贴板导入内容
 *
 * 设置后台服务并启动剪贴板导入流程。
 */
internal suspend fun ImportFragment.importClipboard(service: UnifiedBackgroundService): Boolean {
    clipboardImportHandler.setBackgroundService(service)
    clipboardImportHandler.startClipboardImport()
    return true
}
