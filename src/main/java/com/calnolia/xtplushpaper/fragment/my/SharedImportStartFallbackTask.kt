/*
 * Starts a shared-file import through the background service, giving the handler the service
 * before the import starts. Run returns true whenever both calls return.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 通过后台服务启动共享文件导入的处理逻辑。
 */
internal class SharedImportStartFallbackTask(
    private val fragment: ImportFragment,
    private val fileUri: Uri
) {

    fun run(service: UnifiedBackgroundService): Boolean {
        fragment.fileImportHandlerV2.setBackgroundService(service)
        fragment.fileImportHandlerV2.startFileImport(fileUri)
        return true
    }
}
