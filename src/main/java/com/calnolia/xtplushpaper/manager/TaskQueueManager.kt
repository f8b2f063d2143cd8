/*
 * Runs app tasks through one shared, process-wide priority queue. A coroutine loop wakes on queue
 * events, or after 50 ms with no event, and starts tasks up to a concurrency cap: 10 over LAN, 3
 * while pushing over the device hotspot. A started task may first run an internet-bound backend
 * phase. It then needs a device link (push network or LAN) before its operation runs, with up to
 * maxRetries extra attempts. When internet or the device link is missing, the task throws a pause
 * exception and its data stays in pausedTasksData. resumeInternetPausedTasks or
 * resumeWiFiPausedTasks puts it back on the queue once the link returns. Progress, status text and
 * analytics go to GlobalProgressManager and UserActionTracker at each stage, and UI hotspot
 * requests enter through connectHotspotForPausedTasks and requestManualHotspotDisconnect.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.*
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.PushModeNotificationListener
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.calnolia.xtplushpaper.wifi.WiFiConnectionResult
import java.net.SocketException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A singleton built only through getInstance, which passes the application context so the manager
 * is not tied to a screen. Building it runs the init block, which starts the processor coroutines
 * right away.
 */
class TaskQueueManager private constructor(context: Context) {

    /**
     * Stores the UI callback that showHotspotRequestDialog calls to ask for a hotspot connection.
     * Passing null removes it; later prompts then reach no listener, because the call uses a safe
     * call.
     */
    fun setWiFiFailureListener(listener: WiFiConnectionFailureListener?) {
        wifiFailureListener = listener
        Logger.d(TAG, "🔥 WiFi连接失败监听器" + if (listener != null) "已注册" else "已移除")
    }

    /**
     * The application context from getInstance, used for string resources, toasts and the network
     * and WiFi helpers.
     */
    internal val context = context
    private val progressManager = GlobalProgressManager.getInstance(this.context)
    private val deviceApi = DeviceAPI.getInstance(this.context)
    /**
     * Holds payloads prepared ahead of pushing, keyed by task id. Entries older than
     * PREPARED_PAYLOAD_TTL_MS are dropped at init, on WiFi resume and on each hotspot connect
     * request. The ids that remain let paused tasks be recovered even when they are not in
     * pausedTasksForWiFi.
     */
    private val preparedPayloadStore = PreparedPayloadStore(this.context)

    // Lazy获取WiFiManager，首次使用时才创建
    private val wifiManager: com.calnolia.xtplushpaper.wifi.WiFiManager by lazy {
        // Created on first access, so building the manager does not touch the WiFi layer until a
        // task or a resume call needs it.
        com.calnolia.xtplushpaper.wifi.WiFiManager.getInstance(this.context)
    }

    // 后台服务（绑定时设置，解绑时清除）
    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * Handle to the internet polling loop from startInternetMonitor. It is checked with isActive
     * so a second loop is not launched while one runs, and it is set back to null when the loop
     * ends.
     */
    @Volatile
    private var internetMonitorJob: Job? = null

    /**
     * True while connectHotspotForPausedTasks is working. It is tested and set under
     * synchronized(this) and cleared in that method's finally block or on its early no-task
     * return, so a second request gets the "connecting" answer instead of starting another
     * attempt.
     */
    @Volatile
    private var isHotspotConnecting: Boolean = false

    /**
     * Set when a task is first added to the hotspot wait set, and cleared when WiFi-paused tasks
     * are resumed or cleared.
     */
    @Volatile
    private var isWaitingForWiFiConnection: Boolean = false

    // 推送模式监听器
    @Volatile
    private var pushModeListener: PushModeNotificationListener? = null

    // WiFi连接失败监听器
    @Volatile
    private var wifiFailureListener: WiFiConnectionFailureListener? = null

    // ===== AP模式任务暂停机制 =====
    // 等待互联网的暂停任务：taskId集合
    private val pausedTasksForInternetMap = java.util.concurrent.ConcurrentHashMap<String, Unit>()
    /**
     * Key-set view of the map above. Membership is read and cleared through this view, while ids
     * are added with putIfAbsent on the map, because a ConcurrentHashMap key view made with .keys
     * rejects add.
     */
    private val pausedTasksForInternet: MutableSet<String> = pausedTasksForInternetMap.keys

    // 等待WiFi的暂停任务
    private val pausedTasksForWiFi = java.util.concurrent.CopyOnWriteArraySet<String>()  // 存储taskId

    // 暂停任务数据集合 - 保存被暂停的任务完整数据：taskId -> QueuedTask
    private val pausedTasksData = java.util.concurrent.ConcurrentHashMap<String, QueuedTask>()

    // 延后执行的热点任务集合：taskId集合
    private val deferredHotspotTasksMap = java.util.concurrent.ConcurrentHashMap<String, Unit>()
    /**
     * View over deferredHotspotTasksMap with the same rule: ids go in through the map and are read
     * through this set. It holds tasks whose hotspot prompt waits until no backend phase is
     * running.
     */
    private val deferredHotspotTasks: MutableSet<String> = deferredHotspotTasksMap.keys

    // 任务队列（按优先级排序）- 使用并发安全的 PriorityBlockingQueue
    // 排序依据：isHotspotMode > priority > submitTime
    val taskQueue = PriorityBlockingQueue<QueuedTask>(100, Comparator { t1, t2 ->
        val hotspot1 = t1.metadata["isHotspotMode"] == true
        val hotspot2 = t2.metadata["isHotspotMode"] == true
        // A lower result runs first. Example: a hotspot task with priority value 1 still comes
        // before a non-hotspot task with value 5. Between two non-hotspot tasks with values 3 and
        // 1, the value-3 task comes first. Equal priority falls back to the earlier submitTime. A
        // task with no isHotspotMode entry counts as non-hotspot.
        when {
            hotspot1 != hotspot2 -> if (hotspot1) -1 else 1
            t1.priority != t2.priority -> t2.priority.value.compareTo(t1.priority.value)
            else -> t1.submitTime.compareTo(t2.submitTime)
        }
    })

    // 正在执行的任务（由 Mutex 保护 Map 操作）
    private val runningTasks = mutableMapOf<String, Job>()
    /**
     * Guards runningTasks, which is a plain map. Every access in this class goes through withLock,
     * and the non-suspending debug method takes the lock through runBlocking.
     */
    private val runningTasksLock = Mutex()
    /**
     * Counts launched tasks that have not finished or paused. launchTask raises it before its
     * coroutine starts; it drops once, either in the pause handler or in the finally block. The
     * processor compares it with maxConcurrentTasks before polling.
     */
    internal val runningTaskCount = AtomicInteger(0)
    // 当前正在执行后端阶段的任务数
    private val activeBackendTasks = AtomicInteger(0)

    // 最大并发数（普通模式）
    @set:JvmName("maxConcurrentTasksValue")
    var maxConcurrentTasks = DEFAULT_MAX_CONCURRENT_TASKS

    /**
     * Background coroutines of the manager (processor, tasks, monitors, event sends) run here on
     * Dispatchers.Default. The SupervisorJob keeps one failing task coroutine from cancelling the
     * processor or its siblings, and shutdown cancels the whole scope.
     */
    private val queueScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Kept so that shutdown and the Shutdown event can cancel the processor loop on its own.
     */
    private var queueProcessorJob: Job? = null
    // 任务取消通道
    private val cancelChannel = Channel<String>(Channel.UNLIMITED)

    // 任务调度事件通道：新任务入队时唤醒执行循环
    internal val taskQueueEventChannel = Channel<TaskQueueEvent>(Channel.UNLIMITED)

    // 任务依赖管理：存储任务依赖关系
    private val taskDependencies = mutableMapOf<String, List<String>>()  // key: taskId, value: 依赖的taskId列表
    /**
     * Guards taskDependencies, a plain map written at submit time and read by canExecuteTask.
     * launchTask's finally block removes an entry once that task finishes, fails or is cancelled.
     */
    private val dependenciesLock = Mutex()

