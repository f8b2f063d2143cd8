/*
 * Submits a remote URL import to CloudTaskFramework under the "url" processor key and returns the
 * framework's task id. startUrlImport rejects a blank URL or a missing network with an empty
 * string before anything is submitted, and derives an optional file extension from the URL path
 * with extractExtension. executeTask only returns true, so the base handler's task hook does no
 * import work here. The background service reference is only stored, through setBackgroundService.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * URL 导入处理器
 *
 * 将 URL 导入任务交给 CloudTaskFramework 执行。
 */
class UrlImportHandler(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.URL_IMPORT) {

    /**
     * Volatile, so a service set on one thread is visible to others without locking.
     */
    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * 启动 URL 导入任务
     * @param url 文件的 URL
     * @param mode 导入模式
     * @return taskId，URL 为空或无网络时返回空字符串
     */
    fun startUrlImport(url: String, mode: String = "book"): String {
        // An empty string is the only failure signal, so callers must check for "" rather than
        // catch an exception.
        if (url.isBlank()) {
            return ""
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ""
        }
        val ext = extractExtension(url)
        // 提交到云端执行
        val framework = CloudTaskFramework.getInstance(context)
        // Default processors are registered on every call, always before execute.
        framework.registerDefaultProcessors()
        val params = mutableMapOf<String, String>(
            "url" to url,
            "displayName" to url.take(20),
            "mode" to mode
        )
        // The key is left out entirely when no extension is found, rather than set to an empty
        // value.
        if (ext != null) params["fileExtension"] = ext
        val taskId = framework.execute("url", url, params, false)
        Logger.d(tag, "✅ URL任务已提交云端: $taskId")
        return taskId
    }

    override suspend fun executeTask(
        taskId: String,
        params: Array<out Any>
    ): Boolean {
        // 任务由 CloudTaskFramework 执行，此处直接返回成功
        return true
    }

    /**
     * 从 URL 提取文件扩展名（忽略查询参数和锚点）
     */
    private fun extractExtension(url: String): String? {
        val noQuery = url.substringBefore("?").substringBefore("#")
        val path = if ("://" in noQuery) {
            noQuery.substringAfter("://").substringAfter('/', missingDelimiterValue = "")
        } else {
            noQuery
        }
        return path.substringAfterLast('/')
            .substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .takeIf { it.isNotBlank() }
    }

    /**
     * 设置后台服务
     */
    fun setBackgroundService(service: UnifiedBackgroundService?) {
        this.backgroundService = service
    }
}
