package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.service.PushModeNotificationListener
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TaskQueueManager private constructor(context: Context) {

    fun setWiFiFailureListener(listener: WiFiConnectionFailureListener?) {
        wifiFailureListener = listener
        Logger.d(TAG, "🔥 WiFi连接失败监听器" + if (listener != null) "已注册" else "已移除")
    }

    /**
     * This is always an application context, because the constructor is private and getInstance
     * passes applicationContext.
     */
    private val context = context
    private val progressManager = GlobalProgressManager.getInstance(this.context)
    private val deviceApi = DeviceAPI.getInstance(this.context)
    private val preparedPayloadStore = PreparedPayloadStore(this.context)

    // Lazy获取WiFiManager，首次使用时才创建
    private val wifiManager: com.calnolia.xtplushpaper.wifi.WiFiManager by lazy {
        com.calnolia.xtplushpaper.wifi.WiFiManager.getInstance(this.context)
    }

    // 后台服务（绑定时设置，解绑时清除）
    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    @Volatile
    private var internetMonitorJob: Job? = null

    @Volatile
    private var isHotspotConnecting: Boolean = false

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
     * This is a key view of a ConcurrentHashMap. Use it for contains, remove and iteration only;
     * add entries through the map, because the view's add throws UnsupportedOperationException.
     */
    private val pausedTasksForInternet: MutableSet<String> = pausedTasksForInternetMap.keys

    // 等待WiFi的暂停任务
    private val pausedTasksForWiFi = java.util.concurrent.CopyOnWriteArraySet<String>()  // 存储taskId

    // 暂停任务数据集合 - 保存被暂停的任务完整数据：taskId -> QueuedTask
    private val pausedTasksData = java.util.concurrent.ConcurrentHashMap<String, QueuedTask>()

    // 延后执行的热点任务集合：taskId集合
    private val deferredHotspotTasksMap = java.util.concurrent.ConcurrentHashMap<String, Unit>()
    /**
     * A key view like pausedTasksForInternet, so add entries through deferredHotspotTasksMap.
     */
    private val deferredHotspotTasks: MutableSet<String> = deferredHotspotTasksMap.keys

    // 任务队列（按优先级排序）- 使用并发安全的 PriorityBlockingQueue
    // 排序依据：isHotspotMode > priority > submitTime
    val taskQueue = PriorityBlockingQueue<QueuedTask>(100, Comparator { t1, t2 ->
        val hotspot1 = t1.metadata["isHotspotMode"] == true
        val hotspot2 = t2.metadata["isHotspotMode"] == true
        // Order: hotspot-mode tasks first, then higher priority.value first (the operands are
        // swapped to sort descending), then earlier submitTime. A task counts as hotspot only when
        // metadata["isHotspotMode"] is exactly true.
        when {
            hotspot1 != hotspot2 -> if (hotspot1) -1 else 1
            t1.priority != t2.priority -> t2.priority.value.compareTo(t1.priority.value)
            else -> t1.submitTime.compareTo(t2.submitTime)
        }
    })

    // 正在执行的任务（由 Mutex 保护 Map 操作）
    private val runningTasks = mutableMapOf<String, Job>()
    /**
     * runningTasks is a plain map, so every access must hold this lock.
     */
    private val runningTasksLock = Mutex()
    internal val runningTaskCount = AtomicInteger(0)
    // 当前正在执行后端阶段的任务数
    private val activeBackendTasks = AtomicInteger(0)

    // 最大并发数（普通模式）
    var maxConcurrentTasks = DEFAULT_MAX_CONCURRENT_TASKS

    /**
     * With SupervisorJob, one failing task coroutine does not cancel the scope or the other tasks.
     */
    private val queueScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var queueProcessorJob: Job? = null
    // 任务取消通道
    private val cancelChannel = Channel<String>(Channel.UNLIMITED)

    // 任务调度事件通道：新任务入队时唤醒执行循环
    private val taskQueueEventChannel = Channel<TaskQueueEvent>(Channel.UNLIMITED)

    // 任务依赖管理：存储任务依赖关系
    private val taskDependencies = mutableMapOf<String, List<String>>()  // key: taskId, value: 依赖的taskId列表
    private val dependenciesLock = Mutex()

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

        // 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
        private const val PREPARED_PAYLOAD_TTL_MS = 30 * 60 * 1000L

        @Volatile
        private var INSTANCE: TaskQueueManager? = null

        fun getInstance(context: Context): TaskQueueManager {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold an
                // Activity. The second null check stops two threads from building two instances.
                INSTANCE ?: TaskQueueManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * This block runs after the property initializers above, so the queue, channels and scope
     * already exist when the processors start.
     */
    init {
        // Expired prepared payloads are dropped before the processors can pick up work.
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
        val task = QueuedTask(
            id = taskId,
            type = taskType,
            title = title,
            priority = priority,
            maxRetries = maxRetries,
            retryDelayMs = retryDelayMs,
            metadata = metadata,
            operation = operation,
            submitTime = System.currentTimeMillis(),
            requiresBackendPhase = requiresBackendPhase,
            backendOperation = backendOperation,
            disconnectOnHotspot = disconnectOnHotspot
        )

        // 保存依赖关系
        if (dependsOn.isNotEmpty()) {
            queueScope.launch {
                // The write runs on queueScope under dependenciesLock, and submitTask returns
                // without waiting for it.
                dependenciesLock.withLock {
                    taskDependencies[taskId] = dependsOn
                }
            }
        }
        // PriorityBlockingQueue is unbounded, so offer never blocks or rejects. The 100 above is
        // only the initial capacity.
        taskQueue.offer(task)
        Logger.d(TAG, "任务已加入队列: $taskId ($title), 优先级: $priority, 队列长度: ${taskQueue.size}")
        UserActionTracker.trackAction("Task_Submit", mapOf(
            "taskId" to taskId,
            "taskType" to taskType.name,
            "title" to title,
            "priority" to priority.name,
            "requiresBackend" to requiresBackendPhase
        ))
        // submitTask is not suspending, so the send is launched. The channel is UNLIMITED, so the
        // send never waits.
        queueScope.launch {
            taskQueueEventChannel.send(TaskQueueEvent.TaskAdded(task))
        }
        // The queue dump is only written when more than one task is queued.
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
        // The progress entry gets queueStatus and requiresBackend, which override the same keys
        // from the caller. The queued task keeps the caller's metadata unchanged.
        progressManager.startTask(taskId, taskType, title, finalMetadata)
        progressManager.updateProgress(taskId, 0, context.getString(R.string.task_queue_queued))
        progressManager.updateQueueStats()
    }

}
