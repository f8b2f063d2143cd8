package com.calnolia.xtplushpaper.manager

import android.annotation.SuppressLint
import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import java.net.SocketException
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.delay

/**
 * Process-wide singleton; every caller shares one pause set and one progress manager.
 */
class TaskQueueManager private constructor(internal val context: Context) {
    
    // 伴生对象：提供单例访问
    companion object {
        /**
         * Only the application context is stored, so holding it in a static field keeps no
         * Activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: TaskQueueManager? = null

        fun getInstance(context: Context): TaskQueueManager {
            // Double-checked locking: @Volatile makes the published instance visible to other
            // threads, and the second null check inside the lock stops two racing callers from
            // each building one.
            return instance ?: synchronized(this) {
                instance ?: TaskQueueManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * 任务暂停异常 - 用于暂停任务（等待互联网、热点或WiFi连接）
     */
    private class TaskPausedException(message: String) : Exception(message)
    
    private val progressManager = GlobalProgressManager.getInstance()
    
    // 暂停的任务集合（因WiFi连接失败而暂停）
    private val pausedTasksForWiFi = CopyOnWriteArraySet<String>()
    
    /**
     * 执行任务（带重试机制和WiFi断开处理）
     * 
     * 流程：
     * 1. 检查任务类型，判断是否需要互联网
     * 2. 如果是离线操作（本地文件），直接进入推送阶段
     * 3. 如果是网络操作，检查互联网，执行业务阶段后再检查设备连接
     * 4. 如果执行中WiFi断开，更新任务状态后重试
     */
    private suspend fun executeTaskWithRetry(task: QueuedTask): Boolean {
        Logger.d("TaskQueueManager", "========== 任务执行前检查 ==========")
        Logger.d("TaskQueueManager", "任务ID: ${task.taskId}")
        Logger.d("TaskQueueManager", "任务类型: ${task.taskType}")
        
        // 埋点：任务执行前检查
        UserActionTracker.trackStep(
            "Task_Check_Before_Execute",
            mapOf(
                "taskId" to task.taskId,
                "taskType" to task.taskType.name
            )
        )
        
        // 检查是否连接到AP热点
        val currentSsid = getWifiManager().isConnectedToPushNetwork()
        
        // 通过backendOperation/requiresBackendPhase检查是否需要后台阶段
        val hasBackendPhase = task.backendOperation != null || task.requiresBackendPhase
        
        // 检查是否是热点直推功能（离线任务）
        val fileExtension = (task.metadata["fileExtension"] as? String)?.lowercase()
        /**
         * Both values are lowercased, so "EPUB" and "Comic" match the same as "epub" and "comic".
         */
        val mode = (task.metadata["mode"] as? String)?.lowercase()
        val isComicMode = mode == "comic"
        /**
         * A missing or unlisted extension counts as not offline, which routes the task through the
         * internet checks.
         */
        val isHotspotOfflineType =
            fileExtension?.let {
                setOf("txt", "epub", "bin", "xtg", "xth", "xtc", "xtch", "xtcg").contains(it)
            } ?: false
        
        // 热点直推：当连接到推送热点，且是离线本地文件，且不是漫画模式时，跳过互联网检查，直接进入E-Paper连接
        val needsBackend = if (currentSsid && 
            task.taskType == GlobalProgressManager.TaskType.FILE_IMPORT && 
            fileExtension != null && 
            isHotspotOfflineType &&
            !isComicMode) {
            Logger.d("TaskQueueManager", "✅ 热点直推：离线文件，跳过互联网检查: ${task.taskId}, ext=$fileExtension")
            false
        } else {
            // 普通逻辑：backendOperation存在或需要后台阶段 = 需要互联网
            hasBackendPhase || requiresInternetNetwork(task.taskType, task.metadata)
        }
        
        /**
         * The four branches below split on AP connection and backendCompleted; only the
         * AP-connected, backend-pending case needs a second internet check.
         */
        if (!needsBackend) {
            // 离线文件：不需要互联网，直接执行推送
            Logger.d("TaskQueueManager", "✅ 离线任务，跳过互联网检查，直接执行: ${task.taskId}")
        } else {
            // 网络文件（图片/漫画/云端任务）：需要互联网或AP中转完成
            if (currentSsid && task.backendCompleted) {
                // 已连接AP且后台已完成，直接执行推送阶段
                Logger.d("TaskQueueManager", "✅ 已连接AP且后台已完成，直接推送: ${task.taskId}")
            } else if (!currentSsid && !task.backendCompleted) {
                // 未连接AP且后台未完成，检查互联网
                val hasInternet = NetworkManager.isInternetAvailable()
                // The task is registered as paused before the throw, so the exception means "wait"
                // rather than "fail" to whoever runs this.
                if (!hasInternet) {
                    Logger.w("TaskQueueManager", "⚠️ 无可用互联网，任务暂停等待: ${task.taskId}")
                    pauseTaskAndWaitForInternet(task.taskId)
                    throw TaskPausedException(context.getString(R.string.task_queue_waiting_internet))
                }
                
                // 确保互联网可用（根据连接类型采用不同策略）
                val internetAvailable = ensureInternetAvailability(task.taskId)
                // Unlike the check above, a false result here ends the task as failed instead of
                // pausing it.
                if (!internetAvailable) {
                    return false
                }
                
                // The waiting-for-internet flag is cleared only once internet has been confirmed.
                progressManager.clearWaitingForInternet(task.taskId)
                Logger.d("TaskQueueManager", "✅ 互联网可用，开始后台处理: ${task.taskId}")
            } else if (!currentSsid || task.backendCompleted) {
                // 未连接AP但后台已完成，当前阶段无需互联网
                Logger.d("TaskQueueManager", "✅ 当前阶段无需互联网，继续执行: ${task.taskId}")
            } else {
                // 已连接AP但后台未完成：需要互联网
                if (!NetworkManager.isInternetAvailable()) {
                    Logger.w("TaskQueueManager", "⚠️ 已连接AP但无互联网，任务暂停等待互联网: ${task.taskId}")
                    // Progress drops to 5 so the paused task still shows as started.
                    progressManager.updateProgress(
                        task.taskId,
                        5,
                        context.getString(R.string.task_queue_waiting_internet_ap_connected)
                    )
                    pauseTaskAndWaitForInternet(task.taskId)
                    throw TaskPausedException(context.getString(R.string.task_queue_waiting_internet_ap_connected))
                } else {
                    Logger.d("TaskQueueManager", "✅ 已连接AP且互联网可用，继续执行后台处理: ${task.taskId}")
                }
            }
        }

        // 云端任务（CloudTask）的特殊处理：后台完成即表示提交到云端，不需要推送到设备
        // 使用统一的 isCloudTask 判断逻辑：检查 metadata 或 taskId
        val isCloudTask = (task.metadata["isCloudTask"] == true) ||
                        task.taskId.startsWith("cloud_task_")
        
        // 检查后台阶段是否已完成（互联网任务的下载阶段）
        if (!task.backendCompleted) {
            // The backend phase runs before any device connection, so the download can finish
            // while the phone is still on the normal network.
            Logger.d("TaskQueueManager", "🔧 优先执行业务阶段，准备完成后再处理连接")
            UserActionTracker.trackStep("Task_Backend_Start", mapOf(
                "taskId" to task.taskId,
                "taskType" to task.taskType.name
            ))

            val backendResult = executeBackendPhase(task)
                if (!backendResult) {
                    Logger.e(
                        "TaskQueueManager",
                        "❌ 业务阶段执行失败: ${task.taskId}"
                    )
                UserActionTracker.trackAction("Task_Backend_Failed", mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name
                ))
                val failureMessage = context.getString(R.string.task_queue_backend_phase_failed)
                showToastOnMainThread("$failureMessage: ${task.title}")
                return false
            }

            UserActionTracker.trackAction("Task_Backend_Success", mapOf(
                "taskId" to task.taskId,
                "taskType" to task.taskType.name
            ))
            // Set before any later pause throws, so a resumed run of the same task skips the
            // backend and goes straight to the push checks.
            task.backendCompleted = true
            
            // 云端任务：后台完成即表示提交成功，直接返回成功，不执行推送到设备
            if (isCloudTask) {
                Logger.d("TaskQueueManager", "✅ 云端任务已提交，直接完成，不执行推送: ${task.taskId}")
                // Cloud tasks end here with success; they never reach device connection or the
                // retry loop.
                progressManager.markSubmittedToCloud(task.taskId, context.getString(R.string.task_queue_cloud_submitted))
                return true
            }

            // 业务阶段完成后立刻更新为“待推送”状态
            progressManager.updateProgress(
                task.taskId,
                70,
                context.getString(R.string.task_queue_ready_to_push)
            )
        } else {
            Logger.d("TaskQueueManager", "ℹ️ 业务阶段已在之前完成，检查设备连接: ${task.taskId}")
            // 云端任务：后台已完成，直接完成，不执行推送到设备
            if (isCloudTask) {
                Logger.d("TaskQueueManager", "✅ 云端任务后端已完成，直接完成，不执行推送: ${task.taskId}")
                progressManager.markSubmittedToCloud(task.taskId, context.getString(R.string.task_queue_cloud_submitted))
                return true
            }
        }

        // 非云端任务：推送阶段必须确认设备连接和可用性
        // 如果不连接就弹出提示，如果已连接就直接传输
        val deviceConnected = isDeviceConnectionReady()
        if (!deviceConnected) {
            Logger.d("TaskQueueManager", "⚠️ 设备尚未连接，提示用户选择连接方式: ${task.taskId}")
            // Marked ready for push before pausing, so the task shows as awaiting a connection
            // rather than as failed.
            progressManager.markReadyForPush(task.taskId, context.getString(R.string.task_queue_ready_to_push))

            // 暂停任务，等待用户连接热点
            pauseTaskAndRequestHotspot(task.taskId)
            throw TaskPausedException(
                context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
            )
        }

        /**
         * Cleared only once the device is ready, after the pause branch above could still have
         * thrown.
         */
        progressManager.clearReadyForPush(task.taskId)

        // 重置传输状态
        progressManager.clearTransferStats(task.taskId)
        
        // 2. 确保E-Paper连接（LAN优先）
        Logger.d("TaskQueueManager", "步骤: 确保E-Paper连接（LAN优先）")
        UserActionTracker.trackStep("Task_Connect_EPaper_Start", mapOf(
            "taskId" to task.taskId,
            "taskType" to task.taskType.name
        ))
        /**
         * A false result is either a real failure or a pause; the two are told apart only by
         * membership in pausedTasksForWiFi.
         */
        val connected = ensureEPaperConnection(task.taskId)
        if (!connected) {
            // 如果任务已被暂停（等待WiFi连接），这是预期行为，暂停任务而不是失败
            val isPaused = pausedTasksForWiFi.contains(task.taskId)
            if (!isPaused) {
                // 任务没有被暂停：直接失败
                Logger.e("TaskQueueManager", "❌ E-Paper WiFi连接失败，任务无法执行: ${task.taskId}")
                UserActionTracker.trackAction("Task_WiFi_Connect_Failed_Terminated", mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name
                ))
                return false
            } else {
                Logger.w("TaskQueueManager", "⏸️ 任务已暂停等待WiFi连接: ${task.taskId}")
                UserActionTracker.trackAction("Task_WiFi_Connect_Failed_Paused", mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name
                ))
                throw TaskPausedException(context.getString(R.string.task_queue_paused_waiting_wifi))
            }
        }
        
        // 埋点：WiFi连接成功
        UserActionTracker.trackAction("Task_WiFi_Connect_Success", mapOf(
            "taskId" to task.taskId,
            "taskType" to task.taskType.name,
            "connectionMode" to DeviceEndpointProvider.getConnectionMode().name
        ))
        
        // 3. 记录本次传输的连接模式
        val connectionMode = DeviceEndpointProvider.getConnectionMode()
        /**
         * The mode is read once here and passed to cleanup, so a mode change during retries does
         * not alter which cleanup runs.
         */
        Logger.d("TaskQueueManager", "✅ E-Paper连接已就绪，模式: $connectionMode")
        
        // 重试逻辑
        var lastError: String? = null
        /**
         * The range is inclusive, so maxRetries = 2 gives 3 attempts with 2 delays between them.
         */
        for (attempt in 0..task.maxRetries) {
            // Cancellation is rethrown ahead of the general catch; kotlinx's CancellationException
            // is the same java.util.concurrent class, so coroutine cancellation is never swallowed
            // as a retry.
            try {
                Logger.d("TaskQueueManager", "任务执行尝试 ${attempt + 1}/${task.maxRetries + 1}: ${task.taskId}")
                if (attempt > 0) {
                    UserActionTracker.trackAction("Task_Operation_Retry", mapOf(
                        "taskId" to task.taskId,
                        "taskType" to task.taskType.name,
                        "attempt" to (attempt + 1),
                        "maxRetries" to task.maxRetries
                    ))
                } else {
                    UserActionTracker.trackStep("Task_Operation_Start", mapOf(
                        "taskId" to task.taskId,
                        "taskType" to task.taskType.name,
                        "attempt" to (attempt + 1)
                    ))
                }
                // A false return and a thrown exception both lead to another attempt; neither ends
                // the loop early.
                val success = task.operation(task.taskId)
                if (success) {
                    Logger.d("TaskQueueManager", "任务执行成功: ${task.taskId}")
                    UserActionTracker.trackAction("Task_Operation_Success", mapOf(
                        "taskId" to task.taskId,
                        "taskType" to task.taskType.name,
                        "attempt" to (attempt + 1)
                    ))
                    
                    // 统一处理传输完成后的清理工作
                    handlePostTransferCleanup(task, connectionMode)
                    
                    // Cleanup runs only after a successful attempt; failed runs leave the
                    // connection state as it is.
                    return true
                } else {
                    lastError = context.getString(R.string.task_queue_error_task_failed)
                    Logger.w("TaskQueueManager", "任务执行失败: ${task.taskId}, 尝试 ${attempt + 1}/${task.maxRetries + 1}")
                    UserActionTracker.trackAction("Task_Operation_Failed", mapOf(
                        "taskId" to task.taskId,
                        "taskType" to task.taskType.name,
                        "attempt" to (attempt + 1),
                        "error" to lastError
                    ))
                }
            } catch (e: CancellationException) {
                // 协程取消异常必须重新抛出
                throw e
            } catch (e: Exception) {
                // 检测是否是ENONET错误（WiFi断开）
                val isWifiDisconnect = e.message?.contains("ENONET") == true ||
                        e.message?.contains("Machine is not on the network") == true ||
                        e is SocketException
                
                // Exceptions without a message still leave a non-null lastError for the final log.
                lastError = e.message ?: "未知错误"
                Logger.e("TaskQueueManager", "任务执行异常: ${task.taskId}, 尝试 ${attempt + 1}/${task.maxRetries + 1}", e)
                UserActionTracker.trackAction("Task_Operation_Exception", mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name,
                    "attempt" to (attempt + 1),
                    "error" to lastError,
                    "errorType" to e.javaClass.simpleName
                ))
                
                // Any SocketException counts as a WiFi drop; only the shown status changes, and
                // the loop still retries with the same connection.
                if (isWifiDisconnect) {
                    // WiFi断开，更新状态后继续重试
                    Logger.w("TaskQueueManager", "⚠️ 检测到WiFi断开（ENONET），更新任务状态")
                    progressManager.updateWiFiStatus(
                        task.taskId,
                        context.getString(R.string.task_queue_wifi_disconnected, "E-Paper")
                    )
                    progressManager.updateProgress(
                        task.taskId,
                        0,
                        context.getString(R.string.task_queue_wifi_disconnected_waiting)
                    )
                }
            }
            
            // 如果不是最后一次尝试，等待后重试
            if (attempt < task.maxRetries) {
                Logger.d("TaskQueueManager", "等待 ${task.retryDelayMs}ms 后重试...（静默）")
                // No delay follows the last attempt, so failure is reported right away.
                delay(task.retryDelayMs)
            }
        }
        
        // 所有重试都失败
        Logger.e("TaskQueueManager", "任务执行失败，已重试${task.maxRetries}次: ${task.taskId}, 最后错误: $lastError")
        /**
         * Reached only after all maxRetries + 1 attempts failed; pauses never get here because
         * they throw earlier.
         */
        return false
    }
}
