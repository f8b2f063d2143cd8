/*
 * Binds the service to the shared file import handler and starts its comic-specific import for the
 * URI, returning true once that call returns.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 从文件导入漫画
 *
 * 设置后台服务并启动漫画文件导入流程。
 */
internal suspend fun ImportFragment.importComicFile(
    service: UnifiedBackgroundService,
    selectedFileUri: Uri,
): Boolean {
    fileImportHandlerV2.setBackgroundService(service)
    fileImportHandlerV2.startComicImportFromFile(selectedFileUri)
    return true
}
