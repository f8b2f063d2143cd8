/*
 * Starts XTG/XTH-family imports from either a locally picked Uri or a remote URL, and submits both
 * to CloudTaskFramework under the "xtgxth" processor key. Both entry points accept only the same
 * six lowercase extensions and need the network, and any rejection returns an empty string instead
 * of a task id. The local path reads the extension from the resolved file name, while the remote
 * path trusts the ext argument. executeTask only returns true, and the background service is only
 * stored.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import android.net.Uri
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.FileNameUtils
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * XTG/XTH 导入处理器
 *
 * 将 XTG/XTH/XTC 系列文件的导入任务交给 CloudTaskFramework 执行。
 */
class XtgXthImportHandler(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.FILE_IMPORT) {

    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * 启动 XTG/XTH 导入任务
     * @param fileUri 文件的 URI（本地选择的文件）
     * @return taskId，文件名无法获取、扩展名不支持或无网络时返回空字符串
     */
    fun startXtgXthImport(fileUri: Uri): String {
        // If no file name can be resolved from the Uri, the method stops here with "".
        val fileName = FileNameUtils.getFileNameFromUriWithXtFallback(context, fileUri)
            ?: return ""
        // "Notes.XTC" gives "xtc". A name with no dot gives "", which the list check below
        // rejects.
        val fileExt = fileName.substringAfterLast('.', "").lowercase()
        // The check is case-insensitive only because the extension was lowercased above.
        if (fileExt !in listOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz")) {
            return ""
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ""
        }
        val framework = CloudTaskFramework.getInstance(context)
        framework.registerDefaultProcessors()
        // The Uri object itself is the task source, and sourceType "local" marks it as a picked
        // file.
        val taskId = framework.execute("xtgxth", fileUri, mapOf(
            "fileName" to fileName,
            "fileExtension" to fileExt,
            "displayName" to fileName,
            "sourceType" to "local"
        ), false)
        return taskId
    }

    /**
     * 从远程 URL 启动 XTG/XTH/XTC 导入任务
     * @param url 文件的远程 URL
     * @param fileName 文件名
     * @param ext 文件扩展名（如 "xtg", "xth", "xtc"）
     * @return taskId，URL 为空、扩展名不支持或无网络时返回空字符串
     */
    fun startXtgXthImportFromUrl(url: String, fileName: String, ext: String): String {
        if (url.isBlank()) {
            return ""
        }
        // The extension comes from the caller, not from fileName, so the two can disagree. For
        // example, ext "XTH" with fileName "a.xtg" is accepted and submitted as "xth".
        val fileExt = ext.lowercase()
        if (fileExt !in listOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz")) {
            return ""
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ""
        }
        val framework = CloudTaskFramework.getInstance(context)
        framework.registerDefaultProcessors()
        // The URL is both the task source and the sourceUrl parameter, and sourceType is "remote".
        val taskId = framework.execute("xtgxth", url, mapOf(
            "fileName" to fileName,
            "fileExtension" to ext.lowercase(),
            "displayName" to fileName,
            "sourceType" to "remote",
            "sourceUrl" to url
        ), false)
        return taskId
    }

    /**
     * Returns true unconditionally. Both start methods hand the actual work to CloudTaskFramework.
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
