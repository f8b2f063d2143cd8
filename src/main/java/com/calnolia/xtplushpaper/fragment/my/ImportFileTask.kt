/*
 * Starts a book-mode file import: it stops early if the fragment is detached or the network check
 * for a file-import task fails. Otherwise it hands the service to the file import handler and then
 * starts the import.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 通用文件导入任务（书籍模式）
 */
internal suspend fun ImportFragment.importFileTask(ext: String, selectedFileUri: Uri) {
    // This is checked before the network check, so nothing runs for a detached fragment.
    if (!isAdded) {
        Logger.w("ImportFragment", "Fragment未附着，跳过文件导入")
        return
    }
    // 导入前检查网络，不满足则直接返回
    if (!checkNetworkBeforeTask(
            GlobalProgressManager.TaskType.FILE_IMPORT,
            mapOf("fileExtension" to ext, "mode" to "book")
        )) {
        return
    }
    executeWithService { service ->
        fileImportHandlerV2.setBackgroundService(service)
        fileImportHandlerV2.startFileImport(selectedFileUri)
        true
    }
}
