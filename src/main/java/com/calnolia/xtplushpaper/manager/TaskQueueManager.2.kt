package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "TaskQueueManager"

class TaskQueueManager(private val context: Context) {

    private val progressManager: GlobalProgressManager
    private val taskQueue: PriorityBlockingQueue<QueuedTask>
    private val runningTasks: MutableMap<String, Job>
    private val runningTasksLock: Mutex
    private val runningTaskCount: AtomicInteger
    private val activeBackendTasks: AtomicInteger
    private var maxConcurrentTasks: Int
    private val queueScope: CoroutineScope
    private val cancelChannel: Channel<String>
    private val taskQueueEventChannel: Channel<TaskQueueEvent>
    private val taskDependencies: MutableMap<String, List<String>>
    private val dependenciesLock: Mutex

    /**
     * 批量提交任务
     * 
     * 全部加入队列后统一刷新统计，避免循环内重复调用updateQueueStats
     */
    fun submitTasksBatch(tasks: List<Pair<String, TaskSubmissionParams>>) {
        if (tasks.isEmpty()) {
            Logger.w(TAG, "批量提交任务列表为空")
            return
        }

        Logger.d(TAG, "📦 批量提交 ${tasks.size} 个任务")
        val batchStartTime = System.currentTimeMillis()

        // Each task reads the clock separately, but tasks in one batch usually end up with the
        // same millisecond submitTime.
        val queuedTasks = tasks.map { (taskId, params) ->
            QueuedTask(
                taskId = taskId,
                taskType = params.taskType,
                title = params.title,
                priority = params.priority,
                maxRetries = params.maxRetries,
                retryDelayMs = params.retryDelayMs,
                metadata = params.metadata,
                operation = params.operation,
                submitTime = System.currentTimeMillis(),
                requiresBackendPhase = params.requiresBackendPhase,
                backendOperation = params.backendOperation,
                disconnectOnHotspot = params.disconnectOnHotspot
            )
        }

        queuedTasks.forEach { task ->
            taskQueue.offer(task)
            
            // 处理依赖关系
            val dependsOn = tasks.find { it.first == task.taskId }?.second?.dependsOn
            if (!dependsOn.isNullOrEmpty()) {
                queueScope.launch {
                    dependenciesLock.withLock {
                        taskDependencies[task.taskId] = dependsOn
                    }
                }
            }
        }

        Logger.d(TAG, "✅ 批量任务已加入队列，队列长度: ${taskQueue.size}")

        // 一次性更新进度管理器
        queuedTasks.forEach { task ->
            progressManager.startTask(
                taskId = task.taskId,
                taskType = task.taskType,
                title = task.title,
                metadata = task.metadata + mapOf(
                    "queueStatus" to "queued",
                    "batchSubmit" to true,
                    "requiresBackend" to task.requiresBackendPhase
                )
            )
            progressManager.updateProgress(
                taskId = task.taskId,
                progress = 0,
                message = context.getString(R.string.task_queue_queued)
            )
        }
        
        // 统一刷新队列统计（避免循环内重复调用）
        progressManager.updateQueueStats()

        val duration = System.currentTimeMillis() - batchStartTime
        // tasks is never empty here because of the early return, so the division is safe; it is
        // integer division, e.g. 25 ms over 10 tasks logs 2 ms per task.
        Logger.d(TAG, "✅ 批量提交完成，耗时: ${duration}ms，平均: ${duration / tasks.size}ms/任务")
    }

    /**
     * 取消任务：先尝试从队列中移除，否则取消正在执行的任务
     */
    suspend fun cancelTask(taskId: String): Boolean {
        Logger.d(TAG, "请求取消任务: $taskId")
        // Removes every queued entry with this id, not just the first; a task still in the queue
        // has no Job, so only its progress entry is cancelled.
        val removed = taskQueue.removeIf { it.taskId == taskId }
        if (removed) {
            Logger.d(TAG, "任务已从队列中移除: $taskId")
            progressManager.cancelTask(taskId)
            return true
        }

        // The id is sent on cancelChannel before the Job is cancelled and removed from the map,
        // all while holding runningTasksLock.
        runningTasksLock.withLock {
            val job = runningTasks[taskId]
            if (job != null) {
                cancelChannel.send(taskId)
                job.cancel()
                runningTasks.remove(taskId)
                Logger.d(TAG, "正在执行的任务已取消: $taskId")
                progressManager.cancelTask(taskId)
                return true
            }
        }

        Logger.w(TAG, "未找到任务: $taskId")
        return false
    }

