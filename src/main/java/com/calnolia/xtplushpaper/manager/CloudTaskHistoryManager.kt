/*
 * Fetches this device's cloud task list from the backend and turns each raw API item into a
 * CloudTaskItem with a chosen download URL, file name and pushable flag. Pending tasks go to
 * CloudTaskHistoryPusher, which downloads each file and then pushes it from local storage. A
 * single process-wide instance holds one pusher and the TaskQueueManager. Callers fetch tasks
 * first, then either push one task with pushTask, or download a batch with downloadTasks and push
 * it with pushDownloadedTasks. Each push ends as Success, as WaitingForHotspot when the queue
 * reports the task paused for WiFi, or as Failed with a short reason code.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.CloudTaskHistoryPusher
import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.data.CloudTaskApiItem
import com.calnolia.xtplushpaper.data.CloudTaskCompleteRequest
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import java.net.URLDecoder

/**
 * 云端任务（转换后）管理器。
 *
 * 说明：
 * - 拉取云端任务列表
 * - 仅 pending 任务可下载并推送
 * - 下载与推送复用 CloudTaskHistoryPusher
 */
class CloudTaskHistoryManager private constructor(
    private val context: Context
) {
    companion object {
        private const val TAG = "CloudTaskHistoryManager"

        @Volatile
        private var INSTANCE: CloudTaskHistoryManager? = null

        /**
         * Double-checked locking on the volatile INSTANCE builds at most one manager. Only the
         * first caller's application context is kept; later calls get that same instance whatever
         * context they pass.
         */
        fun getInstance(context: Context): CloudTaskHistoryManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CloudTaskHistoryManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * resultUrl is the download URL chosen by toItem (result_url, else file_url), not always the
     * raw result_url. fileUrl keeps the raw file_url.
     */
    data class CloudTaskItem(
        val taskId: String,
        val type: String,
        val status: String,
        val resultUrl: String?,
        val fileName: String?,
        val fileUrl: String?,
        val pushable: Boolean
    )

    data class DownloadedTask(
        val item: CloudTaskItem,
        val localFilePath: String
    )

    /**
     * Failed carries a short reason code such as status_not_pending, missing_info, download_failed
     * or push_failed.
     */
    sealed class PushResult {
        object Success : PushResult()
        object WaitingForHotspot : PushResult()
        data class Failed(val reason: String? = null) : PushResult()
    }

    /**
     * One pusher is shared by every push call. pushTask and pushDownloadedTasks assign its
     * backgroundService just before pushing.
     */
    private val pusher = CloudTaskHistoryPusher(context)
    private val taskQueueManager = TaskQueueManager.getInstance(context)

    /**
     * An HTTP error, a body without success == true, or any exception all return an empty list.
     * Callers therefore cannot tell "no tasks" apart from a failure.
     */
    suspend fun fetchTasks(): List<CloudTaskItem> {
        return try {
            // 请求前先准备网络
            NetworkManager.prepareNetworkForApiRequest()
            val deviceId = DeviceConfig.getGlobalDeviceId(context)
            Logger.d(TAG, "$deviceId")
            val response = NetworkManager.getApiService().getCloudTasks(deviceId, null, "all")
            val body = response.body()
            Logger.d(TAG, "${response.code()}, success=${body?.success}, tasks数量=${body?.tasks?.size ?: 0}")
            if (!response.isSuccessful) {
                Logger.e(TAG, "${response.code()} msg=${response.message()}")
                // Reading errorBody as a string is only for logging. The method still returns an
                // empty list.
                val errorBody = response.errorBody()?.string()
                errorBody?.let { Logger.e(TAG, "$it") }
                emptyList()
            } else if (body?.success == true) {
                Logger.d(TAG, "📡 后端返回的原始任务数据:")
                body.tasks.forEach { task ->
                    Logger.d(TAG, "  - task_id=${task.task_id}, status=${task.status}, pushable=${task.pushable}, result_url=${task.result_url?.take(50)}..., file_name=${task.file_name}, file_url=${task.file_url?.take(50)}...")
                }
                val mapped = body.tasks.map { it.toItem() }
                Logger.d(TAG, "${mapped.size} 个任务（转换后）")
                mapped.forEach { task ->
                    Logger.d(TAG, "  - ${task.taskId}: ${task.type}, status=${task.status}, pushable=${task.pushable}, resultUrl=${task.resultUrl?.take(50)}..., fileName=${task.fileName}")
                }
                mapped
            } else {
                Logger.e(TAG, "${body?.message}")
                emptyList()
            }
        } catch (e: Exception) {
            Logger.e(TAG, "", e)
            emptyList()
        }
    }

    /**
     * The status and the non-blank URL and name are checked here on their own terms. The item's
     * pushable flag is not consulted, so a pending task with backend pushable=false can still be
     * pushed.
     */
    suspend fun pushTask(task: CloudTaskItem, backgroundService: UnifiedBackgroundService): PushResult {
        // 仅处理 pending 任务
        if (task.status != "pending") return PushResult.Failed("status_not_pending").also {
            Logger.w(TAG, "任务状态不是pending，无法推送: taskId=${task.taskId}, status=${task.status}")
        }
        val downloadUrl = task.resultUrl
        val fileName = task.fileName
        if (downloadUrl.isNullOrBlank() || fileName.isNullOrBlank()) {
            Logger.w(TAG, "任务缺少必要信息，无法推送: taskId=${task.taskId}, resultUrl=${task.resultUrl?.take(50)}..., fileName=${task.fileName}")
            return PushResult.Failed("missing_info")
        }

        // 1) 先下载到本地
        val localPath = pusher.downloadOnly(
            taskId = task.taskId,
            resultUrl = downloadUrl,
            fileName = fileName
        )
        // A download failure returns before backgroundService is assigned, so nothing reaches the
        // pusher.
        if (localPath.isNullOrBlank()) return PushResult.Failed("download_failed")

        // 2) 再用本地文件推送
        pusher.backgroundService = backgroundService
        val added = pusher.pushWithLocalFile(
            taskId = task.taskId,
            localFilePath = localPath,
            fileName = fileName,
            fileSource = UserSettingsManager.FileSource.CLOUD_TASK
        )
        // The queue is only asked about a WiFi pause after pushWithLocalFile returns false. For
        // example, false plus a paused task gives WaitingForHotspot, and false with no pause gives
        // Failed("push_failed").
        return if (added) PushResult.Success
        else if (taskQueueManager.isTaskPausedForWiFi(task.taskId)) PushResult.WaitingForHotspot
        else PushResult.Failed("push_failed")
    }

    /**
     * 仅下载，不推送。
     * @return 下载成功的任务列表（含本地文件路径）
     */
    suspend fun downloadTasks(tasks: List<CloudTaskItem>): List<DownloadedTask> {
        // Only a null resultUrl or fileName skips a task here. There is no status or blank check,
        // unlike pushTask. Failed downloads are dropped silently, so the result can be shorter
        // than the input and its positions need not match it.
        val result = ArrayList<DownloadedTask>()
        for (task in tasks) {
            val url = task.resultUrl ?: continue
            val name = task.fileName ?: continue
            val local = pusher.downloadOnly(
                taskId = task.taskId,
                resultUrl = url,
                fileName = name
            )
            if (local.isNullOrBlank()) continue
            result.add(DownloadedTask(item = task, localFilePath = local))
        }
        return result
    }

    /**
     * 推送已下载的文件（不再重复下载）。
     */
    suspend fun pushDownloadedTasks(downloaded: List<DownloadedTask>, backgroundService: UnifiedBackgroundService): List<PushResult> {
        // Returns exactly one PushResult per entry, in the same order as downloaded. A missing
        // fileName falls back to the taskId.
        pusher.backgroundService = backgroundService
        val results = ArrayList<PushResult>()
        for (d in downloaded) {
            val ok = pusher.pushWithLocalFile(
                taskId = d.item.taskId,
                localFilePath = d.localFilePath,
                fileName = d.item.fileName ?: d.item.taskId,
                fileSource = UserSettingsManager.FileSource.CLOUD_TASK
            )
            results.add(
                if (ok) PushResult.Success
                else if (taskQueueManager.isTaskPausedForWiFi(d.item.taskId)) PushResult.WaitingForHotspot
                else PushResult.Failed("push_failed")
            )
        }
        return results
    }

    /**
     * Returns true only when the HTTP call succeeds and the body reports success == true. Unlike
     * fetchTasks and deleteTask, it does not call prepareNetworkForApiRequest first.
     */
    suspend fun completeTask(taskId: String): Boolean {
        return try {
            Logger.d(TAG, "$taskId")
            val request = CloudTaskCompleteRequest(status = "completed")
            val response = NetworkManager.getApiService().completeTask(taskId, request)
            if (response.isSuccessful && response.body()?.success == true) {
                Logger.d(TAG, "✅ 任务完成成功: $taskId")
                true
            } else {
                Logger.e(TAG, "❌ 任务完成失败: $taskId, response: ${response.body()}")
                false
            }
        } catch (e: Exception) {
            Logger.e(TAG, "完成任务异常: $taskId", e)
            false
        }
    }

    /**
     * 删除云端任务
     * @return 是否删除成功
     */
    suspend fun deleteTask(taskId: String): Boolean {
        // Any exception, including a network failure, is logged and turned into false.
        return try {
            Logger.d(TAG, "$taskId")
            NetworkManager.prepareNetworkForApiRequest()
            val response = NetworkManager.getApiService().deleteTask(taskId)
            if (response.isSuccessful && response.body()?.success == true) {
                Logger.d(TAG, "✅ 任务删除成功: $taskId")
                true
            } else {
                Logger.e(TAG, "$taskId, response: ${response.body()}")
                false
            }
        } catch (e: Exception) {
            Logger.e(TAG, "$taskId", e)
            false
        }
    }

    private fun CloudTaskApiItem.toItem(): CloudTaskItem {
        val taskType = this.type ?: "unknown"
        // 优先使用 file_name，其次从 file_url 提取，最后从 save_path 提取（带目录结构）
        val extractedFileName = this.file_name
            ?: extractFileNameFromUrl(this.file_url)
            ?: extractFileNameFromSavePath(this.save_path)

        // 下载地址：优先使用非空白的 result_url，否则使用非空白的 file_url
        var downloadUrl: String? = if (this.result_url.isNullOrBlank()) null else this.result_url
        // A blank result_url was already turned into null above, so a blank value falls through to
        // file_url the same way a missing one does.
        if (downloadUrl == null) {
            downloadUrl = if (this.file_url.isNullOrBlank()) null else this.file_url
        }

        // 处理 pushable 逻辑：
        // - pending 任务：需要有效的 downloadUrl 和 fileName
        // - 其他状态（含 processing）：不能推送
        var calculatedPushable = false
        // Every status other than pending leaves calculatedPushable false. The processing branch
        // gives the same result as any other status.
        if (this.status == "pending") {
            // pending 任务：需要有效的 downloadUrl 和 fileName
            calculatedPushable = !downloadUrl.isNullOrBlank() && !extractedFileName.isNullOrBlank()
        } else if (this.status == "processing") {
            // processing 任务：不能推送
            calculatedPushable = false
        }

        // 后端 pushable 缺省视为 true，需与前端计算结果同时满足才可推送
        val finalPushable = (this.pushable ?: true) && calculatedPushable

        // 调试日志：记录字段解析
        Logger.d(TAG, "${this.task_id}, status=${this.status}")
        // A backend pushable of false always wins, whatever the local calculation says. A null
        // value defers to the calculation.
        Logger.d(TAG, "${this.pushable}, result_url=${this.result_url?.take(50)}..., file_name=${this.file_name}, file_url=${this.file_url?.take(50)}...")
        Logger.d(TAG, "  前端计算: extractedFileName=$extractedFileName, downloadUrl=${downloadUrl?.take(50)}..., calculatedPushable=$calculatedPushable")
        Logger.d(TAG, "  最终结果: finalPushable=$finalPushable")

        return CloudTaskItem(
            taskId = this.task_id,
            type = taskType,
            status = this.status,
            resultUrl = downloadUrl,
            fileName = extractedFileName,
            fileUrl = this.file_url,
            pushable = finalPushable
        )
    }

    private fun extractFileNameFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            // 去掉查询参数和片段后取最后一段路径
            URLDecoder.decode(url.split('?').first().split('#').first().substringAfterLast('/'), "UTF-8")
        } catch (e: Exception) {
            // URLDecoder throws on a malformed percent escape. That case, like any other
            // exception, returns null.
            Logger.w(TAG, "提取文件名失败: $url, error: ${e.message}")
            null
        }
    }

    /**
     * 从 save_path 提取文件名（含目录结构）
     * 例如: "/Pushed Files/GOODS/title_image.jpg" -> "GOODS/title_image.jpg"
     */
    private fun extractFileNameFromSavePath(savePath: String?): String? {
        // Keeps at most the last two path segments. For example, "/Pushed Files/a/b/c.jpg" becomes
        // "b/c.jpg", "/GOODS/x.jpg" becomes "GOODS/x.jpg", and "x.jpg" stays "x.jpg". A trailing
        // slash, as in "GOODS/", gives "GOODS/".
        if (savePath.isNullOrBlank()) return null
        return try {
            // 移除开头的 "/Pushed Files/" 如果存在
            val cleanPath = savePath.removePrefix("/Pushed Files/").removePrefix("/")
            // 如果路径包含目录，只取最后两级（目录/文件名）
            if (cleanPath.contains('/')) {
                val parts = cleanPath.split('/')
                if (parts.size >= 2) {
                    // 返回 "目录/文件名"
                    "${parts[parts.size - 2]}/${parts.last()}"
                } else {
                    parts.last()
                }
            } else {
                cleanPath
            }
        } catch (e: Exception) {
            Logger.w(TAG, "从 save_path 提取文件名失败: $savePath, error: ${e.message}")
            null
        }
    }
}
