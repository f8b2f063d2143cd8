/*
 * Runs the comic import flow for one URI. It mirrors the text flow, differing only in the mode tag
 * "comic" and in the handler entry point, startComicImportFromFile. The network check must pass
 * before executeWithService runs. If the check fails, the flow returns without touching the
 * handler.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * comicImportFlowCoroutine - ImportFragment 的协程实现
 */
internal class ComicImportFlowCoroutine(
    private val fragment: ImportFragment,
    private val fileExtension: String,
    private val fileUri: Uri
) {
    suspend operator fun invoke() {
        Logger.d(fragment.fragmentTag, "开始执行漫画导入流程（协程已启动）")
        
        // 网络检查（协程版本）
        val canStart = fragment.checkNetworkBeforeTask(
            GlobalProgressManager.TaskType.FILE_IMPORT,
            mapOf("fileExtension" to fileExtension, "mode" to "comic")
        )
        Logger.d(fragment.fragmentTag, "漫画导入-网络检查结果: $canStart")
        if (!canStart) {
            return
        }
        
        // 与文字版导入相同的 executeWithService() 模式
        fragment.executeWithService {
            Logger.d(fragment.fragmentTag, "漫画导入：Service已就绪，开始调用FileImportHandlerV2.startComicImportFromFile")
            // Setting the service first means the handler holds it before the comic import is
            // started.
            fragment.fileImportHandlerV2.setBackgroundService(it)
            fragment.fileImportHandlerV2.startComicImportFromFile(fileUri)
            // The block reports true as soon as the import call returns without throwing.
            true
        }
    }
}
