/*
 * Takes a cloud task's result file to a device in two phases. downloadOnly fetches the file and
 * reports 0–50% progress. pushWithLocalFile then hands the local path to the background service,
 * reports 50–90%, and finishes the task. Both phases post the outcome to the cloud through
 * markTaskComplete and close the task in GlobalProgressManager. backgroundService must be assigned
 * before pushWithLocalFile runs, and NetworkManager.prepareNetworkForApiRequest is called before
 * any status is posted after a push attempt.
 */
package com.calnolia.xtplushpaper

import android.content.Context
import com.calnolia.xtplushpaper.data.CloudTaskCompleteRequest
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

class CloudTaskHistoryPusher(private val context: Context) {

    companion object {
        private const val TAG = "CloudTaskHistoryPusher"
    }

    private val fileDownloader = FileDownloader(context)
    private val progressManager = GlobalProgressManager.getInstance(context)
    private val taskQueueManager = TaskQueueManager.getInstance(context)
    
    /**
     * Assigned from outside this class. pushWithLocalFile reads it once into a local, so the null
     * check and the push use the same instance.
     */
    @Volatile
    var backgroundService: UnifiedBackgroundService? = null

    /**
     * Returns the downloaded file's path, or null. On null, the task has already been marked
     * failed in the cloud and completed as failed in the progress manager.
     */
    suspend fun downloadOnly(
        taskId: String,
        resultUrl: String,
        fileName: String,
        fileSource: UserSettingsManager.FileSource = UserSettingsManager.FileSource.CLOUD_TASK
    ): String? = withContext(Dispatchers.IO) {
        try {
            progressManager.updateProgress(taskId, 0, "")
            Logger.d(TAG, "步骤1: 在互联网网络下载文件...")

            // Download fills the first half of the overall progress
            val downloadResult = fileDownloader.downloadFile(resultUrl, fileName) { progress ->
                progressManager.updateProgress(taskId, progress / 2, "")
            }

            when (downloadResult) {
                is DownloadResult.Success -> {
                    Logger.d(TAG, "✅ 文件下载成功: ${downloadResult.filePath}")
                    // Leaves progress at 50 with the hotspot message, the same state
                    // pushWithLocalFile sets first, so the handoff between phases shows no jump.
                    progressManager.updateProgress(taskId, 50, context.getString(R.string.task_queue_connect_epaper_hotspot))
                    return@withContext downloadResult.filePath
                }
                is DownloadResult.Error -> {
                    Logger.e(TAG, "❌ 历史任务下载失败: ${downloadResult.message}")
                    markTaskComplete(taskId, "failed")
                    progressManager.completeTask(taskId, false, "")
                    return@withContext null
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "历史任务下载异常", e)
            // Only the exception branch restores the internet route before posting the failed
            // status. The Error branch posts it directly.
            NetworkManager.prepareNetworkForApiRequest()
            markTaskComplete(taskId, "failed")
            progressManager.completeTask(taskId, false, "")
            return@withContext null
        }
    }

    suspend fun pushWithLocalFile(
        taskId: String,
        localFilePath: String,
        fileName: String,
        fileSource: UserSettingsManager.FileSource = UserSettingsManager.FileSource.CLOUD_TASK
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            progressManager.updateProgress(taskId, 50, context.getString(R.string.task_queue_connect_epaper_hotspot))
            Logger.d(TAG, "步骤2: 切换到 AP 热点，推送文件到设备...")

            val service = backgroundService
            if (service == null) {
                Logger.e(TAG, "❌ backgroundService未初始化，无法推送")
                markTaskComplete(taskId, "failed")
                progressManager.completeTask(taskId, false, "")
                return@withContext false
            }
            
            // Push maps onto the 50–90% range of the overall progress
            val success = service.pushFileToDevice(localFilePath, fileName, fileSource, taskId) { pushProgress ->
                progressManager.updateProgress(taskId, (pushProgress * 0.4).toInt() + 50, "")
            }

            // Progress is pinned at 90 whatever the outcome. For example, pushProgress 100 maps to
            // (100 * 0.4).toInt() + 50 = 90, and 50 maps to 70.
            progressManager.updateProgress(taskId, 90, "")
            if (success) {
                Logger.d(TAG, "✅ 推送成功，标记为 completed")
            } else if (taskQueueManager.isTaskPausedForWiFi(taskId)) {
                Logger.w(TAG, "⏸️ 推送暂停，等待用户连接热点：${taskId}")
                return@withContext false
            } else {
                Logger.e(TAG, "❌ 推送失败，标记为 failed")
            }

            Logger.d(TAG, "步骤4: 切换回互联网网络，提交云端接口...")

            val networkSwitched = NetworkManager.prepareNetworkForApiRequest()
            // A failed switch is only logged. The status post still runs and may then fail inside
            // markTaskComplete, which returns false instead of throwing.
            if (!networkSwitched) {
                Logger.w(TAG, "⚠️ 无法切换到互联网网络，但继续尝试标记任务状态: $taskId")
            }

            if (success) {
                val markResult = markTaskComplete(taskId, "completed")
                if (!markResult) {
                    Logger.w(TAG, "标记任务完成失败: $taskId")
                }
                progressManager.completeTask(taskId, true, context.getString(R.string.task_queue_completed))
            } else {
                // The pause check is repeated after the network switch. A task that is paused at
                // this point also skips the failed status and progress completion.
                if (taskQueueManager.isTaskPausedForWiFi(taskId)) {
                    Logger.w(TAG, "⏸️ 推送暂停，等待用户连接热点，不提交失败状态: ${taskId}")
                    return@withContext false
                }
                
                val failResult = markTaskComplete(taskId, "failed")
                if (!failResult) {
                    Logger.w(TAG, "标记任务失败状态失败: $taskId")
                }
                progressManager.completeTask(taskId, false, "")
            }

            return@withContext success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e(TAG, "历史任务推送异常", e)
            Logger.d(TAG, "异常发生，切换回互联网网络以调用云端接口...")
            NetworkManager.prepareNetworkForApiRequest()
            markTaskComplete(taskId, "failed")
            progressManager.completeTask(taskId, false, "")
            return@withContext false
        }
    }

    /**
     * Posts the status string for taskId. It returns true only when the HTTP call succeeds and the
     * body's success flag is true. A non-success response and a caught exception both give false,
     * which callers only log.
     */
    private suspend fun markTaskComplete(taskId: String, status: String): Boolean {
        return try {
            val request = CloudTaskCompleteRequest(status)
            val response = NetworkManager.apiService.completeTask(taskId, request)
            if (response.isSuccessful && response.body()?.success == true) {
                Logger.d(TAG, "✅ 任务标记为 $status: $taskId")
                true
            } else {
                val code = response.code()
                // Prefers the server's own message from the body and falls back to the HTTP status
                // message when the body or its message is null.
                val errorMsg = response.body()?.message ?: response.message()
                Logger.e(TAG, "❌ 标记任务失败: http=$code, msg=$errorMsg, taskId=$taskId")
                false
            }
        } catch (e: Exception) {
            Logger.e(TAG, "标记任务异常: $taskId", e)
            false
        }
    }
}
