package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TaskQueueManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "TaskQueueManager"

        @Volatile
        private var instance: TaskQueueManager? = null
        
        fun getInstance(context: Context): TaskQueueManager =
            instance ?: synchronized(this) {
                // Second check inside the lock keeps two racing callers from building two
                // instances. Only the application context is kept, so a passed Activity is not
                // retained.
                instance ?: TaskQueueManager(context.applicationContext).also { instance = it }
            }
    }
    
    // 系统级并发控制
    private var maxConcurrentTasks = AppConstants.Upload.MAX_CONCURRENT_TASKS
    /**
     * Higher priority value is taken first; among equal priorities the larger timestamp (the newer
     * task) goes first. The capacity of 10 is only initial, and the queue grows.
     */
    private val taskQueue = PriorityBlockingQueue<QueuedTask>(
        10,
        compareByDescending<QueuedTask> { task -> task.priority.value }
            .thenByDescending { task -> task.timestamp }
    )
    private val runningTasksLock = Mutex()
    /**
     * Plain map, so every access that changes it must hold runningTasksLock.
     */
    private val runningTasks = mutableMapOf<String, Job>() // taskId -> Job
    private val runningTaskCount = AtomicInteger(0)
    
    // 协程作用域
    private val queueScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 取消信号通道
    private val cancelChannel = Channel<String>(Channel.UNLIMITED)
    
    // 任务依赖关系图
    private val taskDependencies = mutableMapOf<String, List<String>>() // taskId -> dependentTaskIds
    
    // 全局进度管理器统一查询
    private val progressManager = GlobalProgressManager.getInstance(context)

    // 预处理完成但尚未发布的任务载荷
    private val preparedPayloadStore = PreparedPayloadStore(context)

    // 是否正在等待WiFi连接
    @Volatile
    private var isWaitingForWiFiConnection = false

    // 因等待WiFi而暂停的任务ID
    private val pausedTasksForWiFi = CopyOnWriteArraySet<String>()

    // 暂停任务的数据：taskId -> QueuedTask
    private val pausedTasksData = ConcurrentHashMap<String, QueuedTask>()
    
    /**
     * 手动取消所有正在执行的任务
     */
    suspend fun cancelAllRunningTasks() {
        runningTasksLock.withLock {
            val runningTaskIds = runningTasks.keys.toList()
            Logger.d(TAG, "取消所有正在执行的任务，共${runningTaskIds.size}个")
            
            runningTaskIds.forEach { taskId ->
                val job = runningTasks[taskId]
                if (job != null) {
                    // The channel is UNLIMITED, so this send never suspends while the lock is
                    // held. The id is signalled before the job is cancelled.
                    cancelChannel.send(taskId)
                    job.cancel()
                    runningTasks.remove(taskId)
                    progressManager.cancelTask(taskId)
                    Logger.d(TAG, "已取消正在执行的任务: $taskId")
                }
            }
            
            // Reset after the loop, because every running entry has just been removed.
            runningTaskCount.set(0)
            Logger.d(TAG, "✅ 所有正在执行的任务已取消")
        }
    }
    
    /**
     * 调试方法：打印当前队列状态
     */
    fun debugPrintQueueStatus() {
        Logger.d(TAG, "========== 队列状态诊断 ==========")
        Logger.d(TAG, "队列中任务数: ${taskQueue.size}")
        Logger.d(TAG, "正在执行任务数: ${runningTaskCount.get()}")
        Logger.d(TAG, "最大并发数: $maxConcurrentTasks")
        if (taskQueue.isNotEmpty()) {
            Logger.d(TAG, "--- 队列中的任务 ---")
            taskQueue.forEachIndexed { index, task ->
                Logger.d(TAG, "  [$index] ${task.taskId} - ${task.title} (优先级: ${task.priority})")
            }
        }
        Logger.d(TAG, "--- 正在执行的任务 ---")
        runningTasks.keys.forEach { taskId ->
            Logger.d(TAG, "  ✓ $taskId")
        }
        Logger.d(TAG, "--- 任务依赖关系 ---")
        if (taskDependencies.isEmpty()) {
            Logger.d(TAG, "  (无依赖)")
        } else {
            taskDependencies.forEach { (taskId, deps) ->
                Logger.d(TAG, "  $taskId -> ${deps.joinToString()}")
            }
        }
        Logger.d(TAG, "===================================")
    }
    
    /**
     * 恢复WiFi暂停的任务
     */
    fun resumeWiFiPausedTasks() {
        Logger.d(TAG, "========== 尝试恢复WiFi暂停的任务 ==========")
        
        // 在后台协程中检查网络状态并恢复任务
        queueScope.launch {
            // 每次进入恢复流程前，清理超过30分钟的预处理缓存
            preparedPayloadStore.clearExpired(30 * 60 * 1000L)

            // WiFi端点可达 或 直接处于本地局域网均可恢复
            val onWifi = getWifiManager().isConnectedToPushNetwork()
            // Being on the LAN counts as ready even when the push WiFi check fails.
            val onLan = DeviceEndpointProvider.getConnectionMode() == DeviceEndpointProvider.ConnectionMode.LAN
            if (!onWifi && !onLan) {
                Logger.d(TAG, "WiFi/LAN仍未就绪，继续等待")
                return@launch
            }
            
            // 步骤1: 请求并保持移动网络，供后端API使用
            Logger.d(TAG, "🌐 步骤1: 确保移动网络可用（用于后端API）...")
            // A failure here is only logged, and the resume continues without the mobile network.
            try {
                com.calnolia.xtplushpaper.network.NetworkManager.requestAndHoldInternetNetwork(context)
                Logger.d(TAG, "✅ 移动网络已就绪")
                // One second of slack before tasks start using the network.
                delay(1000) // 给网络连接一点时间建立
            } catch (e: Exception) {
                Logger.e(TAG, "⚠️ 移动网络请求失败，但继续尝试恢复任务", e)
            }
            
            if (pausedTasksForWiFi.isEmpty()) {
                Logger.d(TAG, "暂停任务列表为空，跳过恢复")
                isWaitingForWiFiConnection = false
                return@launch
            }
            
            // A fixed copy is taken before clearing, so the steps below work on a stable list of
            // ids.
            val pausedTaskIds = runCatching { pausedTasksForWiFi.toTypedArray().toList() }.getOrElse {
                Logger.e(TAG, "复制暂停任务快照失败", it)
                emptyList()
            }
            pausedTasksForWiFi.clear()
            
            // 合并预处理完成但待发布的任务载荷
            val recoverableIds = mergeWithPreparedPayloads(pausedTaskIds)
            // Returning here leaves isWaitingForWiFiConnection set, so a later call can retry.
            if (recoverableIds.isEmpty()) {
                Logger.d(TAG, "暂停任务列表为空，或缓存任务暂无可恢复项")
                return@launch
            }
            
            isWaitingForWiFiConnection = false
            Logger.d(TAG, "🔄 步骤2: 恢复 ${recoverableIds.size} 个暂停/缓存任务")
            
            // 收集所有恢复的任务数据
            val tasksToResume = mutableListOf<Pair<String, QueuedTask>>()
            for (taskId in recoverableIds) {
                // Removing the data means each paused task is resumed at most once. Ids with no
                // stored task are skipped.
                val task = pausedTasksData.remove(taskId)
                if (task != null) {
                    tasksToResume.add(Pair(taskId, task))
                }
            }
            
            // 按文件大小升序排序
            val sortedTasks = tasksToResume.sortedWith(
                compareBy(
                    { it.second.metadata["fileSize"] as? Long ?: 0L }, // 文件大小升序
                    { it.second.priority.value }  // 其次按优先级
                )
            )
            
            Logger.d(TAG, "📊 智能排序结果（按文件大小）:")
            sortedTasks.forEachIndexed { idx, (taskId, task) ->
                val fileSize = task.metadata["fileSize"] as? Long ?: 0L
                val sizeStr = formatBytes(fileSize)
                Logger.d(TAG, "  [$idx] $taskId - ${task.title} ($sizeStr)")
            }
            
            // 取消所有恢复任务的Job
            runningTasksLock.withLock {
                // Any job still registered for a resumed id is cancelled first, so the re-queued
                // copy is the only one that runs.
                for ((taskId, _) in sortedTasks) {
                    runningTasks.remove(taskId)?.cancel()
                }
            }
            
            // 更新状态并重新加入处理队列
            for ((taskId, task) in sortedTasks) {
                Logger.d(TAG, "  ✅ 恢复任务: $taskId")
                
                updateWifiConnectedStatus(taskId)
                
                // 设置为准备推送状态
                val preparingMsg = context.getString(R.string.task_queue_ready_to_push)
                // Progress is set to 70 before the task is re-queued.
                progressManager.updateProgress(taskId, 70, preparingMsg)
                
                Logger.d(TAG, "  🔄 重新提交任务到队列: $taskId")
                // The queue reorders by its own comparator, so the order of these offers does not
                // fix the order in which tasks are taken.
                taskQueue.offer(task)
            }
            
            Logger.d(TAG, "✅ 所有暂停任务已重新提交到队列，将继续执行")
        }
    }
}