    /**
     * Limits and timings used by the manager; adjustConcurrencyForNetworkMode switches between
     * AP_MAX_CONCURRENT_TASKS and DEFAULT_MAX_CONCURRENT_TASKS.
     */
    companion object {
        private const val TAG = "TaskQueueManager"
        private const val DEFAULT_MAX_CONCURRENT_TASKS = 10
        private const val AP_MAX_CONCURRENT_TASKS = 3  // 热点模式最大并发数
        private const val DEFAULT_MAX_RETRIES = 2
        private const val DEFAULT_RETRY_DELAY_MS = 2000L

        // ePaper连接重试相关配置
        private const val EPAPER_CONNECT_MAX_RETRIES = 3
        private const val EPAPER_CONNECT_RETRY_DELAY_MS = 10000L  // 10秒
        private const val EPAPER_CONNECT_FIRST_RETRY_DELAY_MS = 10000L   // 10秒

        // 30 × 60 × 1000 = 1,800,000 ms, so clearExpired discards prepared payloads older than 30
        // minutes.
        private const val PREPARED_PAYLOAD_TTL_MS = 30 * 60 * 1000L

        @Volatile
        private var INSTANCE: TaskQueueManager? = null

        // Double-checked locking. The volatile read skips the lock once INSTANCE is set, and the
        // second check inside synchronized stops two racing callers from each building a manager.
        // The first caller's application context is the one kept.
        fun getInstance(context: Context): TaskQueueManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TaskQueueManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Prunes stale prepared payloads, then launches the queue loop and the cancel-request loop on
     * queueScope. Both launches return at once, so construction does not wait on them.
     */
    init {
        preparedPayloadStore.clearExpired(PREPARED_PAYLOAD_TTL_MS)
        // 启动任务队列处理协程
        startQueueProcessor()
        startCancelProcessor()
        Logger.d(TAG, "任务队列管理器初始化完成，最大并发数: $maxConcurrentTasks")
    }

    /**
     * 设置后台服务
     */
    fun setBackgroundService(service: UnifiedBackgroundService?) {
        this.backgroundService = service
        Logger.d(TAG, "✅ UnifiedBackgroundService" + if (service != null) "已设置" else "已清除")
    }

    /**
     * 设置推送模式监听器
     */
    fun setPushModeListener(listener: PushModeNotificationListener?) {
        this.pushModeListener = listener
        Logger.d(TAG, "📱 推送模式监听器" + if (listener != null) "已注册" else "已移除")
    }

    /**
     * 提交任务到队列
     *
     * @param requiresBackendPhase 任务是否需要执行后端阶段
     * @param backendOperation 后端操作回调
     */
    fun submitTask(
        taskId: String,
        taskType: GlobalProgressManager.TaskType,
        title: String,
        priority: TaskPriority = TaskPriority.NORMAL,
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
        dependsOn: List<String> = emptyList(),
        metadata: Map<String, Any> = emptyMap(),
        requiresBackendPhase: Boolean = false,
        backendOperation: (suspend (String) -> Boolean)? = null,
        disconnectOnHotspot: Boolean = true,
        operation: suspend (String) -> Boolean
    ) {
        // Builds the task with submitTime taken now; the queue comparator uses it to break ties
        // between equal-priority tasks. The dependency list is kept outside the task, in
        // taskDependencies.
        val task = QueuedTask(
            taskId = taskId,
            taskType = taskType,
            title = title,
            priority = priority,
            maxRetries = maxRetries,
            retryDelayMs = retryDelayMs,
            metadata = metadata,
            operation = operation,
            submitTime = System.currentTimeMillis(),
            requiresBackendPhase = requiresBackendPhase,
            backendOperation = backendOperation,
            disconnectAfterHotspot = disconnectOnHotspot
        )

        // 保存依赖关系
        if (dependsOn.isNotEmpty()) {
            // Blocks the calling thread briefly so the entry exists before the offer below.
            // Without it, the processor could poll the task, find no entry in canExecuteTask and
            // start it before its dependencies succeed.
            runBlocking {
                // The write runs under dependenciesLock and completes before the task is queued.
                dependenciesLock.withLock {
                    taskDependencies[taskId] = dependsOn
                }
            }
        }
        // PriorityBlockingQueue is unbounded, so offer neither blocks nor fails on size; the 100
        // is only the initial capacity.
        taskQueue.offer(task)
        Logger.d(TAG, "任务已加入队列: $taskId ($title), 优先级: $priority, 队列长度: ${taskQueue.size}")
        UserActionTracker.trackAction("Task_Submit", mapOf(
            "taskId" to taskId,
            "taskType" to taskType.name,
            "title" to title,
            "priority" to priority.name,
            "requiresBackend" to requiresBackendPhase
        ))
        // Sent from a coroutine because send is a suspending call; with an UNLIMITED channel it
        // does not wait. The processor reacts by polling the queue head, which may be a different,
        // higher-ranked task.
        queueScope.launch {
            taskQueueEventChannel.send(TaskQueueEvent.TaskAdded(task))
        }
        // Logs the whole queue whenever more than one task is waiting.
        if (taskQueue.size > 1) {
            // 🔥 [调试] 输出当前队列中所有任务的状态和优先级
            debugQueuePriorities()
        }

        // 添加队列状态标记metadata
        val finalMetadata = metadata + mapOf(
            "queueStatus" to "queued",
            "requiresBackend" to requiresBackendPhase
        )

        Logger.d(TAG, "📋 提交任务到队列: taskId=$taskId, isHotspotMode=${finalMetadata["isHotspotMode"]}")
        // Registers the task with the progress manager, using the caller's metadata plus
        // queueStatus and requiresBackend. It then shows 0 % with the queued text and refreshes
        // the shared queue statistics.
        progressManager.startTask(taskId, taskType, title, finalMetadata)
        progressManager.updateProgress(taskId, 0, context.getString(R.string.task_queue_queued))
        progressManager.updateQueueStats()
    }

    /**
     * 批量提交任务
     * 
     * 全部加入队列后统一刷新统计，避免循环内重复调用updateQueueStats
     */
    fun submitTasksBatch(tasks: List<Pair<String, TaskSubmissionParams>>) {
        // An empty list returns here, which also keeps the per-task average at the end from
        // dividing by zero.
        if (tasks.isEmpty()) {
            Logger.w(TAG, "批量提交任务列表为空")
            return
        }

        Logger.d(TAG, "📦 批量提交 ${tasks.size} 个任务")
        val batchStartTime = System.currentTimeMillis()

        // Builds every task before any is queued. submitTime is read per task, so tasks built in
        // the same millisecond share a timestamp, and the queue does not promise an order among
        // equal elements.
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
                disconnectAfterHotspot = params.disconnectOnHotspot
            )
        }

        // Unlike submitTask, no TaskAdded event is sent. These tasks are picked up by the
        // processor's 50 ms timeout step or by a later event.
        queuedTasks.forEach { task ->
            taskQueue.offer(task)
            
            // 处理依赖关系
            val dependsOn = tasks.find { it.first == task.taskId }?.second?.dependsOn
            if (!dependsOn.isNullOrEmpty()) {
                // The dependency write is launched, not awaited, so it can land after the task has
                // already been offered above. dependsOn is looked up by id in the input list for
                // each task.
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
                status = context.getString(R.string.task_queue_queued)
            )
        }
        
        // 统一刷新队列统计（避免循环内重复调用）
        progressManager.updateQueueStats()