    /**
     * 获取队列统计信息
     */
    fun getQueueStatus(): QueueStatus {
        return QueueStatus(
            queuedCount = taskQueue.size,
            runningCount = runningTaskCount.get(),
            maxConcurrent = maxConcurrentTasks
        )
    }

    fun getQueuedTaskCount(): Int = taskQueue.size

    fun getBackendProcessingTaskCount(): Int = activeBackendTasks.get()

    /**
     * 调试：打印当前队列中所有任务的优先级
     */
    fun debugQueuePriorities() {
        // Takes a snapshot, because iterating a PriorityBlockingQueue does not follow priority
        // order; the sort below orders by ascending priority value, then by earlier submitTime.
        val queuedTasks = taskQueue.toList()
        Logger.d(TAG, "🔥 ========== 队列优先级调试 ==========")
        Logger.d(TAG, "🔥 队列总长度: ${queuedTasks.size}")
        queuedTasks
            .sortedWith { task1, task2 ->
                val priorityCompare = task1.priority.compareTo(task2.priority)
                if (priorityCompare != 0) priorityCompare
                else task1.submitTime.compareTo(task2.submitTime)
            }
            .forEachIndexed { index, task ->
                Logger.d(TAG, "🔥 [$index] ${task.taskId} (${task.title}) - 优先级: ${task.priority} - 提交时间: ${task.submitTime}")
            }
        Logger.d(TAG, "🔥 ==================================")
    }

    /**
     * 动态调整并发限制（根据网络模式）
     * 
     * @param connectionMode 连接模式（HOTSPOT 或 LAN）
     */
    fun adjustConcurrencyForNetworkMode(connectionMode: DeviceEndpointProvider.ConnectionMode) {
        val newMaxConcurrent = when (connectionMode) {
            DeviceEndpointProvider.ConnectionMode.HOTSPOT -> 3  // 热点模式：限制并发数
            DeviceEndpointProvider.ConnectionMode.LAN -> 10      // 局域网模式：提高并发数
        }
        
        // An unchanged limit sends no event; lowering it cancels nothing here.
        if (newMaxConcurrent != maxConcurrentTasks) {
            val oldMax = maxConcurrentTasks
            maxConcurrentTasks = newMaxConcurrent
            Logger.d(TAG, "🔥 动态调整并发数: $oldMax -> $newMaxConcurrent (模式: $connectionMode)")
            
            // 如果并发限制提高，触发队列处理
            if (newMaxConcurrent > oldMax) {
                // The slot count is measured against the tasks already running; raising the limit
                // from 3 to 10 with 4 running gives 6.
                val availableSlots = newMaxConcurrent - runningTaskCount.get()
                if (availableSlots > 0 && taskQueue.isNotEmpty()) {
                    Logger.d(TAG, "✅ 并发限制提高，触发队列处理（可用槽位: $availableSlots）")
                    // 通过事件通道触发队列处理
                    queueScope.launch {
                        taskQueueEventChannel.send(TaskQueueEvent.SlotAvailable(availableSlots))
                    }
                }
            }
        }
    }

    /**
     * 设置最大并发任务数
     */
    fun setMaxConcurrentTasks(max: Int) {
        // A zero or negative value throws IllegalArgumentException; unlike the network-mode path,
        // a higher limit here sends no SlotAvailable event.
        require(max > 0) { "最大并发任务数必须大于0" }
        maxConcurrentTasks = max
        Logger.d(TAG, "最大并发任务数已更新: $max")
    }

    /**
     * 清空队列（谨慎使用）
     */
    fun clearQueue() {
        // The count is taken before clearing; tasks that are already running are not touched.
        val queuedCount = taskQueue.size
        taskQueue.forEach { task ->
            progressManager.cancelTask(task.taskId)
        }
        taskQueue.clear()
        
        // 注意：这里不刷新队列统计
        Logger.d(TAG, "队列已清空，移除了 $queuedCount 个任务")
    }
}
