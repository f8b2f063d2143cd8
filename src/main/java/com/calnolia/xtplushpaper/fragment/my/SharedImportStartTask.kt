/*
 * Gives the import handler the background service, then starts importing the file URI. Run returns
 * true whenever both calls return.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 通过后台服务启动导入任务。
 */
internal class SharedImportStartTask(
    private val fragment: ImportFragment,
    private val fileUri: Uri
) {

    fun run(service: UnifiedBackgroundService): Boolean {
        fragment.fileImportHandlerV2.setBackgroundService(service)
        fragment.fileImportHandlerV2.startFileImport(fileUri)
        return true
    }
}
