package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiConnectionResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.PriorityBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskQueueManager private constructor() {

    companion object {
        private const val TAG = "TaskQueueManager"
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, the age limit passed to clearExpired.
         */
        internal const val TASK_EXPIRE_TIME_MS = 30 * 60 * 1000L // 30分钟 - payload存活时间基准
    }

    internal lateinit var taskQueue: PriorityBlockingQueue<QueuedTask>
    private lateinit var queueScope: CoroutineScope
    internal lateinit var context: Context
    private lateinit var progressManager: GlobalProgressManager
    private lateinit var preparedPayloadStore: PreparedPayloadStore

    // 热点连接锁，避免并发重复请求
    @Volatile
    private var isHotspotConnecting = false

    private lateinit var pausedTasksForWiFi: CopyOnWriteArraySet<String>
    private lateinit var pausedTasksForInternet: Set<String>
    private lateinit var pausedTasksForInternetMap: ConcurrentHashMap<String, Unit>
    private lateinit var pausedTasksData: ConcurrentHashMap<String, QueuedTask>
    // 延迟弹起的热点任务集合，待前台完成后再提示
    private lateinit var deferredHotspotTasksMap: ConcurrentHashMap<String, Unit>
    private lateinit var deferredHotspotTasks: Set<String>

    /**
     * 恢复等待互联网的任务
     */
    private suspend fun resumeInternetPausedTasks() {
        // Copy the ids before clearing the map, so the list still holds them after the clear.
        val pausedTasks = pausedTasksForInternet.toList()
        pausedTasksForInternetMap.clear()

        if (pausedTasks.isEmpty()) {
            return
        }

        Logger.d(TAG, "🔄 恢复等待互联网的任务: ${pausedTasks.size}")

        // Ids with no stored task in pausedTasksData are dropped without being re-queued. Each
        // stored task is removed as it is offered, so it is queued at most once.
        pausedTasks.mapNotNull { taskId ->
            pausedTasksData.remove(taskId)?.let { task ->
                taskId to task
            }
        }.forEach { (taskId, task) ->
            progressManager.clearWaitingForInternet(taskId)
            taskQueue.offer(task)
        }
    }

    /**
     * 冲洗延迟弹起的热点请求（在后台阶段重新检查是否需要弹出）
     */
    suspend fun flushDeferredHotspotRequests() {
        // 后台仍在处理时暂不冲洗
        if (isBackendProcessing()) {
            return
        }

        // Copy and clear in one step, so each deferred id gets at most one chance per flush. Ids
        // skipped below are not put back.
        val tasks = if (deferredHotspotTasks.isEmpty()) {
            emptyList()
        } else {
            deferredHotspotTasks.toList().also {
                deferredHotspotTasksMap.clear()
            }
        }
        if (tasks.isEmpty()) return

        // 对每个等待热点确认的任务，弹出请求对话框
        tasks.forEach { taskId ->
            if (!pausedTasksForWiFi.contains(taskId)) {
                // Ids that are no longer waiting for WiFi show no dialog.
                return@forEach
            }
            Logger.d(TAG, "✅ 后台阶段已完成，激活热点连接提示: $taskId")
            showHotspotRequestDialog(taskId)
        }
    }

    /**
     * 为等待WiFi的暂停任务连接设备热点
     */
    fun connectHotspotForPausedTasks(callback: (success: Boolean, message: String) -> Unit) {
        // 如果已经在连接，直接返回"正在连接"状态
        if (isHotspotConnecting) {
            // This early reply runs on the caller's thread. The other replies are sent on
            // Dispatchers.Main.
            callback(false, context.getString(R.string.task_queue_connecting_hotspot, "E-Paper"))
            return
        }

        queueScope.launch {
            // Drop expired payloads first so the fallback list below cannot pick them.
            preparedPayloadStore.clearExpired(TASK_EXPIRE_TIME_MS)
            // 没有等待WiFi的任务时，回退到已准备好且仍处于暂停状态的任务
            val queuedTaskIds = pausedTasksForWiFi.toList().ifEmpty {
                // Only prepared payloads whose task is still paused qualify, in the store's sorted
                // order.
                preparedPayloadStore.getAllSorted()
                    .map { it.taskId }
                    .filter { pausedTasksData.containsKey(it) }
            }
            if (queuedTaskIds.isEmpty()) {
                withContext(Dispatchers.Main) {
                    callback(false, context.getString(R.string.main_wifi_status_connect_failed))
                }
                return@launch
            }

            // Set only once there are tasks to connect for. The finally block clears it on every
            // later path, including the LAN early return.
            isHotspotConnecting = true

            try {
                // 更新UI状态
                queuedTaskIds.forEach { taskId ->
                    progressManager.updateWiFiStatus(
                        taskId,
                        context.getString(R.string.task_queue_connecting_hotspot, "E-Paper")
                    )
                }

                // 尝试连接WiFi
                val result = getWifiManager().connectToWiFiHotspotWithStabilityCheck()

                val connected = result is WiFiConnectionResult.Success

                // 处理LAN接管信号
                // 如果热点连接返回null网络，说明在AP连接过程中LAN已可用
                // 此时应停止热点请求流程，转向LAN模式
                if (result is WiFiConnectionResult.Success && result.network == null) {
                    Logger.d(TAG, "✅ AP连接过程中检测到LAN可用，已切换到LAN模式")
                    // 触发LAN连接
                    getWifiManager().tryLanConnection()
                    // 立即应用并发数
                    adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.LAN)
                    // 更新UI状态为LAN模式
                    queuedTaskIds.forEach { taskId ->
                        updateWifiConnectedStatus(taskId, DeviceEndpointProvider.ConnectionMode.LAN)
                        progressManager.updatePhaseProgress(taskId, GlobalProgressManager.TransferPhase.PUSH, 0, context.getString(R.string.task_queue_ready_to_push))
                    }
                    // 恢复等待WiFi的任务
                    resumeWiFiPausedTasks()

                    withContext(Dispatchers.Main) {
                        callback(true, context.getString(R.string.main_wifi_connect_success_ready))
                    }
                    return@launch
                }

                val statusMessage = if (connected) {
                    context.getString(R.string.main_wifi_connect_success_ready)
                } else {
                    // A failure that is not an Error falls back to the generic failure text as its
                    // reason.
                    val reason = (result as? WiFiConnectionResult.Error)?.message
                        ?: context.getString(R.string.main_wifi_status_connect_failed)
                    context.getString(R.string.main_wifi_connect_failed_with_reason, reason)
                }

                if (connected) {
                    // 同步并发参数为热点模式
                    adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.HOTSPOT)

                    // 热点连接成功：恢复队列
                    resumeWiFiPausedTasks()
                } else {
                    // 更新状态为失败
                    queuedTaskIds.forEach { taskId ->
                        progressManager.updateWiFiStatus(taskId, statusMessage)
                    }
                }

                withContext(Dispatchers.Main) {
                    callback(connected, statusMessage)
                }

            } catch (e: Exception) {
                Logger.e(TAG, "连接热点失败", e)
                val errorMsg = context.getString(R.string.main_wifi_connect_failed_with_reason, e.localizedMessage ?: context.getString(R.string.main_wifi_status_connect_failed))
                queuedTaskIds.forEach { taskId ->
                    progressManager.updateWiFiStatus(taskId, errorMsg)
                }

                withContext(Dispatchers.Main) {
                    callback(false, errorMsg)
                }
            } finally {
                isHotspotConnecting = false
            }
        }
    }

}
