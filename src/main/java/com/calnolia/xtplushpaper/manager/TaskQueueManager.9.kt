package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskQueueManager(
    private val context: Context
) {
    companion object {
        private const val TAG = "TaskQueueManager"
    }

    private val progressManager = GlobalProgressManager(context)
    private val preparedPayloadStore = PreparedPayloadStore.getInstance(context)

    @Volatile
    private var wifiFailureListener: WiFiConnectionFailureListener? = null

    @Volatile
    private var isWaitingForWiFiConnection = false

    @Volatile
    private var internetMonitorJob: Job? = null
    /**
     * This map backs the set view below, so putIfAbsent gives an atomic "add only if absent" for
     * the internet wait list.
     */
    private val pausedTasksForInternetMap = ConcurrentHashMap<String, Unit>()
    private val pausedTasksForInternet: Set<String> = Collections.newSetFromMap(pausedTasksForInternetMap)
    private val pausedTasksForWiFi = CopyOnWriteArraySet<String>()
    /**
     * This map backs the set view below. Writes go through the map, and the set is used for size
     * checks.
     */
    private val deferredHotspotTasksMap = ConcurrentHashMap<String, Unit>()
    private val deferredHotspotTasks: MutableSet<String> =
        Collections.newSetFromMap(deferredHotspotTasksMap)
    
    /**
     * Lower priority values are taken first. Tasks with equal priority leave in createdAt order,
     * so ties are first-in, first-out.
     */
    private val taskQueue = PriorityBlockingQueue<QueuedTask>(
        16,
        compareBy<QueuedTask> { it.priority }.thenBy { it.createdAt }
    )
    private val activeBackendTasks = AtomicInteger(0)
    /**
     * SupervisorJob keeps one failed child, such as the internet monitor, from cancelling the
     * other coroutines in this scope.
     */
    private val queueScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun checkPendingPushTasks(excludeTaskId: String? = null): Pair<Int, PendingTaskCounts> {
        // All state counts are taken from this one snapshot of the flow value.
        val activeTasksMap = progressManager.activeTasksFlow.value
        
        Logger.d(TAG, "========== checkPendingPushTasks 调试 ==========")
        Logger.d(TAG, "排除任务ID: $excludeTaskId")
        Logger.d(TAG, "所有活跃任务 (${activeTasksMap.size}个):")
        activeTasksMap.values.forEach { task ->
            Logger.d(TAG, "  - ${task.taskId}: state=${task.state}, isReadyForPush=${task.isReadyForPush}")
        }
        
        val pushingTasks = activeTasksMap.values.count {
            it.taskId != excludeTaskId && it.state == GlobalProgressManager.TaskState.PUSHING
        }
        Logger.d(TAG, "正在推送的任务 (PUSHING): $pushingTasks 个")

        val readyToPushTasks = activeTasksMap.values.count {
            it.taskId != excludeTaskId && it.state == GlobalProgressManager.TaskState.READY_TO_PUSH
        }
        Logger.d(TAG, "准备推送的任务 (state=READY_TO_PUSH): $readyToPushTasks 个")
        
        // A task without a backend phase always counts as pending. A backend task counts only once
        // its prepared payload is in the store.
        val queuedPushTasks = taskQueue.count { task ->
            if (task.taskId == excludeTaskId) {
                Logger.d(TAG, "  - ${task.taskId}: 排除（当前任务）")
                return@count false
            }
            if (!task.requiresBackendPhase) {
                Logger.d(TAG, "  - ${task.taskId}: 计入（非后台任务）")
                return@count true
            }
            val hasPayload = preparedPayloadStore.peek(task.taskId) != null
            Logger.d(TAG, "  - ${task.taskId}: ${if (hasPayload) "计入" else "跳过"}（后台任务，hasPayload=$hasPayload）")
            hasPayload
        }
        Logger.d(TAG, "队列等待推送的任务: $queuedPushTasks 个")
        
        val pausedTasks = if (excludeTaskId != null) {
            pausedTasksForWiFi.count { it != excludeTaskId }
        } else {
            pausedTasksForWiFi.size
        }
        Logger.d(TAG, "暂停等待WiFi的任务: $pausedTasks 个")
        Logger.d(TAG, "================================================")

        val counts = PendingTaskCounts(
            pushingTasks = pushingTasks,
            readyToPushTasks = readyToPushTasks,
            queuedPushTasks = queuedPushTasks,
            pausedTasks = pausedTasks
        )

        // Example: 1 pushing, 0 ready, 2 queued and 1 paused gives a total of 4.
        return (pushingTasks + readyToPushTasks + queuedPushTasks + pausedTasks) to counts
    }
    
    private suspend fun handlePostTransferCleanup(
        task: QueuedTask,
        connectionMode: DeviceEndpointProvider.ConnectionMode
    ) {
        // Only the hotspot connection needs handling after a transfer. Other modes return at once.
        if (connectionMode != DeviceEndpointProvider.ConnectionMode.HOTSPOT) {
            return
        }
        
        if (!task.disconnectAfterHotspot) {
            Logger.d(TAG, "✅ 任务完成: ${task.taskId}，保持AP连接以继续任务")
            return
        }
        
        val (totalPendingTasks, taskCounts) = checkPendingPushTasks(excludeTaskId = task.taskId)
        
        val pendingInfo = """
            ========== 待推送任务检查（排除当前任务: ${task.taskId}）==========
            正在推送: ${taskCounts.pushingTasks}
            准备推送: ${taskCounts.readyToPushTasks}
            队列等待: ${taskCounts.queuedPushTasks}
            暂停等待: ${taskCounts.pausedTasks}
            总计: $totalPendingTasks
            ===================================
        """.trimIndent()
        Logger.d(TAG, pendingInfo)
        
        // In both branches the connection is kept. The total only changes which message is logged.
        if (totalPendingTasks > 0) {
            Logger.d(TAG, "✅ 任务完成: ${task.taskId}，但还有 $totalPendingTasks 个待推送任务，保持AP连接")
        } else {
            Logger.d(TAG, "✅ 所有待推送任务已完成: ${task.taskId}，保持热点连接，等待用户手动断开")
        }
    }

    /**
     * 暂停任务并请求热点连接
     */
    private suspend fun pauseTaskAndRequestHotspot(taskId: String) {
        // 清除可能的互联网等待状态
        progressManager.clearWaitingForInternet(taskId)
        
        // 如果已经在暂停列表中，不重复添加
        if (!pausedTasksForWiFi.add(taskId)) {
            Logger.d(TAG, "任务 $taskId 已处于热点等待状态，跳过重复提示")
            return
        }

        // This is set before the backend check, so a deferred task still marks the manager as
        // waiting for Wi-Fi.
        isWaitingForWiFiConnection = true

        // 检查后台是否仍在处理
        if (isBackendProcessing()) {
            val backendCount = activeBackendTasks.get()
            // The current task is added to the deferred set only after this message is built. For
            // example, 2 already deferred shows 3.
            val pendingCount = deferredHotspotTasks.size + 1  // +1 包括当前任务
            val waitMessage = context.getString(
                R.string.task_queue_wait_backend_before_hotspot,
                "E-Paper"
            ) + " (云端处理: ${backendCount}个, 等待连接: ${pendingCount}个)"

            Logger.d(TAG, "⏳ 后台处理尚未完成（${backendCount} 个任务），延迟显示热点请求: $taskId")
            Logger.d(TAG, "📊 当前延迟的热点请求数: $pendingCount")
            // 更新状态为等待后台完成
            progressManager.updateWiFiStatus(taskId, waitMessage)
            // 60 stays below the 70 shown once the hotspot request is actually made.
            progressManager.updateProgress(taskId, 60, waitMessage)
            // 将任务添加到延迟列表（任务保持在暂停状态，不会被重复提示）
            deferredHotspotTasksMap[taskId] = Unit
            return
        }

        // The task is already in pausedTasksForWiFi at this point, so a repeat call returns early
        // instead of showing a second dialog.
        showHotspotRequestDialog(taskId)
    }

    /**
     * 检查后台是否仍在处理
     */
    private fun isBackendProcessing(): Boolean {
        return activeBackendTasks.get() > 0
    }

    /**
     * 显示热点连接请求对话框
     */
    private suspend fun showHotspotRequestDialog(taskId: String) {
        // 从延迟列表中移除
        deferredHotspotTasksMap.remove(taskId)

        Logger.d(TAG, "⏸️ 任务 $taskId 等待用户连接E-Paper热点")
        
        // 更新任务状态为等待热点连接
        progressManager.updateWiFiStatus(
            taskId,
            context.getString(R.string.task_queue_need_hotspot, "E-Paper")
        )
        
        progressManager.updateProgress(
            taskId,
            70,
            context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
        )
        
        // 使用LAN探测来检测连接状态
        
        // 启动LAN网络探测
        getWifiManager().startLanMonitoring {
            Logger.d(TAG, "✅ 后台检测到LAN可用，尝试恢复任务")
            // This resumes every Wi-Fi-paused task, not only the one that started the probe.
            resumeWiFiPausedTasks()
        }
        
        // 通知UI显示热点请求对话框
        // UI层会处理对话框显示和用户交互
        withContext(Dispatchers.Main) {
            // The listener is called on the main thread. If no listener is set, no dialog appears,
            // but LAN monitoring keeps running.
            wifiFailureListener?.onRequireHotspotConnection(taskId)
        }
        
        // 注意：这里不阻塞等待，而是让UI层通过回调来管理
        // resumeWiFiPausedTasks() 会在用户连接热点后被调用
    }

    /**
     * 暂停任务并等待互联网恢复
     */
    private suspend fun pauseTaskAndWaitForInternet(taskId: String) {
        // 如果已经在等待列表中，不重复添加
        if (pausedTasksForInternetMap.putIfAbsent(taskId, Unit) != null) {
            Logger.d(TAG, "任务 $taskId 已处于等待互联网状态")
            return
        }
        
        progressManager.markWaitingForInternet(
            taskId, 
            context.getString(R.string.task_queue_waiting_internet)
        )

        progressManager.updateProgress(
            taskId, 
            5, 
            context.getString(R.string.task_queue_waiting_internet)
        )
        
        // 启动互联网监控任务（如果尚未启动）
        startInternetMonitor()
    }
    
    /**
     * 启动互联网监控任务
     */
    private fun startInternetMonitor() {
        // The volatile field is read once, so the null check and the isActive check see the same
        // job.
        val existingJob = internetMonitorJob
        if (existingJob != null && existingJob.isActive) {
            // 监控任务已经在运行
            return
        }
        internetMonitorJob = queueScope.launch {
            while (isActive) {
                if (NetworkManager.isInternetAvailable()) {
                    // Resuming happens before the first delay, so a task paused while online
                    // resumes almost at once.
                    resumeInternetPausedTasks()
                }
                delay(3000) // 每3秒检查一次
                
                // 没有等待互联网的任务时退出监控
                if (pausedTasksForInternet.isEmpty()) {
                    break
                }
            }
            // Clearing the field lets the next paused task start a new monitor.
            internetMonitorJob = null
        }
    }

}
