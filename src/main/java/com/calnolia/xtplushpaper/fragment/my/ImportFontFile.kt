/*
 * Uses the same file import handler as the comic path but calls its generic startFileImport, after
 * binding the service first.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 从文件导入字体
 *
 * 设置后台服务并启动文件导入流程。
 */
internal suspend fun ImportFragment.importFontFile(
    service: UnifiedBackgroundService,
    uri: Uri,
): Boolean {
    fileImportHandlerV2.setBackgroundService(service)
    fileImportHandlerV2.startFileImport(uri)
    return true
}
