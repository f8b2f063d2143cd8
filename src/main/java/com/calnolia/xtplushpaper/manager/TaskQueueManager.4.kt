package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TaskQueueManager(
    // 进度管理器    ε(*´･д･)
    private val progressManager: GlobalProgressManager,
    private val preparedPayloadStore: PreparedPayloadStore
) {

    companion object {
        private const val TAG = "TaskQueueManager"
    }

    // 待执行队列  ε=ε=≡Σ(ﾟдﾟlll)
    private val taskQueue: PriorityBlockingQueue<QueuedTask> =
        PriorityBlockingQueue(100, compareByDescending { it.priority.value })

    // 执行中的任务 ⊙０⊙
    private val runningTaskCount = AtomicInteger(0)

    // 任务依赖关系
    private val taskDependencies = mutableMapOf<String, List<String>>()

    // 并发限制   (◉︵◉)ノ
    private var maxConcurrentTasks = 1

    // 队列处理协程
    private val queueScope = CoroutineScope(Job() + Dispatchers.Default)

    // 取消请求通道
    private val cancelChannel = Channel<String>(3)

    // 🔄队列处理通道（事件驱动）
    private val taskQueueEventChannel = Channel<TaskQueueEvent>(3)

    // 保护任务依赖关系的锁
    private val dependenciesLock = Mutex()

    // 存储为WiFi而暂停的任务
    private val pausedTasksForWiFi = CopyOnWriteArraySet<String>()
    private val pausedTasksData = ConcurrentHashMap<String, QueuedTask>()

    // WiFi等待状态
    @Volatile
    private var isWaitingForWiFiConnection = false

    /**
     * 格式化字节数
     */
    private fun formatBytes(bytes: Long): String {
        // Integer division truncates, so 1536 gives "1 KB" and 5,000,000 gives "4 MB".
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    fun notifyInternetAvailable() {
        queueScope.launch {
            resumeInternetPausedTasks()
        }
    }

    /**
     * 合并目标任务ID与已准备的载荷ID
     */
    private suspend fun mergeWithPreparedPayloads(pausedTaskIds: List<String>): List<String> {
        // Working on a copy leaves the caller's list unchanged. Paused IDs keep their order and
        // payload IDs follow in sorted order.
        val merged = pausedTaskIds.toMutableList()
        // 获取所有已排序的载荷
        val sortedPayloads = preparedPayloadStore.getAllSorted()

        if (sortedPayloads.isEmpty()) return merged

        for (payload in sortedPayloads) {
            // 如果该待准备载荷的ID不在当前暂停列表中，
            // 且在已暂停数据的映射中，则将其加入待处理列表。
            // 注意：有些已准备任务已经在pausedTasksData中，但未在pausedTasksForWiFi集合中，
            // 此处确保它们也能被识别。
            if (payload.taskId !in merged && pausedTasksData.containsKey(payload.taskId)) {
                merged.add(payload.taskId)
            }
        }
        // The check above only guards IDs added here, so distinct() also drops duplicates already
        // in the input and keeps the first occurrence.
        return merged.distinct() // 去重
    }

    fun shutdown() {
        Logger.d(TAG, "停止任务队列管理器")
        queueProcessorJob?.cancel()
        queueScope.cancel()
        clearQueue()
    }

    /**
     * 获取所有等待WiFi的任务ID
     */
    suspend fun getPausedTasksForWiFi(): List<String> {
        // This returns a snapshot, so later changes to the set are not reflected.
        return pausedTasksForWiFi.toList()
    }

    /**
     * 检查任务是否因WiFi而暂停
     */
    fun isTaskPausedForWiFi(taskId: String): Boolean {
        return pausedTasksForWiFi.contains(taskId)
    }

    /**
     * 清除所有WiFi暂停任务
     */
    suspend fun clearPausedWiFiTasks() {
        // The size is read before clear() so the log reports how many were removed.
        val count = pausedTasksForWiFi.size
        pausedTasksForWiFi.clear()
        pausedTasksData.clear()
        Logger.d(TAG, "✅ 已清空 $count 个暂停的WiFi任务")
        isWaitingForWiFiConnection = false
    }

    // 队列处理器任务
    private var queueProcessorJob: Job? = null

    /**
     * 启动队列处理器（事件驱动模式 + 定时检查）
     */
    private fun startQueueProcessor() {
        queueProcessorJob = queueScope.launch {
            Logger.d(TAG, "🔥 队列处理器已启动（事件驱动模式）")

            // 事件驱动循环（带定时兜底检查）
            while (isActive) {
                // The try is inside the loop, so one failed event only skips that pass. The
                // one-second delay keeps repeated failures from spinning.
                try {
                    // 等待事件或定时超时（每 50ms 检查一次槽位）
                    select<Unit> {
                        taskQueueEventChannel.onReceive { event ->
                            handleQueueEvent(event)
                        }
                        // This 50 ms timeout is the fallback. A slot that frees up without a
                        // matching event is still noticed within about 50 ms.
                        onTimeout(50) {
                            // 定时检查：防止丢失事件导致槽位空闲
                            onQueueIdle()
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "队列处理异常", e)
                    // 继续运行，不要让异常停止整个队列处理器
                    delay(1000) // 短暂延迟后重试
                }
            }

            Logger.d(TAG, "队列处理器已停止")
        }
    }

    /**
     * 处理队列事件
     */
    private suspend fun handleQueueEvent(event: TaskQueueEvent) {
        when (event) {
            is TaskQueueEvent.TaskAdded -> {
                Logger.d(TAG, "📥 [事件] 任务已添加: ${event.task.taskId}")
                // 如果有空槽位，立即尝试启动
                if (runningTaskCount.get() < maxConcurrentTasks) {
                    // poll() returns null at once on an empty queue, and the slot check above
                    // keeps a task from being removed when no slot is free.
                    val task = taskQueue.poll()
                    if (task != null && canExecuteTask(task)) {
                        launchTask(task)
                    }
                }
            }

            is TaskQueueEvent.SlotAvailable -> {
                Logger.d(TAG, "✅ [事件] 有可用执行槽位: ${event.availableSlots}")
                // 立即尝试填充可用槽位
                repeat(minOf(event.availableSlots, maxConcurrentTasks)) {
                    // The count is checked again on every pass because it can change between
                    // attempts.
                    if (runningTaskCount.get() < maxConcurrentTasks) {
                        val task = taskQueue.poll()
                        if (task != null && canExecuteTask(task)) {
                            launchTask(task)
                        }
                    }
                }
            }

            is TaskQueueEvent.TaskRemoved -> {
                Logger.d(TAG, "🗑️ [事件] 任务已移除: ${event.taskId}")
            }

            is TaskQueueEvent.Shutdown -> {
                Logger.d(TAG, "🛑 [事件] 收到关闭信号")
                // 取消队列处理器
                queueProcessorJob?.cancel()
            }

            else -> { // 增加else分支确保when是穷尽的
            }
        }
    }

    /**
     * 取消请求处理
     */
    private fun startCancelProcessor() {
        queueScope.launch {
            for (taskId in cancelChannel) {
                Logger.d(TAG, "处理取消请求: $taskId")
                // 目前仅记录取消请求
            }
        }
    }

    /**
     * 检查任务是否可以执行 - 检查依赖关系是否满足
     */
    private suspend fun canExecuteTask(task: QueuedTask): Boolean {
        // Only the map read is under the lock. The list it returns is checked after the lock is
        // released.
        val dependencies = dependenciesLock.withLock {
            taskDependencies[task.taskId]
        }

        if (dependencies == null || dependencies.isEmpty()) {
            return true
        }

        // A dependency counts as met only when it is present in activeTasks with state SUCCESS. A
        // missing entry or a null map counts as unmet.
        return dependencies.all { depId ->
            val depTask = progressManager.activeTasks.value?.get(depId)
            depTask?.state == GlobalProgressManager.TaskState.SUCCESS
        }
    }

}
