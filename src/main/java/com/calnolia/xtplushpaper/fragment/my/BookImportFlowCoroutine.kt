/*
 * Runs the text import flow for one URI. It first runs the fragment's network check for a
 * FILE_IMPORT task, tagged with the file extension and mode "book". If the check fails, the flow
 * ends with nothing started. Otherwise executeWithService supplies a service, and the block wires
 * it into the import handler and starts the file import.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * bookImportFlowCoroutine - ImportFragment 的协程实现
 */
internal class BookImportFlowCoroutine(
    private val fragment: ImportFragment,
    private val fileExtension: String,
    private val fileUri: Uri
) {
    suspend operator fun invoke() {
        Logger.d(fragment.fragmentTag, "开始执行文字版导入流程（协程已启动）")
        
        // 网络检查（协程版本）
        val canStart = fragment.checkNetworkBeforeTask(
            GlobalProgressManager.TaskType.FILE_IMPORT,
            mapOf("fileExtension" to fileExtension, "mode" to "book")
        )
        Logger.d(fragment.fragmentTag, "文字版导入-网络检查结果: $canStart")
        if (!canStart) {
            return
        }
        
        // 协程版本的 executeWithService
        fragment.executeWithService {
            Logger.d(fragment.fragmentTag, "文字版导入：Service已就绪，开始调用FileImportHandlerV2")
            
            // The service is set before startFileImport so the handler already holds it when the
            // import begins.
            fragment.fileImportHandlerV2.setBackgroundService(it)
            
            fragment.fileImportHandlerV2.startFileImport(fileUri)
            
            true
        }
    }
}