        // Example: 5 tasks taking 12 ms log an average of 12 / 5 = 2 ms per task, because Long
        // division truncates.
        val duration = System.currentTimeMillis() - batchStartTime
        Logger.d(TAG, "✅ 批量提交完成，耗时: ${duration}ms，平均: ${duration / tasks.size}ms/任务")
    }

    /**
     * 取消任务：先尝试从队列中移除，否则取消正在执行的任务
     */
    suspend fun cancelTask(taskId: String): Boolean {
        Logger.d(TAG, "请求取消任务: $taskId")
        // A task still waiting in the queue has no job yet, so removing it is enough; removeIf
        // drops every queued entry with this id.
        val removed = taskQueue.removeIf { it.taskId == taskId }
        if (removed) {
            Logger.d(TAG, "任务已从队列中移除: $taskId")
            progressManager.cancelTask(taskId)
            return true
        }

        // Otherwise looks for a started task. The id sent to cancelChannel only feeds the log loop
        // in startCancelProcessor. job.cancel makes the task coroutine throw
        // CancellationException, and its finally block then frees the slot. Its map entry is
        // removed here, so the later remove in that finally finds nothing. Returns false when the
        // id is in neither place.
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
        // A snapshot: the three values are read one after another without a lock, so they can
        // briefly disagree while tasks start or finish.
        return QueueStatus(
            queuedTaskCount = taskQueue.size,
            runningTaskCount = runningTaskCount.get(),
            maxConcurrentTasks = maxConcurrentTasks
        )
    }

    fun getQueuedTaskCount(): Int = taskQueue.size

    fun getBackendProcessingTaskCount(): Int = activeBackendTasks.get()

    /**
     * 调试：打印当前队列中所有任务的优先级
     */
    fun debugQueuePriorities() {
        val queuedTasks = taskQueue.toList()
        Logger.d(TAG, "🔥 ========== 队列优先级调试 ==========")
        Logger.d(TAG, "🔥 队列总长度: ${queuedTasks.size}")
        // Sorts a copy by comparing the priority objects directly and then submitTime, without the
        // hotspot flag. The printed order can therefore differ from the order the queue hands
        // tasks out.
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
        // HOTSPOT caps the processor at 3 concurrent tasks and LAN at 10. The when is used as an
        // expression without else, so it must name each ConnectionMode it can receive.
        val newMaxConcurrent = when (connectionMode) {
            DeviceEndpointProvider.ConnectionMode.HOTSPOT -> AP_MAX_CONCURRENT_TASKS  // 热点模式：限制并发数
            DeviceEndpointProvider.ConnectionMode.LAN -> DEFAULT_MAX_CONCURRENT_TASKS      // 局域网模式：提高并发数
        }
        
        if (newMaxConcurrent != maxConcurrentTasks) {
            val oldMax = maxConcurrentTasks
            maxConcurrentTasks = newMaxConcurrent
            Logger.d(TAG, "🔥 动态调整并发数: $oldMax -> $newMaxConcurrent (模式: $connectionMode)")
            
            // 如果并发限制提高，触发队列处理
            if (newMaxConcurrent > oldMax) {
                // Only a raise wakes the processor. Example: switching from HOTSPOT to LAN with 2
                // tasks running gives 10 − 2 = 8 free slots, so SlotAvailable(8) is sent if tasks
                // wait. Lowering the cap cancels nothing; it only stops new launches until the
                // count falls below it.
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
        // Throws IllegalArgumentException for zero or a negative value. The property's setter
        // carries @set:JvmName because otherwise it would have the same JVM signature as this
        // function.
        require(max > 0) { "最大并发任务数必须大于0" }
        maxConcurrentTasks = max
        Logger.d(TAG, "最大并发任务数已更新: $max")
    }

    /**
     * 清空队列（谨慎使用）
     */
    fun clearQueue() {
        val queuedCount = taskQueue.size
        // Marks each waiting task cancelled in the progress manager, then empties the queue.
        // Running and paused tasks are left as they are.
        taskQueue.forEach { task ->
            progressManager.cancelTask(task.taskId)
        }
        taskQueue.clear()
        
        // 注意：这里不刷新队列统计
        Logger.d(TAG, "队列已清空，移除了 $queuedCount 个任务")
    }

    /**
     * 手动取消所有正在执行的任务
     */
    suspend fun cancelAllRunningTasks() {
        runningTasksLock.withLock {
            // The ids are copied first because entries are removed from runningTasks inside the
            // loop.
            val runningTaskIds = runningTasks.keys.toList()
            Logger.d(TAG, "取消所有正在执行的任务，共${runningTaskIds.size}个")
            
            runningTaskIds.forEach { taskId ->
                val job = runningTasks[taskId]
                if (job != null) {
                    cancelChannel.send(taskId)
                    job.cancel()
                    runningTasks.remove(taskId)
                    progressManager.cancelTask(taskId)
                    Logger.d(TAG, "已取消正在执行的任务: $taskId")
                }
            }
            
            // The counter is not reset here, because each cancelled job's finally block decrements it.
            Logger.d(TAG, "当前运行数: ${runningTaskCount.get()}")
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
        // runBlocking lets this non-suspending debug method read the mutex-guarded maps; the
        // caller's thread blocks until each lock is free.
        runBlocking { runningTasksLock.withLock { runningTasks.keys.toList() } }.forEach { taskId ->
            Logger.d(TAG, "  ✓ $taskId")
        }
        Logger.d(TAG, "--- 任务依赖关系 ---")
        val dependencies = runBlocking { dependenciesLock.withLock { taskDependencies.toMap() } }
        if (dependencies.isEmpty()) {
            Logger.d(TAG, "  (无依赖)")
        } else {
            dependencies.forEach { (taskId, deps) ->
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
            val onWifi = wifiManager.isConnectedToPushNetwork()
            // Goes on if either the push WiFi network is connected or the endpoint is in LAN mode.
            // Otherwise it returns and leaves the paused set for a later call.
            val onLan = DeviceEndpointProvider.getConnectionMode() == DeviceEndpointProvider.ConnectionMode.LAN
            if (!onWifi && !onLan) {
                Logger.d(TAG, "WiFi/LAN仍未就绪，继续等待")
                return@launch
            }
            
            // 步骤1: 请求并保持移动网络，供后端API使用
            Logger.d(TAG, "🌐 步骤1: 确保移动网络可用（用于后端API）...")
            // Requests and holds the internet network, then waits 1 s, so the backend calls of
            // resumed tasks have a route. A failure here is logged and resuming continues.
            try {
                com.calnolia.xtplushpaper.network.NetworkManager.requestAndHoldInternetNetwork(context)
                Logger.d(TAG, "✅ 移动网络已就绪")
                delay(1000) // 给网络连接一点时间建立
            } catch (e: Exception) {
                Logger.e(TAG, "⚠️ 移动网络请求失败，但继续尝试恢复任务", e)
            }
            
            // With nothing in the WiFi wait set, this returns before looking at prepared payloads;
            // connectHotspotForPausedTasks, by contrast, falls back to them.
            if (pausedTasksForWiFi.isEmpty()) {
                Logger.d(TAG, "暂停任务列表为空，跳过恢复")
                isWaitingForWiFiConnection = false
                return@launch
            }
            
            // Takes a snapshot before the clear below, so the loop works on a fixed list while
            // other coroutines may change the set. runCatching turns a failed copy into an empty
            // list.
            val pausedTaskIds = runCatching { pausedTasksForWiFi.toTypedArray().toList() }.getOrElse {
                Logger.e(TAG, "复制暂停任务快照失败", it)
                emptyList()
            }
            pausedTasksForWiFi.clear()
            
            // 合并预处理完成但待发布的任务载荷
            val recoverableIds = mergeWithPreparedPayloads(pausedTaskIds)
            // An empty merged list means there is nothing to restore, and the wait flag is left as
            // it is.
            if (recoverableIds.isEmpty()) {
                Logger.d(TAG, "暂停任务列表为空，或缓存任务暂无可恢复项")
                return@launch
            }
            
            isWaitingForWiFiConnection = false
            Logger.d(TAG, "🔄 步骤2: 恢复 ${recoverableIds.size} 个暂停/缓存任务")
            
            // 收集所有恢复的任务数据
            val tasksToResume = mutableListOf<Pair<String, QueuedTask>>()
            // Ids with no entry in pausedTasksData are dropped. Example: a task whose data
            // clearPausedWiFiTasks removed.
            for (taskId in recoverableIds) {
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
            
            // Sorted by the Long fileSize entry, smallest first, then by priority value. Example:
            // tasks of 5 MB and 200 KB are offered as the 200 KB one first. A task with no
            // fileSize, or a non-Long one, sorts as 0 and goes before both. The queue comparator
            // still decides the run order once they are offered.
            Logger.d(TAG, "📊 智能排序结果（按文件大小）:")
            sortedTasks.forEachIndexed { idx, (taskId, task) ->
                val fileSize = task.metadata["fileSize"] as? Long ?: 0L
                val sizeStr = formatBytes(fileSize)
                Logger.d(TAG, "  [$idx] $taskId - ${task.title} ($sizeStr)")
            }
            
            // 取消所有恢复任务的Job
            runningTasksLock.withLock {
                // A paused task leaves its coroutine without the finally cleanup, so its Job stays
                // in runningTasks. Removing and cancelling it here clears that stale entry before
                // the task is re-offered and launched under a new Job.
                for ((taskId, _) in sortedTasks) {
                    runningTasks.remove(taskId)?.cancel()
                }
            }
            
            // 更新状态并重新加入处理队列
            for ((taskId, task) in sortedTasks) {
                Logger.d(TAG, "  ✅ 恢复任务: $taskId")
                
                // Reports hotspot or LAN from the endpoint's current mode, then sets 70 % with the
                // ready-to-push text.
                updateWifiConnectedStatus(taskId)
                
                // 设置为准备推送状态
                val preparingMsg = context.getString(R.string.task_queue_ready_to_push)
                progressManager.updateProgress(taskId, 70, preparingMsg)
                
                Logger.d(TAG, "  🔄 重新提交任务到队列: $taskId")
                // No TaskAdded event is sent, so these tasks start from the processor's timeout
                // step or the next event. task.backendCompleted keeps its value, so a task that
                // finished its backend phase goes straight to the device stage.
                taskQueue.offer(task)
            }
            
            Logger.d(TAG, "✅ 所有暂停任务已重新提交到队列，将继续执行")
        }
    }

    /**
     * 格式化字节数
     */
    private fun formatBytes(bytes: Long): String {
        // Integer division truncates: 1536 bytes prints as 1 KB, and 3,000,000 bytes as 2 MB.
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    /**
     * Outside code calls this to resume tasks waiting for internet; the work runs on queueScope,
     * so the caller returns at once.
     */
    fun notifyInternetAvailable() {
        queueScope.launch {
            resumeInternetPausedTasks()
        }
    }

    /**
     * 合并目标任务ID与已准备的载荷ID
     */
    private suspend fun mergeWithPreparedPayloads(pausedTaskIds: List<String>): List<String> {
        // Starts from the paused ids and appends, in getAllSorted order, the ids of prepared
        // payloads that still have paused task data. distinct then removes any repeated id before
        // returning.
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
        return merged.distinct() // 去重
    }

    /**
     * Cancels the processor loop, then the whole scope, which also cancels running task coroutines
     * and monitors. Finally it cancels the waiting tasks in the progress manager and empties the
     * queue.
     */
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
        // pausedTasksData also holds the data of running tasks, since launchTask stores each
        // started task there. Clearing it also drops those entries and those of tasks waiting for
        // internet.
        val count = pausedTasksForWiFi.size
        pausedTasksForWiFi.clear()
        pausedTasksData.clear()
        Logger.d(TAG, "✅ 已清空 $count 个暂停的WiFi任务")
        isWaitingForWiFiConnection = false
    }

    /**
     * 启动队列处理器（事件驱动模式 + 定时检查）
     */
    private fun startQueueProcessor() {
        // Runs until this job or queueScope is cancelled. Each pass either handles one channel
        // event or, if none arrives within 50 ms, invokes QueueProcessorStep. The loop therefore
        // wakes even when no event was sent, as after a batch submit or a resume.
        queueProcessorJob = queueScope.launch {
            Logger.d(TAG, "🔥 队列处理器已启动（事件驱动模式）")

            // 事件驱动循环（带定时兜底检查）
            while (isActive) {
                try {
                    // 等待事件或定时超时（每 50ms 检查一次槽位）
                    select<Unit> {
                        taskQueueEventChannel.onReceive { event ->
                            handleQueueEvent(event)
                        }
                        onTimeout(50) {
                            // 定时检查：防止丢失事件导致槽位空闲
                            QueueProcessorStep(this@TaskQueueManager)()
                        }
                    }
                } catch (e: Exception) {
                    // Catches a failed pass, waits 1 s and loops again. If the scope was
                    // cancelled, delay throws CancellationException and the loop ends.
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
    internal suspend fun handleQueueEvent(event: TaskQueueEvent) {
        // TaskAdded starts at most one task, and SlotAvailable at most min(slots,
        // maxConcurrentTasks). TaskRemoved only logs. Shutdown cancels the processor loop, which
        // is the coroutine running this handler.
        when (event) {
            is TaskQueueEvent.TaskAdded -> {
                Logger.d(TAG, "📥 [事件] 任务已添加: ${event.task.taskId}")
                // 如果有空槽位，立即尝试启动
                if (runningTaskCount.get() < maxConcurrentTasks) {
                    // Polls the queue head, which need not be the task in the event. If its
                    // dependencies are not met it is offered back, and this event starts nothing.
                    val task = taskQueue.poll()
                    if (task != null && canExecuteTask(task)) {
                        launchTask(task)
                    } else if (task != null) {
                        taskQueue.offer(task)
                    }
                }
            }

            is TaskQueueEvent.SlotAvailable -> {
                Logger.d(TAG, "✅ [事件] 有可用执行槽位: ${event.availableSlots}")
                // 立即尝试填充可用槽位
                repeat(minOf(event.availableSlots, maxConcurrentTasks)) {
                    // Rechecks the count each round because launchTask raises it at once. A head
                    // blocked by dependencies is offered back and polled again in the next round.
                    if (runningTaskCount.get() < maxConcurrentTasks) {
                        val task = taskQueue.poll()
                        if (task != null && canExecuteTask(task)) {
                            launchTask(task)
                        } else if (task != null) {
                            taskQueue.offer(task)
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
        // Drains cancelChannel for the life of queueScope and logs each id; nothing else in this
        // class reads the channel.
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
    internal suspend fun canExecuteTask(task: QueuedTask): Boolean {
        // Example: a task depending on A and B runs only when both appear in the progress
        // manager's active tasks with state SUCCESS. If B is missing from that map, or the map is
        // null, the check fails and the caller offers the task back.
        val dependencies = dependenciesLock.withLock {
            taskDependencies[task.taskId]
        }

        if (dependencies == null || dependencies.isEmpty()) {
            return true
        }

        return dependencies.all { depId ->
            val depTask = progressManager.activeTasks.value?.get(depId)
            depTask?.state == GlobalProgressManager.TaskState.SUCCESS
        }
    }

    /**
     * 任务暂停异常
     */
    private class TaskPausedException(message: String) : Exception(message)

    /**
     * 启动任务（使用 try-finally 在任务结束时更新计数器，暂停的任务除外）
     */
    internal fun launchTask(task: QueuedTask) {
        // 原子增加计数器: before the coroutine starts, so the processor can't fill one free slot twice
        runningTaskCount.incrementAndGet()
        /**
         * The count was raised before launch, so the processor's next check already sees the slot
         * as taken. pausedTasksData gets the task before anything can pause it, so the resume code
         * finds the data it needs.
         */
        queueScope.launch {
            // 将任务数据保存到 pausedTasksData 中
            pausedTasksData[task.taskId] = task

            // Registers this coroutine's own Job so cancelTask and cancelAllRunningTasks can
            // cancel it; inside launch, coroutineContext[Job] is not null.
            runningTasksLock.withLock {
                runningTasks[task.taskId] = coroutineContext[Job]!!
            }

            Logger.d(
                TAG,
                "开始执行任务: ${task.taskId} (${task.title}), 当前运行数: ${runningTaskCount.get()}"
            )

            // 追踪任务开始
            UserActionTracker.trackAction(
                "Task_Start",
                mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name,
                    "title" to task.title
                )
            )

            // Only the pause handler sets this. The finally block reads it to skip cleanup, which
            // leaves the task in pausedTasksData and its Job in runningTasks for the resume code.
            var isPaused = false
            try {
                try {
                    progressManager.updateProgress(
                        taskId = task.taskId,
                        progress = 5,
                        status = context.getString(R.string.task_queue_preparing)
                    )

                    // 执行任务并获取结果（带重试机制）
                    val success = executeTaskWithRetry(task)
                    // Example: a successful task whose id starts with cloud_task_ shows the
                    // cloud-submitted text, a successful local task shows the completed text, and
                    // a failure shows the failed text, which is also toasted below.
                    val statusMessage = if (!success) {
                        context.getString(R.string.task_queue_failed)
                    } else if (task.metadata["isCloudTask"] == true ||
                        task.taskId.startsWith("cloud_task_")
                    ) {
                        // 在线任务显示"已提交"
                        context.getString(R.string.task_queue_cloud_submitted)
                    } else {
                        // 离线任务显示"已完成"
                        context.getString(R.string.task_queue_completed)
                    }

                    // 通过 completeTask 结束任务进度
                    progressManager.completeTask(
                        taskId = task.taskId,
                        success = success,
                        message = statusMessage
                    )

                    // 追踪任务完成结果
                    UserActionTracker.trackAction(
                        if (success) "Task_Success" else "Task_Failed",
                        mapOf(
                            "taskId" to task.taskId,
                            "taskType" to task.taskType.name,
                            "title" to task.title
                        )
                    )

                    // 如果失败，显示 Toast 提示
                    if (!success) {
                        Logger.d(TAG, "任务失败，显示Toast提示")
                        showToastOnMainThread(
                            context.getString(R.string.task_queue_failed) + ": " + task.title
                        )
                    }

                    Logger.d(TAG, "任务执行完成: ${task.taskId}, 成功=$success")
                } catch (e: CancellationException) {
                    // Caught before the general Exception handler, so a cancelled task is reported
                    // as cancelled rather than failed; the finally block still frees its slot.
                    Logger.d(TAG, "任务被取消: ${task.taskId}")
                    progressManager.cancelTask(task.taskId)
                } catch (e: TaskPausedException) {
                    Logger.w(TAG, "任务已暂停: ${task.taskId}, 原因: ${e.message}")

                    // 追踪任务暂停
                    UserActionTracker.trackAction(
                        "Task_Paused",
                        mapOf(
                            "taskId" to task.taskId,
                            "taskType" to task.taskType.name,
                            "reason" to (e.message ?: "未知原因")
                        )
                    )

                    // 暂停时减少计数器
                    runningTaskCount.decrementAndGet()
                    Logger.d(
                        TAG,
                        "任务已暂停，计数器已递减: ${task.taskId}, 当前运行数: ${runningTaskCount.get()}"
                    )

                    // 直接返回，跳过 finally 中的清理
                    isPaused = true
                    // Leaves through the finally block with isPaused set. The counter was already
                    // lowered above, so the slot frees up while the task waits.
                    return@launch
                } catch (e: Exception) {
                    Logger.e(TAG, "任务执行异常: ${task.taskId}", e)

                    // 追踪任务异常
                    UserActionTracker.trackAction(
                        "Task_Exception",
                        mapOf(
                            "taskId" to task.taskId,
                            "taskType" to task.taskType.name,
                            "error" to (e.message ?: "未知错误"),
                            "errorType" to e::class.java.simpleName
                        )
                    )

                    val errorMessage = context.getString(
                        R.string.task_queue_exception,
                        NetworkManager.getErrorMessage(e)
                    )
                    progressManager.completeTask(
                        taskId = task.taskId,
                        success = false,
                        message = errorMessage
                    )

                    // 记录错误到日志
                    Logger.e(TAG, "任务异常，显示Toast提示: ${e.message}", e)

                    // 显示 Toast 提示
                    showToastOnMainThread(
                        context.getString(R.string.task_queue_failed) + ": " + task.title
                    )
                }
            } finally {
                // 非暂停情况下，在 Job 结束时更新计数器
                if (!isPaused) {
                    // Runs after a normal, failed or cancelled end. It frees the slot, forgets the
                    // job and the dependency list, and launches LaunchTaskSlotAvailable with the
                    // number of free slots if any. Example: a cap of 3 with 1 task still running
                    // gives 2 free slots.
                    pausedTasksData.remove(task.taskId)
                    runningTaskCount.decrementAndGet()
                    runningTasksLock.withLock {
                        runningTasks.remove(task.taskId)
                    }

                    // 清理依赖关系
                    dependenciesLock.withLock {
                        taskDependencies.remove(task.taskId)
                    }

                    // 检查是否还有等待中的任务可以启动
                    val availableSlots = maxConcurrentTasks - runningTaskCount.get()
                    if (availableSlots > 0) {
                        queueScope.launch {
                            LaunchTaskSlotAvailable(this@TaskQueueManager, availableSlots)(this)
                        }
                    }

                    Logger.d(
                        TAG,
                        "任务清理完成: ${task.taskId}, 当前运行数: ${runningTaskCount.get()}, 可用槽位: $availableSlots"
                    )
                }
            }
        }
    }

    /**
     * Creates a new MainScope on each call and shows the toast on the main thread, so background
     * task coroutines can report failures.
     */
    private fun showToastOnMainThread(message: String) {
        MainScope().launch(Dispatchers.Main) {
            ToastUtils.showToast(context, message)
        }
    }

    // Decides from the task type and its metadata whether the task needs an internet connection.
    private fun requiresInternetNetwork(
        taskType: GlobalProgressManager.TaskType,
        metadata: Map<String, Any> = emptyMap()
    ): Boolean {
        // The when returns a value and has no else, so it names each TaskType it can receive.
        // Generate tasks and clipboard import return true; local data, settings, calendar, usage
        // and WiFi tasks return false.
        return when (taskType) {
            WEATHER_GENERATE, QUOTE_GENERATE, WORD_CARD_GENERATE -> true

            FILE_MANAGEMENT, BOOKMARK_LOAD, READ_TIME_LOAD,
            CALENDAR_GENERATE, SYSTEM_SETTINGS,
            WIFI_OPERATION, USAGE_STATS_GENERATE -> false

            // Example: extension PDF lowercases to pdf and needs internet; txt needs it only when
            // mode is comic.
            FILE_IMPORT -> {
                val fileExtension = (metadata["fileExtension"] as? String)?.lowercase()
                    ?: context.getString(R.string.empty_string)

                val isComicMode = metadata["mode"] == "comic"
                val isDocumentFile = fileExtension in listOf("pdf", "mobi")

                val needsInternet = isDocumentFile || isComicMode

                Logger.d("TaskQueueManager",
                    context.getString(
                        R.string.task_queue_file_import_type, fileExtension, needsInternet)
                            + if (isComicMode) " (漫画模式)" else ""
                )

                needsInternet
            }

            // Internet is needed unless the extension is one of the listed local formats and the
            // mode is not comic. Example: epub gives false, epub in comic mode gives true, and a
            // missing extension gives true because null is not in the set.
            IMAGE_IMPORT, TEXT_TO_IMAGE, HOT_NEWS_READ, AUDIO_IMPORT, URL_IMPORT -> {
                val fileExtension = (metadata["fileExtension"] as? String)?.lowercase()
                val mode = (metadata["mode"] as? String)?.lowercase()

                val localFileFormats = setOf("txt", "epub", "bin", "xtg", "xth", "xtc", "xtch", "xtcg")

                val isLocalFileFormat = fileExtension in localFileFormats
                val isComicMode = mode == "comic"

                !(isLocalFileFormat && !isComicMode)
            }

            CLIPBOARD_IMPORT -> true
        }
    }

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
        // Decides from the device link and the task's kind whether internet is needed, and runs
        // the backend phase once; cloud tasks finish there. It then checks the device link and
        // runs operation up to maxRetries + 1 times. Each time it parks the task it throws
        // TaskPausedException, which launchTask treats as a pause, not a failure.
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
        val currentSsid = wifiManager.isConnectedToPushNetwork()
        
        // 通过backendOperation/requiresBackendPhase检查是否需要后台阶段
        val hasBackendPhase = task.backendOperation != null || task.requiresBackendPhase
        
        // 检查是否是热点直推功能（离线任务）
        val fileExtension = (task.metadata["fileExtension"] as? String)?.lowercase()
        // The mode is lowercased before the comparison, so Comic and comic both count as comic
        // mode.
        val mode = (task.metadata["mode"] as? String)?.lowercase()
        val isComicMode = mode == "comic"
        // Example: a FILE_IMPORT with extension TXT, not in comic mode, while on the push network,
        // skips the internet check. The same file as IMAGE_IMPORT goes through
        // requiresInternetNetwork instead.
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
        
        // The branches below cover the push-network flag and backendCompleted. Both true: push
        // now. Both false: internet check, pausing if there is none. Off the network with the
        // backend done: continue. On the network with the backend pending: pause if there is no
        // internet.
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
                // The pause registers the id with the internet monitor before throwing, so
                // resumeInternetPausedTasks can later re-offer the data kept in pausedTasksData.
                if (!hasInternet) {
                    Logger.w("TaskQueueManager", "⚠️ 无可用互联网，任务暂停等待: ${task.taskId}")
                    pauseTaskAndWaitForInternet(task.taskId)
                    throw TaskPausedException(context.getString(R.string.task_queue_waiting_internet))
                }
                
                // 确保互联网可用（根据连接类型采用不同策略）
                val internetAvailable = ensureInternetAvailability(task.taskId)
                // When this fails, ensureInternetAvailability has already shown the no-network
                // toast and completed the task as failed.
                if (!internetAvailable) {
                    return false
                }
                
                progressManager.clearWaitingForInternet(task.taskId)
                Logger.d("TaskQueueManager", "✅ 互联网可用，开始后台处理: ${task.taskId}")
            } else if (!currentSsid || task.backendCompleted) {
                // 未连接AP但后台已完成，当前阶段无需互联网
                Logger.d("TaskQueueManager", "✅ 当前阶段无需互联网，继续执行: ${task.taskId}")
            } else {
                // 已连接AP但后台未完成：需要互联网
                if (!NetworkManager.isInternetAvailable()) {
                    // Unlike the off-network case, progress is set to 5 % with the AP-specific
                    // text before pausing.
                    Logger.w("TaskQueueManager", "⚠️ 已连接AP但无互联网，任务暂停等待互联网: ${task.taskId}")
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
            // backendCompleted lives on the task object, so after a pause and resume the same
            // object skips this phase.
            Logger.d("TaskQueueManager", "🔧 优先执行业务阶段，准备完成后再处理连接")
            UserActionTracker.trackStep("Task_Backend_Start", mapOf(
                "taskId" to task.taskId,
                "taskType" to task.taskType.name
            ))

            // executeBackendPhase returns true when no backendOperation is set, so a task flagged
            // requiresBackendPhase but without an operation passes straight through.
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
            // Set before any device check, so a later pause for the hotspot does not run the
            // backend phase again.
            task.backendCompleted = true
            
            // 云端任务：后台完成即表示提交成功，直接返回成功，不执行推送到设备
            if (isCloudTask) {
                // Cloud tasks end here with success; no device connection is checked.
                Logger.d("TaskQueueManager", "✅ 云端任务已提交，直接完成，不执行推送: ${task.taskId}")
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
            // Reached after a resume. Cloud tasks are finished at once; other tasks continue to
            // the device check.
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
        // Without LAN or the push network, the task is marked ready to push and parked.
        // pauseTaskAndRequestHotspot either prompts the user or defers the prompt while a backend
        // phase runs elsewhere.
        if (!deviceConnected) {
            Logger.d("TaskQueueManager", "⚠️ 设备尚未连接，提示用户选择连接方式: ${task.taskId}")
            progressManager.markReadyForPush(task.taskId, context.getString(R.string.task_queue_ready_to_push))

            // 暂停任务，等待用户连接热点
            pauseTaskAndRequestHotspot(task.taskId)
            throw TaskPausedException(
                context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
            )
        }

        // The device is reachable from here, so the ready-for-push flag and earlier transfer
        // statistics are cleared before connecting.
        progressManager.clearReadyForPush(task.taskId)

        // 重置传输状态
        progressManager.clearTransferStats(task.taskId)
        
        // 2. 确保E-Paper连接（LAN优先）
        Logger.d("TaskQueueManager", "步骤: 确保E-Paper连接（LAN优先）")
        UserActionTracker.trackStep("Task_Connect_EPaper_Start", mapOf(
            "taskId" to task.taskId,
            "taskType" to task.taskType.name
        ))
        val connected = ensureEPaperConnection(task.taskId)
        if (!connected) {
            // 如果任务已被暂停（等待WiFi连接），这是预期行为，暂停任务而不是失败
            val isPaused = pausedTasksForWiFi.contains(task.taskId)
            // The failure path of ensureEPaperConnection calls pauseTaskAndRequestHotspot, which
            // leaves this id in pausedTasksForWiFi, so the pause branch is the usual one. The
            // failure branch is taken when the id has left the set in the meantime, for example
            // through clearPausedWiFiTasks.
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
        Logger.d("TaskQueueManager", "✅ E-Paper连接已就绪，模式: $connectionMode")
        
        // 重试逻辑
        var lastError: String? = null
        // 0..maxRetries is inclusive: the default of 2 gives 3 attempts with 2000 ms between them,
        // at most 4000 ms of waiting.
        for (attempt in 0..task.maxRetries) {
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
                // A false result and a thrown exception both count as a failed attempt; only
                // success leaves the loop early. CancellationException is rethrown below, so
                // job.cancel still stops the loop.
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
                
                // A message containing ENONET or the matching text, or any SocketException, is
                // treated as the device WiFi dropping. Status and progress are reset below, and
                // the loop moves to the next attempt as for any other error.
                lastError = e.message ?: "未知错误"
                Logger.e("TaskQueueManager", "任务执行异常: ${task.taskId}, 尝试 ${attempt + 1}/${task.maxRetries + 1}", e)
                UserActionTracker.trackAction("Task_Operation_Exception", mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name,
                    "attempt" to (attempt + 1),
                    "error" to lastError,
                    "errorType" to e.javaClass.simpleName
                ))
                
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
                // There is no delay after the last attempt, so the failure is reported at once.
                Logger.d("TaskQueueManager", "等待 ${task.retryDelayMs}ms 后重试...（静默）")
                delay(task.retryDelayMs)
            }
        }
        
        // 所有重试都失败
        Logger.e("TaskQueueManager", "任务执行失败，已重试${task.maxRetries}次: ${task.taskId}, 最后错误: $lastError")
        return false
    }

    /**
     * Returns true at once when internet is present. Otherwise it requests the network, waits 1 s
     * and checks once more. Each failure route shows the no-network toast and completes the task
     * as failed through notifyNoInternet.
     */
    private suspend fun ensureInternetAvailability(taskId: String): Boolean {
        Logger.d(TAG, "步骤: 检查移动/无线网络可用性")
        UserActionTracker.trackStep("Task_Check_Internet", mapOf("taskId" to taskId))

        if (NetworkManager.isInternetAvailable()) {
            Logger.d(TAG, "✅ 互联网连接可用")
            UserActionTracker.trackAction("Task_Internet_Available", mapOf("taskId" to taskId))
            return true
        }

        Logger.w(TAG, "⚠️ 无互联网连接，尝试请求网络资源")
        try {
            NetworkManager.requestAndHoldInternetNetwork(context)
            delay(1000)

            if (NetworkManager.isInternetAvailable()) {
                Logger.d(TAG, "✅ 互联网连接已建立")
                UserActionTracker.trackAction("Task_Internet_Connected", mapOf("taskId" to taskId))
                return true
            }

            UserActionTracker.trackAction("Task_Internet_Connect_Failed", mapOf("taskId" to taskId))
            notifyNoInternet(taskId)
            return false
        } catch (e: Exception) {
            Logger.e(TAG, "⚠️ 请求互联网网络异常", e)
            UserActionTracker.trackAction("Task_Internet_Request_Exception",
                mapOf("taskId" to taskId, "error" to (e.message ?: "未知错误"))
            )
            notifyNoInternet(taskId)
            return false
        }
    }

    /**
     * The toast needs the main thread, hence withContext. The task's progress is then reset to 0
     * and the task completed as failed.
     */
    private suspend fun notifyNoInternet(taskId: String) {
        withContext(Dispatchers.Main) {
            ToastUtils.showToast(context, context.getString(R.string.task_queue_need_mobile_network))
        }

        progressManager.updateProgress(taskId, 0, context.getString(R.string.task_queue_no_mobile_network))
        progressManager.completeTask(taskId, false,
            context.getString(R.string.task_queue_need_mobile_network_connection))
    }

    private fun updateWifiConnectedStatus(
        taskId: String,
        modeOverride: DeviceEndpointProvider.ConnectionMode? = null
    ) {
        // An explicit mode wins. With null, the text follows DeviceEndpointProvider.isHotspotMode,
        // so LAN is reported whenever the endpoint is not in hotspot mode.
        val messageResId = when (modeOverride) {
            DeviceEndpointProvider.ConnectionMode.HOTSPOT -> {
                R.string.task_queue_wifi_connected_hotspot
            }

            DeviceEndpointProvider.ConnectionMode.LAN -> {
                R.string.task_queue_wifi_connected_lan
            }

            // Without an override, use the endpoint's current mode
            null -> {
                if (DeviceEndpointProvider.isHotspotMode(context)) {
                    R.string.task_queue_wifi_connected_hotspot
                } else {
                    R.string.task_queue_wifi_connected_lan
                }
            }
        }

        val message = context.getString(messageResId)
        progressManager.updateWiFiStatus(taskId, message)
    }

    /**
     * Either a usable LAN or a connection to the push network counts as ready;
     * ensureEPaperConnection then chooses between them.
     */
    private fun isDeviceConnectionReady(): Boolean {
        val lanReady = wifiManager.isLanReady()
        val connectedToPushNetwork = wifiManager.isConnectedToPushNetwork()
        return lanReady || connectedToPushNetwork
    }

    private suspend fun executeBackendPhase(task: QueuedTask): Boolean {
        // No backend operation means nothing to run, so success is returned without touching
        // activeBackendTasks.
        val backendOperation = task.backendOperation ?: return true
        // Counts this phase so that isBackendProcessing defers hotspot prompts while it runs.
        activeBackendTasks.incrementAndGet()
        progressManager.updateProgress(task.taskId, 5, context.getString(R.string.task_queue_backend_phase_running))

        return try {
            backendOperation(task.taskId).also { success ->
                if (!success) {
                    progressManager.updateProgress(task.taskId, 0, context.getString(R.string.task_queue_backend_phase_failed))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "后台阶段执行异常: ${task.taskId}", e)
            UserActionTracker.trackAction("Task_Backend_Exception",
                mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name,
                    "error" to (e.message ?: "未知错误"),
                    "errorType" to e::class.java.simpleName
                )
            )
            progressManager.updateProgress(task.taskId, 0, context.getString(R.string.task_queue_backend_phase_failed))
            false
        } finally {
            // Runs once the last active backend task has finished
            if (activeBackendTasks.decrementAndGet() <= 0) {
                // Runs when the last concurrent backend phase ends and releases the held internet
                // network in a separate coroutine. Example: with two phases running, the first to
                // finish drops the count to 1 and keeps the network; the second drops it to 0 and
                // releases it.
                queueScope.launch {
                    NetworkManager.releaseInternetNetwork(context)
                }
            }
        }
    }

    /**
     * Counts work that still needs the device, leaving out excludeTaskId: tasks in PUSHING or
     * READY_TO_PUSH state, queued tasks with no backend phase or with a prepared payload, and
     * tasks waiting for WiFi. Example: 1 pushing, 0 ready, 2 queued and 1 paused give a total of
     * 4.
     */
    internal fun checkPendingPushTasks(excludeTaskId: String? = null): Pair<Int, PendingTaskCounts> {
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
        
        val queuedPushTasks = taskQueue.count { task ->
            if (task.taskId == excludeTaskId) {
                Logger.d(TAG, "  - ${task.taskId}: 排除（当前任务）")
                return@count false
            }
            // A queued backend task counts only once its payload is prepared.
            if (!task.requiresBackendPhase) {
                Logger.d(TAG, "  - ${task.taskId}: 计入（非后台任务）")
                return@count true
            }
            val hasPayload = preparedPayloadStore.peek(task.taskId) != null
            Logger.d(TAG, "  - ${task.taskId}: ${if (hasPayload) "计入" else "跳过"}（后台任务，hasPayload=$hasPayload）")
            hasPayload
        }
        Logger.d(TAG, "队列等待推送的任务: $queuedPushTasks 个")
        
        // With no exclusion the set size is used directly; otherwise the current id is left out of
        // the count.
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

        // The total comes first in the Pair, which is what requestManualHotspotDisconnect
        // destructures.
        return (pushingTasks + readyToPushTasks + queuedPushTasks + pausedTasks) to counts
    }
    
    private suspend fun handlePostTransferCleanup(
        task: QueuedTask,
        connectionMode: DeviceEndpointProvider.ConnectionMode
    ) {
        // Only hotspot transfers with disconnectAfterHotspot set reach the pending-task check. In
        // both outcomes below the connection is kept and the result is only logged.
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
            // add returns false for an id that is already waiting, so repeated pauses of one task
            // do not prompt twice.
            Logger.d(TAG, "任务 $taskId 已处于热点等待状态，跳过重复提示")
            return
        }

        isWaitingForWiFiConnection = true

        // 检查后台是否仍在处理
        if (isBackendProcessing()) {
            // While another backend phase runs, the prompt is deferred. Example: 2 backend phases
            // and 1 task already deferred give the counts 2 and 2 in the status text, since the
            // current task is added to the deferred count.
            val backendCount = activeBackendTasks.get()
            val pendingCount = deferredHotspotTasks.size + 1  // +1 包括当前任务
            val waitMessage = context.getString(
                R.string.task_queue_wait_backend_before_hotspot,
                "E-Paper"
            ) + " (云端处理: ${backendCount}个, 等待连接: ${pendingCount}个)"

            Logger.d(TAG, "⏳ 后台处理尚未完成（${backendCount} 个任务），延迟显示热点请求: $taskId")
            Logger.d(TAG, "📊 当前延迟的热点请求数: $pendingCount")
            // 更新状态为等待后台完成
            progressManager.updateWiFiStatus(taskId, waitMessage)
            progressManager.updateProgress(taskId, 60, waitMessage)
            // 将任务添加到延迟列表（任务保持在暂停状态，不会被重复提示）
            deferredHotspotTasksMap[taskId] = Unit
            // The deferred id stays in pausedTasksForWiFi; flushDeferredHotspotRequests shows its
            // prompt once no backend phase is running.
            return
        }

        showHotspotRequestDialog(taskId)
    }

    /**
     * 检查后台是否仍在处理
     */
    private fun isBackendProcessing(): Boolean {
        // True while any executeBackendPhase call is between its increment and its finally block.
        return activeBackendTasks.get() > 0
    }

    /**
     * 显示热点连接请求对话框
     */
    private suspend fun showHotspotRequestDialog(taskId: String) {
        // 从延迟列表中移除
        deferredHotspotTasksMap.remove(taskId)

        // The id was removed from the deferred set above, so a later flush does not prompt for it
        // again; status and 70 % progress follow.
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
        wifiManager.startLanMonitoring {
            // When the LAN monitor reports LAN, the WiFi-paused tasks are resumed through the same
            // path as after a hotspot connection.
            Logger.d(TAG, "✅ 后台检测到LAN可用，尝试恢复任务")
            resumeWiFiPausedTasks()
        }
        
        // 通知UI显示热点请求对话框
        // UI层会处理对话框显示和用户交互
        withContext(Dispatchers.Main) {
            // The listener is called on the main thread; this method returns without waiting for
            // the user.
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
            // putIfAbsent returns the previous value. A non-null result means the task was already
            // waiting, so the status update and monitor start are skipped.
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
        // A loop that is still active is reused; a finished or null job lets a new loop start.
        val existingJob = internetMonitorJob
        if (existingJob != null && existingJob.isActive) {
            // 监控任务已经在运行
            return
        }
        internetMonitorJob = queueScope.launch {
            // Every 3 s it resumes tasks if internet is present, then stops once no task waits.
            // Example: internet returns at the first check, resumeInternetPausedTasks clears the
            // set, and the loop ends after the following 3 s delay.
            while (isActive) {
                if (NetworkManager.isInternetAvailable()) {
                    resumeInternetPausedTasks()
                }
                delay(3000) // 每3秒检查一次
                
                // 没有等待互联网的任务时退出监控
                if (pausedTasksForInternet.isEmpty()) {
                    break
                }
            }
            // Cleared on exit so startInternetMonitor launches a fresh loop for later pauses.
            internetMonitorJob = null
        }
    }

    /**
     * 恢复等待互联网的任务
     */
    private suspend fun resumeInternetPausedTasks() {
        // Takes a snapshot, then clears the set, so the monitor loop sees it empty. Ids without
        // saved data are dropped. The rest lose their internet-wait mark and are offered back to
        // the queue without a TaskAdded event.
        val pausedTasks = pausedTasksForInternet.toList()
        pausedTasksForInternetMap.clear()

        if (pausedTasks.isEmpty()) {
            return
        }

        Logger.d(TAG, "🔄 恢复等待互联网的任务: ${pausedTasks.size}")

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
            // Nothing is flushed while a backend phase runs; the deferred ids wait for a later
            // call.
            return
        }

        // The set is copied and cleared before prompting. Ids that have left pausedTasksForWiFi in
        // the meantime are skipped below.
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
        val alreadyConnecting = synchronized(this) {
            // Test-and-set under the monitor lock: the first caller sees false and sets the flag,
            // and a concurrent caller sees true and gets the connecting message at once.
            isHotspotConnecting.also { if (!it) isHotspotConnecting = true }
        }
        if (alreadyConnecting) {
            callback(false, context.getString(R.string.task_queue_connecting_hotspot, "E-Paper"))
            return
        }

        queueScope.launch {
            preparedPayloadStore.clearExpired(PREPARED_PAYLOAD_TTL_MS)
            // 没有等待WiFi的任务时，回退到已准备好且仍处于暂停状态的任务
            val queuedTaskIds = pausedTasksForWiFi.toList().ifEmpty {
                // If no task waits for WiFi, falls back to the ids of prepared payloads that still
                // have paused data, in getAllSorted order.
                preparedPayloadStore.getAllSorted()
                    .map { it.taskId }
                    .filter { pausedTasksData.containsKey(it) }
            }
            // With nothing to push, the flag is cleared here, because this return comes before the
            // try whose finally would clear it.
            if (queuedTaskIds.isEmpty()) {
                isHotspotConnecting = false
                withContext(Dispatchers.Main) {
                    callback(false, context.getString(R.string.main_wifi_status_connect_failed))
                }
                return@launch
            }

            // Already set before launch. The finally block clears it on every later path,
            // including the LAN early return.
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
                val result = wifiManager.connectToWiFiHotspotWithStabilityCheck()

                val connected = result is WiFiConnectionResult.Success

                // 处理LAN接管信号
                // 如果热点连接返回null网络，说明在AP连接过程中LAN已可用
                // 此时应停止热点请求流程，转向LAN模式
                if (result is WiFiConnectionResult.Success && result.network == null) {
                    // A Success with a null network means LAN became usable during the AP attempt.
                    // tryLanConnection is called, the cap rises to 10, statuses switch to LAN and
                    // paused tasks are resumed before success is reported.
                    Logger.d(TAG, "✅ AP连接过程中检测到LAN可用，已切换到LAN模式")
                    // 触发LAN连接
                    wifiManager.tryLanConnection()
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

                // An Error result supplies its message as the reason; any other non-success result
                // uses the generic connect-failed text.
                val statusMessage = if (connected) {
                    context.getString(R.string.main_wifi_connect_success_ready)
                } else {
                    val reason = (result as? WiFiConnectionResult.Error)?.message
                        ?: context.getString(R.string.main_wifi_status_connect_failed)
                    context.getString(R.string.main_wifi_connect_failed_with_reason, reason)
                }

                // On success the cap drops to 3 before resuming, so the resumed tasks start under
                // the hotspot limit.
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
                // Runs on every exit from the try, including the LAN return and caught errors, so
                // a later call can start a new attempt.
                isHotspotConnecting = false
            }
        }
    }

    fun requestManualHotspotDisconnect(callback: (success: Boolean, message: String) -> Unit) {
        queueScope.launch {
            try {
                // Refuses to disconnect while any task still needs the device; the count is the
                // total from checkPendingPushTasks with nothing excluded.
                val (pendingCount) = checkPendingPushTasks()
                if (pendingCount > 0) {
                    // 有待推送任务，不允许断开热点
                    val blockedMessage = context.getString(R.string.main_hotspot_disconnect_blocked, pendingCount)
                    withContext(Dispatchers.Main) {
                        callback(false, blockedMessage)
                    }
                    return@launch
                }
                Logger.d("TaskQueueManager", "🔌 用户请求手动断开热点")
                // Disconnects, then notifies NetworkManager. An exception from either is reported
                // to the callback as a failure, on the main thread.
                wifiManager.forceDisconnectFromHotspotSuspend("用户手动断开")
                NetworkManager.notifyHotspotDisconnected()
                withContext(Dispatchers.Main) {
                    callback(true, context.getString(R.string.main_hotspot_disconnect_success))
                }
            } catch (e: Exception) {
                Logger.e("TaskQueueManager", "断开热点失败", e)
                val errorMessage = e.localizedMessage ?: context.getString(R.string.main_wifi_status_connect_failed)
                val failedMessage = context.getString(R.string.main_hotspot_disconnect_failed, errorMessage)
                withContext(Dispatchers.Main) {
                    callback(false, failedMessage)
                }
            }
        }
    }

    suspend fun ensureEPaperConnection(taskId: String): Boolean {
        // Cancels any scheduled automatic hotspot disconnect first, since this task still needs
        // the connection.
        wifiManager.cancelSmartHotspotDisconnect("任务 $taskId 需要继续使用热点")
        // The push network is tried first: useHotspotEndpoint is called and the cap drops to 3. A
        // LAN monitor is also started; its callback raises the cap to 10, reports LAN and launches
        // EnsureEPaperConnection on queueScope.
        if (wifiManager.isConnectedToPushNetwork()) {
            Logger.d("TaskQueueManager", "✅ E-Paper AP已连接，切换到HOTSPOT模式")
            DeviceEndpointProvider.useHotspotEndpoint()
            adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.HOTSPOT)
            updateWifiConnectedStatus(taskId, DeviceEndpointProvider.ConnectionMode.HOTSPOT)
            progressManager.updatePhaseProgress(
                taskId,
                GlobalProgressManager.TransferPhase.PUSH,
                0,
                context.getString(R.string.task_queue_ready_to_push)
            )
            // The callback moves concurrency and status to LAN but leaves the AP connection up.
            // EnsureEPaperConnection is launched on queueScope instead of running inside the callback.
            wifiManager.startLanMonitoring {

                Logger.d("TaskQueueManager", "✅ [后台监控] LAN检测成功，切换到LAN模式（保持AP连接）")

                adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.LAN)

                updateWifiConnectedStatus(taskId, DeviceEndpointProvider.ConnectionMode.LAN)

                queueScope.launch { EnsureEPaperConnection(this@TaskQueueManager)(this) }
            }
            return true
        }

        // A fresh LAN check confirms the earlier detection and points the endpoint at the device.
        if (wifiManager.isLanReady() && wifiManager.tryLanConnection()) {
            // Reached only when both LAN checks pass; concurrency then goes to 10 and the push
            // phase starts at 0.
            Logger.d("TaskQueueManager", "✅ E-Paper LAN可用，切换到LAN模式")
            adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.LAN)
            updateWifiConnectedStatus(taskId, DeviceEndpointProvider.ConnectionMode.LAN)
            progressManager.updatePhaseProgress(taskId, GlobalProgressManager.TransferPhase.PUSH, 0, context.getString(R.string.task_queue_ready_to_push))
            return true
        }

        // With no link, the app does not connect on its own. The task is marked waiting at 60 %
        // and parked, and the false result makes executeTaskWithRetry check the pause set.
        Logger.d("TaskQueueManager", "⚠️ 未检测到E-Paper连接，APP不主动连接热点/不请求requestNetwork，等待用户手动连接")

        progressManager.updateWiFiStatus(taskId, context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper"))
        progressManager.updateProgress(taskId, 60, context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper"))
        pauseTaskAndRequestHotspot(taskId)
        return false
    }

    /**
     * Disconnects the device WiFi with progress at 100 %, then waits 1 s; errors are logged, not
     * rethrown.
     */
    private suspend fun disconnectEPaper(taskId: String) {
        try {
            Logger.d("TaskQueueManager", "🔌 断开E-Paper WiFi...")
            progressManager.updateProgress(taskId, 100, "断开E-Paper WiFi...")

            wifiManager.disconnectWiFi()

            Logger.d("TaskQueueManager", "✅ E-Paper WiFi已断开")

            delay(1000)

        } catch (e: Exception) {
            Logger.e("TaskQueueManager", "断开E-Paper WiFi失败", e)
        }
    }

    /**
     * The breakdown behind the total from checkPendingPushTasks, logged by
     * handlePostTransferCleanup.
     */
    data class PendingTaskCounts(
        val pushingTasks: Int,
        val readyToPushTasks: Int,
        val queuedPushTasks: Int,
        val pausedTasks: Int
    )

    /**
     * Messages for taskQueueEventChannel, taken one at a time by handleQueueEvent in the processor
     * loop.
     */
    sealed class TaskQueueEvent {
        /** A task was added to the queue. */
        data class TaskAdded(val task: QueuedTask) : TaskQueueEvent()
        /** A task was removed from the queue. */
        data class TaskRemoved(val taskId: String) : TaskQueueEvent()
        /** Concurrency slots became available. */
        data class SlotAvailable(val availableSlots: Int) : TaskQueueEvent()
        /** The queue manager is shutting down. */
        object Shutdown : TaskQueueEvent()
    }

    // ============================================================================
    // TASK SUBMISSION PARAMETERS
    // ============================================================================

    /**
     * Parameters for task submission.
     */
    data class TaskSubmissionParams(
        val taskType: GlobalProgressManager.TaskType,
        val title: String,
        val priority: TaskPriority = TaskPriority.NORMAL,
        val maxRetries: Int = DEFAULT_MAX_RETRIES,
        val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
        val dependsOn: List<String> = emptyList(),
        val metadata: Map<String, Any> = emptyMap(),
        val requiresBackendPhase: Boolean = false,
        val backendOperation: (suspend (taskId: String) -> Boolean)? = null,
        val disconnectOnHotspot: Boolean = true,
        val operation: suspend (taskId: String) -> Boolean
    )
}
