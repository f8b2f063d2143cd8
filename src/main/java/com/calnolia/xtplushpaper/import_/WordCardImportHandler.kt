/*
 * Submits a Word card import for a download URL to CloudTaskFramework under the "word_card"
 * processor key and returns the framework's task id. It returns an empty string, without
 * submitting, when the URL is blank or no network is available. executeTask only returns true, so
 * no import work runs in this handler. The background service is only stored.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * Word卡片导入处理器
 *
 * 将Word卡片导入任务交给 CloudTaskFramework 执行。
 */
class WordCardImportHandler(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.WORD_CARD_GENERATE) {

    /**
     * Volatile, so a service set on one thread is visible to other threads.
     */
    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * 启动Word卡片导入任务
     * @param downloadUrl Word卡片的下载URL
     * @param fileName 文件名
     * @return taskId，URL 为空或无网络时返回空字符串
     */
    fun startWordCardImport(downloadUrl: String, fileName: String): String {
        // A blank URL returns "", the same value as a missing network, so callers cannot tell the
        // two cases apart.
        if (downloadUrl.isBlank()) {
            return ""
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ""
        }
        val framework = CloudTaskFramework.getInstance(context)
        framework.registerDefaultProcessors()
        // The download URL is passed as the task source. The file name fills both fileName and
        // displayName, and the source is marked remote.
        val taskId = framework.execute("word_card", downloadUrl, mapOf(
            "fileName" to fileName,
            "displayName" to fileName,
            "sourceType" to "remote"
        ), false)
        return taskId
    }

    /**
     * Returns true unconditionally, because the submitted task runs inside CloudTaskFramework.
     */
    override suspend fun executeTask(
        taskId: String,
        params: Array<out Any>
    ): Boolean {
        // 任务由 CloudTaskFramework 执行，此处直接返回成功
        return true
    }

    /**
     * 设置后台服务
     */
    fun setBackgroundService(service: UnifiedBackgroundService?) {
        this.backgroundService = service
    }
}
