/*
 * Tracks every active task in one process-wide map keyed by task id. Each change is mirrored to UI
 * observers (StateFlow and LiveData) and to a per-task Android progress notification. A task
 * enters through startTask in the RUNNING state and is moved by the update, mark and clear
 * methods. It leaves through completeTask or cancelTask, which remove it after a one-second delay.
 * Each mutator reads the current TaskProgress, writes back a modified copy, then calls
 * updateLiveData, which republishes the snapshot and recomputes queue statistics. updateTaskState
 * and cancelTask check state changes with TaskStateMachine, and UnifiedPhaseProgress maps transfer
 * phases into fixed bands of overall progress.
 */
package com.calnolia.xtplushpaper.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 全局进度通知管理器（单例）
 * 
 * 职责：
 * - 多任务进度追踪（taskMap）
 * - UI通知（StateFlow / LiveData）
 * - 系统通知管理（每个任务独立的通知ID）
 * - 任务状态管理
 */
class GlobalProgressManager private constructor(internal val context: Context) {

    companion object {
        private const val TAG = "GlobalProgressManager"
        /**
         * All progress and completion notifications are posted on this one channel, which init
         * creates before anything is shown.
         */
        private const val CHANNEL_ID = "global_progress_channel"

        // 单例模式：使用volatile和synchronized确保线程安全的单次实例化
        @Volatile
        private var INSTANCE: GlobalProgressManager? = null

        /**
         * 获取单例实例
         * @param context 应用Context
         * @return GlobalProgressManager单例
         */
        fun getInstance(context: Context): GlobalProgressManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two racing threads from each building
            // one. Only the application context is kept, so the singleton never holds on to an
            // Activity a caller passes in.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GlobalProgressManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }



    // 使用StateFlow管理任务状态
    private val _activeTasksFlow = MutableStateFlow<Map<String, TaskProgress>>(emptyMap())
    /**
     * Read-only view for collectors. updateLiveData sets it to a fresh snapshot of taskMap
     * directly from whichever thread calls a mutator. A StateFlow skips values equal to its
     * current one, so an update that leaves every TaskProgress unchanged emits nothing.
     */
    val activeTasksFlow: StateFlow<Map<String, TaskProgress>> = _activeTasksFlow.asStateFlow()

    // 保留LiveData用于向后兼容
    @Deprecated("使用activeTasksFlow替代", ReplaceWith("activeTasksFlow"))
    private val _activeTasks = MutableLiveData<Map<String, TaskProgress>>()
    /**
     * Carries the same snapshots as activeTasksFlow, but they arrive later through mainHandler,
     * because LiveData.setValue must run on the main thread. It holds no value until the first
     * update.
     */
    val activeTasks: LiveData<Map<String, TaskProgress>> = _activeTasks

    /**
     * Single source of truth for task data. Every mutator replaces an entry with a copy rather
     * than changing it, and observers only ever receive copies of this map.
     */
    private val taskMap = ConcurrentHashMap<String, TaskProgress>()

    // 队列统计信息StateFlow
    private val _taskQueueStatsFlow = MutableStateFlow<TaskQueueStats?>(null)
    val taskQueueStatsFlow: StateFlow<TaskQueueStats?> = _taskQueueStatsFlow.asStateFlow()

    // 保留LiveData用于向后兼容
    @Deprecated("使用taskQueueStatsFlow替代", ReplaceWith("taskQueueStatsFlow"))
    private val _taskQueueStats = MutableLiveData<TaskQueueStats>()
    val taskQueueStats: LiveData<TaskQueueStats> = _taskQueueStats

    /**
     * Moves LiveData updates and toasts onto the main thread, whichever thread the public methods
     * are called from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 已提示过云端提交 Toast 的 taskId，每个 taskId 只提示一次。
     */
    private val cloudSubmitToastShown: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // 使用唯一的通知ID计数器，确保多任务时每个任务有独立的通知
    private var currentNotificationId = System.currentTimeMillis().toInt()

    // 通知管理器
    private val notificationManager: NotificationManager by lazy {
        // Resolved on first use, which happens in init through createNotificationChannel.
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The channel must exist before any notify call on it, so it is created once when the
     * singleton is built.
     */
    init {
        createNotificationChannel()
        Logger.d(TAG, "GlobalProgressManager 初始化完成")
    }

    /**
     * 任务进度数据类
     */
    data class TaskProgress(
        val taskId: String,
        val taskType: TaskType,
        val title: String,
        val status: String,
        val progress: Int, // 0-100
        val currentStep: Int = 0,
        val totalSteps: Int = 1,
        val wifiStatus: String = "", // WiFi状态信息
        val startTime: Long = System.currentTimeMillis(),
        val completeTime: Long = 0L,
        val state: TaskState = TaskState.RUNNING, // 统一的任务状态机
        val notificationId: Int = 0,
        val metadata: Map<String, Any> = emptyMap(),
        val isReadyForPush: Boolean = false, // 已准备好推送
        val isWaitingForInternet: Boolean = false, // 等待互联网
        // 传输进度统计字段（用于实时展示传输速率）
        val transferPhase: TransferPhase? = null, // 当前传输阶段（上传、下载、推送等）
        val transferBytes: Long = 0L, // 已传输字节数
        val transferTotalBytes: Long = 0L, // 总字节数
        val transferSpeedBytesPerSec: Long = 0L // 传输速度（字节/秒）
    )

    /**
     * 统一的任务状态机
     * 所有状态变化必须通过此状态机，确保状态转换合法
     */
    enum class TaskState {
        /**
         * startTask gives every new task RUNNING. No entry in the transition table leads into
         * QUEUED, and PREPARING is reachable only from QUEUED. A task started through startTask
         * therefore never reaches either state through updateTaskState.
         */
        QUEUED,              // 已入队
        PREPARING,           // 准备中
        BACKEND_PROCESSING,  // 云端处理中（无需设备）
        WAITING_INTERNET,    // 等待互联网
        WAITING_WIFI,        // 等待WiFi（设备已连接热点）
        READY_TO_PUSH,       // 待推送（已准备好，等待用户确认）
        PUSHING,             // 推送中
        RUNNING,             // 运行中
        SUCCESS,             // 成功
        ERROR,               // 错误
        CANCELLED            // 已取消
    }

    /**
     * 传输阶段枚举
     * 用于统一管理上传、下载、推送等阶段的进度和状态
     */
    enum class TransferPhase {
        /**
         * Each phase maps one-to-one onto a UnifiedPhaseProgress.PhaseRange band.
         * updatePhaseProgress also uses the phase to pick which step of getSteps becomes current.
         */
        UPLOAD,          // 上传阶段
        AI_PROCESSING,    // AI处理阶段（生成中）
        DOWNLOAD,         // 下载阶段
        PUSH              // 推送阶段
    }

    /**
     * 统一的阶段进度管理器
     * 提供阶段信息和进度计算的统一接口
     */
    object UnifiedPhaseProgress {
        /**
         * 阶段进度范围定义
         */
        enum class PhaseRange(val startProgress: Int, val endProgress: Int, val progressRange: Int) {
            /**
             * The bands are contiguous and together cover 0 to 100. In each entry progressRange
             * equals endProgress minus startProgress, and calculateTotalProgress reads only
             * startProgress and progressRange.
             */
            UPLOAD(0, 10, 10),        // 上传：0-10%
            AI_PROCESSING(10, 35, 25), // AI处理：10-35%
            DOWNLOAD(35, 50, 15),     // 下载：35-50%
            PUSH(50, 100, 50)          // 推送：50-100%
        }
        
        /**
         * 计算真实进度
         * @param phase 阶段类型
         * @param phaseProgress 阶段内进度（0-100）
         * @return 真实进度（0-100）
         */
        fun calculateTotalProgress(phase: TransferPhase, phaseProgress: Int): Int {
            // The when is exhaustive over TransferPhase, so adding a phase forces a matching band
            // here.
            val range = when (phase) {
                TransferPhase.UPLOAD -> PhaseRange.UPLOAD
                TransferPhase.AI_PROCESSING -> PhaseRange.AI_PROCESSING
                TransferPhase.DOWNLOAD -> PhaseRange.DOWNLOAD
                TransferPhase.PUSH -> PhaseRange.PUSH
            }
            // Integer arithmetic truncates. DOWNLOAD at 60 gives 35 + 60*15/100 = 35 + 9 = 44, and
            // AI_PROCESSING at 50 gives 10 + 1250/100 = 22. The input is not clamped, so callers
            // must keep phaseProgress within 0..100; 120 in PUSH would give 110.
            return range.startProgress + (phaseProgress * range.progressRange / 100)
        }
    }

    /**
     * 任务状态机工具类
     * 提供状态转换验证和状态显示名称获取
     */
    object TaskStateMachine {
        // 各状态允许转换到的目标状态
        private val allowedTransitions: Map<TaskState, Set<TaskState>> = mapOf(
            TaskState.QUEUED to setOf(TaskState.PREPARING, TaskState.CANCELLED),
            TaskState.PREPARING to setOf(TaskState.BACKEND_PROCESSING, TaskState.WAITING_INTERNET, TaskState.WAITING_WIFI, TaskState.READY_TO_PUSH, TaskState.PUSHING, TaskState.ERROR, TaskState.CANCELLED),
            TaskState.BACKEND_PROCESSING to setOf(TaskState.WAITING_INTERNET, TaskState.READY_TO_PUSH, TaskState.ERROR, TaskState.CANCELLED),
            TaskState.WAITING_INTERNET to setOf(TaskState.BACKEND_PROCESSING, TaskState.READY_TO_PUSH, TaskState.ERROR, TaskState.CANCELLED),
            // WAITING_WIFI 可以转换到 READY_TO_PUSH 或 PUSHING
            TaskState.WAITING_WIFI to setOf(TaskState.READY_TO_PUSH, TaskState.PUSHING, TaskState.ERROR, TaskState.CANCELLED),
            TaskState.READY_TO_PUSH to setOf(TaskState.PUSHING, TaskState.WAITING_WIFI, TaskState.ERROR, TaskState.CANCELLED),
            // PUSHING 可以转换到 SUCCESS、ERROR 或 CANCELLED
            TaskState.PUSHING to setOf(TaskState.SUCCESS, TaskState.ERROR, TaskState.CANCELLED),
            TaskState.SUCCESS to setOf(),
            TaskState.ERROR to setOf(),
            TaskState.CANCELLED to setOf(),
            TaskState.RUNNING to setOf(TaskState.BACKEND_PROCESSING, TaskState.WAITING_INTERNET, TaskState.WAITING_WIFI, TaskState.READY_TO_PUSH, TaskState.PUSHING, TaskState.SUCCESS, TaskState.ERROR, TaskState.CANCELLED)
        )
        
        /**
         * 验证状态转换是否合法
         * @param from 当前状态（必须非null）
         * @param to 目标状态（必须非null）
         * @param isOfflineTask 是否为离线任务（离线任务可以从QUEUED直接转换到PUSHING、WAITING_WIFI或READY_TO_PUSH）
         * @return 是否允许转换
         */
        fun canTransition(from: TaskState, to: TaskState, isOfflineTask: Boolean = false): Boolean {
            // 状态未变化，总是允许（幂等操作）
            if (from == to) return true
            
            // 特殊处理：离线任务可以从QUEUED直接转换到PUSHING、WAITING_WIFI或READY_TO_PUSH
            if (isOfflineTask && from == TaskState.QUEUED) {
                // Only QUEUED gets this shortcut; from any other state an offline task follows the
                // same table as an online one. For example, QUEUED to PUSHING is refused normally
                // but allowed when isOfflineTask is true.
                if (to == TaskState.PUSHING || to == TaskState.WAITING_WIFI || to == TaskState.READY_TO_PUSH) {
                    return true
                }
            }
            
            // 检查是否在允许的转换表中
            return allowedTransitions[from]?.contains(to) ?: false
        }
        
        /**
         * 执行状态转换
         * @param from 当前状态
         * @param to 目标状态
         * @param isOfflineTask 是否为离线任务
         * @return 转换后的状态，如果非法则返回原状态
         */
        fun transition(from: TaskState, to: TaskState, isOfflineTask: Boolean = false): TaskState {
            // A bad transition never throws. The caller gets the old state back and must compare
            // it with the request to know the change was refused. Same-state requests always pass,
            // because canTransition returns true when from equals to.
            return if (canTransition(from, to, isOfflineTask)) {
                Logger.d("TaskStateMachine", "✅ 状态转换: $from -> $to (isOfflineTask=$isOfflineTask)")
                to
            } else {
                Logger.w("TaskStateMachine", "⚠️ 非法的状态转换: $from -> $to (isOfflineTask=$isOfflineTask)")
                from // 非法转换，保持原状态
            }
        }
        
        /**
         * 获取状态的显示名称
         * @param state 任务状态（必须非null）
         * @return 显示名称
         */
        fun getStateDisplayName(state: TaskState, context: Context, taskType: TaskType? = null): String {
            // A null taskType counts as online, so PREPARING then shows the online wording.
            val isOfflineTask = taskType?.isOfflineTask ?: false
            return when (state) {
                TaskState.QUEUED -> context.getString(R.string.task_queue_queued)
                TaskState.PREPARING -> {
                    if (isOfflineTask) {
                        context.getString(R.string.task_queue_preparing_offline)
                    } else {
                        context.getString(R.string.task_queue_preparing)
                    }
                }
                // Both this entry and WAITING_WIFI fill their format argument with the fixed
                // device label "E-Paper". PUSHING and RUNNING share the same processing text, so
                // the two cannot be told apart from the label alone.
                TaskState.BACKEND_PROCESSING -> context.getString(R.string.task_queue_wait_backend_before_hotspot, "E-Paper")
                TaskState.WAITING_INTERNET -> context.getString(R.string.task_queue_waiting_internet)
                TaskState.WAITING_WIFI -> context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
                TaskState.READY_TO_PUSH -> context.getString(R.string.task_queue_ready_to_push)
                TaskState.PUSHING -> context.getString(R.string.global_progress_status_processing)
                TaskState.SUCCESS -> context.getString(R.string.task_queue_completed)
                TaskState.ERROR -> context.getString(R.string.task_queue_failed)
                TaskState.CANCELLED -> context.getString(R.string.global_progress_status_cancelled)
                TaskState.RUNNING -> context.getString(R.string.global_progress_status_processing)
            }
        }
    }

    /**
     * 任务类型枚举
     * 
     * 注意：每个TaskType定义了其默认步骤列表，实际步骤由 getSteps(context, metadata) 动态生成
     */
    enum class TaskType(
        val displayName: String, 
        val icon: String, 
        val steps: List<String>,
        val isOfflineTask: Boolean = false // 标记是否为离线任务（需要设备硬件）
    ) {
        /** 精读任务（热点新闻精读） */
        HOT_NEWS_READ("精读任务", "📖", listOf("云端处理", "提交云端任务"), isOfflineTask = false),
        /**
         * 文件导入
         * 注意：步骤列表会根据 metadata 中的 fileExtension、mode 和 isHotspotMode 动态调整
         */
        FILE_IMPORT("文件导入", "📁", listOf("上传", "云端处理", "提交云端任务"), isOfflineTask = false),
        /** 文件管理：只有同步单步 */
        FILE_MANAGEMENT("文件管理", "📂", listOf("同步"), isOfflineTask = true),
        /** 书签加载：只有连接设备并获取单步 */
        BOOKMARK_LOAD("书签加载", "🔖", listOf("连接设备并获取"), isOfflineTask = true),
        /** 时长统计：只有连接设备并获取单步 */
        READ_TIME_LOAD("时长统计", "⏱️", listOf("连接设备并获取"), isOfflineTask = true),
        /** 系统设置：只有连接设备并配置单步 */
        SYSTEM_SETTINGS("系统设置", "⚙️", listOf("连接设备并配置"), isOfflineTask = true),
        /** 图片导入 */
        IMAGE_IMPORT("图片导入", "🖼️", listOf("上传", "云端处理", "提交云端任务"), isOfflineTask = false),
        /** 音频导入 */
        AUDIO_IMPORT("音频导入", "🎵", listOf("上传", "云端处理", "提交云端任务"), isOfflineTask = false),
        /** 链接导入：无上传 */
        URL_IMPORT("链接导入", "🔗", listOf("云端处理", "提交云端任务"), isOfflineTask = false),
        /** 剪贴板导入：无上传 */
        CLIPBOARD_IMPORT("剪贴板导入", "📋", listOf("云端处理", "提交云端任务"), isOfflineTask = false),
        /** 文生图：无上传 */
        TEXT_TO_IMAGE("文生图", "🎨", listOf("云端处理", "提交云端任务"), isOfflineTask = false),
        /** 日历生成：生成+推送两个步骤 */
        CALENDAR_GENERATE("日历生成", "📅", listOf("生成", "推送"), isOfflineTask = true),
        /** 名言生成：生成+推送两个步骤 */
        QUOTE_GENERATE("名言生成", "💭", listOf("生成", "推送"), isOfflineTask = false),
        /** 天气生成：获取+推送两个步骤 */
        WEATHER_GENERATE("天气生成", "🌤️", listOf("获取", "推送"), isOfflineTask = false),
        /** WiFi操作：只有连接单步 */
        WIFI_OPERATION("WiFi操作", "📡", listOf("连接"), isOfflineTask = true),
        /** 单词卡生成：只有提交云端单步 */
        WORD_CARD_GENERATE("单词卡生成", "📚", listOf("提交云端任务"), isOfflineTask = false),
        /** 统计生成：生成+提交云端两个步骤 */
        USAGE_STATS_GENERATE("统计生成", "📊", listOf("生成", "提交云端任务"), isOfflineTask = true);

        /**
         * Returns the localized resource name used in notifications. The displayName constructor
         * value is a fixed label, and this method does not return it.
         */
        fun getDisplayName(context: Context): String {
            return when (this) {
                HOT_NEWS_READ -> context.getString(R.string.task_type_hot_news_read)
                FILE_IMPORT -> context.getString(R.string.task_type_file_import)
                FILE_MANAGEMENT -> context.getString(R.string.task_type_file_management)
                BOOKMARK_LOAD -> context.getString(R.string.task_type_bookmark_load)
                READ_TIME_LOAD -> context.getString(R.string.task_type_read_time_load)
                SYSTEM_SETTINGS -> context.getString(R.string.task_type_system_settings)
                IMAGE_IMPORT -> context.getString(R.string.task_type_image_import)
                AUDIO_IMPORT -> context.getString(R.string.task_type_audio_import)
                URL_IMPORT -> context.getString(R.string.task_type_url_import)
                CLIPBOARD_IMPORT -> context.getString(R.string.task_type_clipboard_import)
                TEXT_TO_IMAGE -> context.getString(R.string.task_type_text_to_image)
                CALENDAR_GENERATE -> context.getString(R.string.task_type_calendar_generate)
                QUOTE_GENERATE -> context.getString(R.string.task_type_quote_generate)
                WEATHER_GENERATE -> context.getString(R.string.task_type_weather_generate)
                WIFI_OPERATION -> context.getString(R.string.task_type_wifi_operation)
                WORD_CARD_GENERATE -> context.getString(R.string.task_type_word_card_generate)
                USAGE_STATS_GENERATE -> context.getString(R.string.task_type_usage_stats_generate)
            }
        }

        /**
         * 获取任务步骤列表（根据 metadata 动态调整）
         * 
         * - 热点模式（isHotspotMode=true）：处理后下载并推送到E-Paper
         * - 其他情况：处理后提交云端任务
         * 
         * @param context Context
         * @param metadata 元数据映射，包含 fileExtension、mode、isHotspotMode 等信息
         * @return 步骤列表
         */
        fun getSteps(context: Context, metadata: Map<String, Any> = emptyMap()): List<String> {
            // A missing key and a non-Boolean value both mean non-hotspot, so only a real Boolean
            // true switches to the download-and-push variants.
            val isHotspotMode = (metadata["isHotspotMode"] as? Boolean) ?: false
            
            return when (this) {
                FILE_MANAGEMENT -> listOf(context.getString(R.string.task_step_sync))
                BOOKMARK_LOAD -> listOf(context.getString(R.string.task_step_connect_and_get))
                READ_TIME_LOAD -> listOf(context.getString(R.string.task_step_connect_and_get))
                SYSTEM_SETTINGS -> listOf(context.getString(R.string.task_step_connect_and_config))
                
                HOT_NEWS_READ -> {
                    Logger.d(TAG, "HOT_NEWS_READ getSteps: isHotspotMode=$isHotspotMode, metadata=$metadata")
                    if (isHotspotMode) {
                        // 热点模式：云端处理 -> 下载 -> 推送
                        listOf(context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_download), context.getString(R.string.task_step_push))
                    } else {
                        // 云端处理 -> 提交云端任务
                        listOf(context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_submit_cloud))
                    }
                }
                
                // The extension check ignores case, because "PDF" is lowered to "pdf" before the
                // comparison. An extension of "docx" without comic mode yields only the push step,
                // whatever isHotspotMode says. A "pdf" in hotspot mode yields upload, understand,
                // download and push.
                FILE_IMPORT -> {
                    val fileExtension = metadata["fileExtension"] as? String ?: ""
                    val ext = fileExtension.lowercase()
                    // The Any? value is compared to the String with equals, so a non-String value
                    // stored under "mode" never matches.
                    val isJumpToPdfPage = (metadata["mode"] == "comic")
                    val needsDownload = ext in listOf("pdf", "mobi") || isJumpToPdfPage
                    
                    if (!needsDownload) {
                        // 仅需推送
                        listOf(context.getString(R.string.task_step_push))
                    } else if (isHotspotMode) {
                        // 热点模式：上传 -> 云端处理 -> 下载 -> 推送
                        listOf(context.getString(R.string.task_step_upload), context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_download), context.getString(R.string.task_step_push))
                    } else {
                        // 上传 -> 云端处理 -> 提交云端任务
                        listOf(context.getString(R.string.task_step_upload), context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_submit_cloud))
                    }
                }
                
                // Has the same lists as FILE_IMPORT's download branches, but with no extension or
                // mode check.
                IMAGE_IMPORT -> {
                    val hotspotMode = isHotspotMode
                    if (hotspotMode) {
                        // 热点模式：上传 -> 云端处理 -> 下载 -> 推送
                        listOf(context.getString(R.string.task_step_upload), context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_download), context.getString(R.string.task_step_push))
                    } else {
                        // 上传 -> 云端处理 -> 提交云端任务
                        listOf(context.getString(R.string.task_step_upload), context.getString(R.string.task_step_ai_understand),context.getString(R.string.task_step_submit_cloud))
                    }
                }

                // Uses the transcribe label in place of understand; updatePhaseProgress also
                // matches that label for AI_PROCESSING.
                AUDIO_IMPORT -> {
                    val hotspotMode = isHotspotMode
                    if (hotspotMode) {
                        // 热点模式：上传 -> 转写 -> 下载 -> 推送
                        listOf(context.getString(R.string.task_step_upload), context.getString(R.string.task_step_ai_transcribe), context.getString(R.string.task_step_download), context.getString(R.string.task_step_push))
                    } else {
                        // 上传 -> 转写 -> 提交云端任务
                        listOf(context.getString(R.string.task_step_upload), context.getString(R.string.task_step_ai_transcribe), context.getString(R.string.task_step_submit_cloud))
                    }
                }
                
                // These types have no upload step, so an UPLOAD phase update for them falls back
                // to step 0 in updatePhaseProgress.
                URL_IMPORT, CLIPBOARD_IMPORT -> {
                    val hotspotMode = isHotspotMode
                    if (hotspotMode) {
                        // 热点模式：云端处理 -> 下载 -> 推送
                        listOf(context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_download), context.getString(R.string.task_step_push))
                    } else {
                        // 云端处理 -> 提交云端任务
                        listOf(context.getString(R.string.task_step_ai_understand), context.getString(R.string.task_step_submit_cloud))
                    }
                }
                
                // The paint label is the third AI label that updatePhaseProgress recognises for
                // AI_PROCESSING.
                TEXT_TO_IMAGE -> {
                    val hotspotMode = isHotspotMode
                    if (hotspotMode) {
                        // 热点模式：生成图片 -> 下载 -> 推送
                        listOf(context.getString(R.string.task_step_ai_paint), context.getString(R.string.task_step_download), context.getString(R.string.task_step_push))
                    } else {
                        // 生成图片 -> 提交云端任务
                        listOf(context.getString(R.string.task_step_ai_paint), context.getString(R.string.task_step_submit_cloud))
                    }
                }
                
                // From here to the end of the when, the lists are fixed and ignore metadata,
                // including isHotspotMode. Every branch of this when returns at least one step,
                // and updatePhaseProgress relies on that when it clamps a step index.
                CALENDAR_GENERATE -> {
                    // 生成 -> 推送
                    listOf(context.getString(R.string.task_step_generate), context.getString(R.string.task_step_push))
                }
                QUOTE_GENERATE -> {
                    // 生成 -> 推送
                    listOf(context.getString(R.string.task_step_generate), context.getString(R.string.task_step_push))
                }
                WEATHER_GENERATE -> {
                    // 获取 -> 推送
                    listOf(context.getString(R.string.task_step_get), context.getString(R.string.task_step_push))
                }
                
                WIFI_OPERATION -> {
                    // 单步：连接
                    listOf(context.getString(R.string.task_step_connect))
                }
                // A single step, so markSubmittedToCloud finds the submit label at index 0 and
                // marks that step complete.
                WORD_CARD_GENERATE -> {
                    listOf(context.getString(R.string.task_step_submit_cloud))
                }
                USAGE_STATS_GENERATE -> {
                    // 生成 -> 提交云端任务
                    listOf(context.getString(R.string.task_step_generate), context.getString(R.string.task_step_submit_cloud))
                }
            }
        }
    }
    
    /**
     * 任务队列统计信息数据类
     */
    data class TaskQueueStats(
        val totalTasks: Int = 0,
        val runningTasks: Int = 0,
        val completedTasks: Int = 0,
        val failedTasks: Int = 0,
        val queuedTasks: Int = 0,
        val backendProcessingTasks: Int = 0,
        val readyToPushTasks: Int = 0,
        val waitingInternetTasks: Int = 0
    )

    /**
     * 开始任务
     * 
     * @param taskId 任务ID
     * @param taskType 任务类型
     * @param title 任务标题
     * @param metadata 元数据映射，用于动态调整步骤列表
     */
    fun startTask(taskId: String, taskType: TaskType, title: String, metadata: Map<String, Any> = emptyMap()) {
        Logger.d(TAG, "🚀 启动任务: $taskId")
        Logger.d(TAG, "   类型: ${taskType.getDisplayName(context)}")
        Logger.d(TAG, "   标题: $title")
        /**
         * The step count is logged from getSteps with the same metadata that sets totalSteps
         * below, so the two agree.
         */
        Logger.d(TAG, "   步骤数: ${taskType.getSteps(context, metadata).size}")
        
        // 统计任务启动
        com.calnolia.xtplushpaper.tracker.UserActionTracker.trackAction("Progress_Task_Start", mapOf(
            "taskId" to taskId,
            "taskType" to taskType.name,
            "title" to title
        ))
        
        // 为每个任务生成唯一的通知ID，避免多任务时通知被覆盖
        val notificationId = synchronized(this) { ++currentNotificationId }

        /**
         * The id comes from currentNotificationId, incremented under the instance lock. That
         * counter starts from the low 32 bits of the current time, so it may be negative, and ++
         * wraps on overflow. The task starts at RUNNING, step 0 and progress 0, and progress 0
         * makes showNotification draw an indeterminate bar. totalSteps is fixed here and not
         * recomputed, although other methods rebuild the step list from the stored metadata.
         */
        val task = TaskProgress(
            taskId = taskId,
            taskType = taskType,
            title = title,
            status = context.getString(R.string.global_progress_status_processing),
            progress = 0,
            totalSteps = taskType.getSteps(context, metadata).size,
            state = TaskState.RUNNING,
            notificationId = notificationId,
            metadata = metadata
        )

        /**
         * Written before updateLiveData so that the published snapshot and the queue statistics
         * already include the new task.
         */
        taskMap[taskId] = task
        updateLiveData()
        showNotification(task)

    }

    /**
     * 更新任务进度
     */
    fun updateProgress(taskId: String, progress: Int, status: String) {
        // Unknown or already-removed ids are ignored silently; every mutator below follows the
        // same pattern.
        val task = taskMap[taskId] ?: return
        // State, step and transfer fields stay untouched. Progress is stored as given, with no
        // clamping, and a value of 0 turns the notification bar indeterminate.
        val updatedTask = task.copy(progress = progress, status = status)
        taskMap[taskId] = updatedTask

        updateLiveData()
        showNotification(updatedTask)

        Logger.d(TAG, "更新任务进度: $taskId, 进度: $progress%, 状态: $status")
    }

    /**
     * 标记该任务已提交云端
     */
    fun markSubmittedToCloud(taskId: String, status: String = context.getString(R.string.task_queue_cloud_submitted)) {
        // The default status is the localized cloud-submitted text, evaluated on each call.
        val task = taskMap[taskId] ?: return
        // 尝试更新为“提交云端任务”步骤，否则直接打到100%但不切状态
        val submitLabel = context.getString(R.string.task_step_submit_cloud)
        val steps = task.taskType.getSteps(context, task.metadata)
        // FILE_IMPORT of a "pdf" outside hotspot mode has the steps upload, understand and submit,
        // so index 2 is set to progress 100. A "docx" import has only the push step, so nothing
        // matches and the else branch sets 100 without moving the step.
        val lastIndex = steps.indexOfFirst { it.contains(submitLabel) }
        if (lastIndex >= 0) {
            updateStep(taskId, lastIndex, 100, status)
        } else {
            updateProgress(taskId, 100, status)
        }
        // Runs whichever branch was taken; the toast shows the same status text that was stored on
        // the task.
        notifyCloudSubmittedOnce(taskId, status)
    }

    /** 与 [markSubmittedToCloud] 一致：每 taskId 仅 Toast 一次 */
    private fun notifyCloudSubmittedOnce(taskId: String, status: String) {
        // add returns false when the id is already present, so a second call for the same task
        // only updates progress. Nothing in this class removes ids from the set, so a reused
        // taskId never toasts again.
        if (!cloudSubmitToastShown.add(taskId)) return
        // Toasts must be shown on the main thread; posting lets markSubmittedToCloud be called
        // from worker threads.
        mainHandler.post {
            ToastUtils.showToast(context, status)
        }
    }

    /**
     * 更新任务状态（使用统一状态机）
     * @param taskId 任务ID
     * @param newState 新状态
     * @param status 状态描述（可选），如果不提供，则根据转换后的状态自动生成
     */
    fun updateTaskState(taskId: String, newState: TaskState, status: String? = null) {
        // The offline flag comes from the task type, so only offline types get the QUEUED shortcut
        // in canTransition.
        val task = taskMap[taskId] ?: return
        
        // 验证状态转换，传递离线任务标记
        val validatedState = TaskStateMachine.transition(task.state, newState, isOfflineTask = task.taskType.isOfflineTask)
        
        // 统计状态变化
        if (task.state != validatedState) {
            // Tracking fires only on a real change into one of these six states. A refused
            // transition leaves validatedState equal to the old state and records nothing.
            val eventName = when (validatedState) {
                TaskState.BACKEND_PROCESSING -> "Backend_Processing"
                TaskState.WAITING_INTERNET -> "Waiting_Internet"
                TaskState.WAITING_WIFI -> "Waiting_WiFi"
                TaskState.READY_TO_PUSH -> "Ready_To_Push"
                TaskState.PUSHING -> "Pushing"
                TaskState.ERROR -> "Error"
                else -> null
            }
            if (eventName != null) {
                com.calnolia.xtplushpaper.tracker.UserActionTracker.trackAction("Progress_State_$eventName", mapOf(
                    "taskId" to taskId,
                    "taskType" to task.taskType.name,
                    "fromState" to task.state.name,
                    "toState" to validatedState.name
                ))
            }
        }
        
        // Written even when the transition was refused: the state stays, but the status text is
        // replaced. Both flags are rebuilt from the resulting state, so a task in SUCCESS asked
        // for READY_TO_PUSH keeps SUCCESS with isReadyForPush false. After every call the two
        // flags match the stored state.
        val updatedTask = task.copy(
            status = status ?: TaskStateMachine.getStateDisplayName(validatedState, context, task.taskType),
            state = validatedState,
            isReadyForPush = (validatedState == TaskState.READY_TO_PUSH),
            isWaitingForInternet = (validatedState == TaskState.WAITING_INTERNET)
        )
        taskMap[taskId] = updatedTask

        updateLiveData()
        showNotification(updatedTask)

        Logger.d(TAG, "✅ 任务状态更新: $taskId, ${task.state} -> $validatedState")
    }

    /**
     * 更新任务步骤
     * 
     * 使用copy()保留其他字段的值，避免覆盖已有的状态信息
     */
    fun updateStep(taskId: String, step: Int, progress: Int, status: String) {
        // Step and progress are stored as given. The step is not checked against totalSteps, and
        // the log below falls back to a placeholder name for an index outside the list.
        val task = taskMap[taskId] ?: return
        val updatedTask = task.copy(currentStep = step, progress = progress, status = status)
        taskMap[taskId] = updatedTask

        updateLiveData()
        showNotification(updatedTask)  // 更新通知

        Logger.d(TAG, "✅ 更新任务步骤: $taskId")
        // The step list is rebuilt from the stored metadata only to name the step in the log.
        val stepName = task.taskType.getSteps(context, task.metadata).getOrNull(step) ?: "未知"
        Logger.d(TAG, "   步骤: ${step + 1}/${task.totalSteps} ($stepName)")
        Logger.d(TAG, "   进度: $progress%")
        Logger.d(TAG, "   状态: $status")
    }

    /**
     * 更新WiFi状态
     */
    fun updateWiFiStatus(taskId: String, wifiStatus: String) {
        // Only the UI flows are refreshed. The notification does not show wifiStatus, so no new
        // one is posted.
        val task = taskMap[taskId] ?: return
        val updatedTask = task.copy(wifiStatus = wifiStatus)
        taskMap[taskId] = updatedTask

        updateLiveData()

        Logger.d(TAG, "✅ 更新WiFi状态: $taskId -> $wifiStatus")
    }

    /**
     * 更新统一阶段进度（支持所有阶段：上传、推送、下载、AI处理）
     * 
     * 只需传入 phase 参数区分阶段，方法内部统一处理进度计算和统计信息
     * 
     * @param taskId 任务ID
     * @param phase 传输阶段（UPLOAD/AI_PROCESSING/DOWNLOAD/PUSH）
     * @param phaseProgress 阶段内进度（0-100），内部自动映射到全局进度
     * @param status 状态描述
     * @param bytes 已传输字节数（可选）
     * @param totalBytes 总字节数（可选）
     * @param speedBytesPerSec 传输速度（字节/秒，可选）
     * @param onProgress 可选回调，接收阶段内进度
     */
    fun updatePhaseProgress(
        taskId: String, 
        phase: TransferPhase, 
        phaseProgress: Int, 
        status: String,
        bytes: Long = 0L,
        totalBytes: Long = 0L,
        speedBytesPerSec: Long = 0L,
        onProgress: ((Int) -> Unit)? = null
    ) {
        val task = taskMap[taskId] ?: return
        
        // 计算真实进度（内部自动映射）
        val totalProgress = UnifiedPhaseProgress.calculateTotalProgress(phase, phaseProgress)
        
        // 回调通知阶段内进度
        onProgress?.invoke(phaseProgress)
        
        // 统计阶段开始和完成
        val phaseName = when (phase) {
            TransferPhase.UPLOAD -> "Upload"
            TransferPhase.AI_PROCESSING -> "AI_Processing"
            TransferPhase.DOWNLOAD -> "Download"
            TransferPhase.PUSH -> "Push"
        }
        
        // 阶段开始（已传输不足1KB）
        if (bytes == 0L || bytes < 1024L) {
            // Fires on every call that reports fewer than 1024 bytes, including calls with no byte
            // counts at all such as updateAIProcessingProgress, so one phase can record several
            // start events.
            com.calnolia.xtplushpaper.tracker.UserActionTracker.trackStep("Transfer_${phaseName}_Start", mapOf(
                "taskId" to taskId,
                "taskType" to task.taskType.name,
                "totalBytes" to totalBytes
            ))
        }
        
        // 阶段完成（已传输字节数达到总字节数）
        if (totalBytes > 0 && bytes >= totalBytes) {
            // Needs a known total: with totalBytes 0 no completion event is sent, and every later
            // call at or past the total sends another one.
            com.calnolia.xtplushpaper.tracker.UserActionTracker.trackAction("Transfer_${phaseName}_Complete", mapOf(
                "taskId" to taskId,
                "taskType" to task.taskType.name,
                "totalBytes" to totalBytes,
                "speedBytesPerSec" to speedBytesPerSec
            ))
        }
        
        // 计算当前步骤索引（根据阶段和任务类型）
        val steps = task.taskType.getSteps(context, task.metadata)
        // Each step is matched either by the localized resource text or by a Chinese fragment that
        // also appears in the TaskType default labels, so lookup works with either source of
        // labels.
        val uploadStepName = context.getString(R.string.task_step_upload)
        val aiStepUnderstand = context.getString(R.string.task_step_ai_understand)
        val aiStepTranscribe = context.getString(R.string.task_step_ai_transcribe)
        val aiStepPaint = context.getString(R.string.task_step_ai_paint)
        val downloadStepName = context.getString(R.string.task_step_download)
        val pushStepName = context.getString(R.string.task_step_push)
        // For IMAGE_IMPORT in hotspot mode the steps are upload, understand, download and push. A
        // DOWNLOAD update selects index 2, and a PUSH update selects index 3.
        val currentStepIndex = when (phase) {
            // A type without an upload step points UPLOAD at step 0.
            TransferPhase.UPLOAD -> steps.indexOfFirst { it == uploadStepName || it.contains("上传") }.takeIf { it >= 0 } ?: 0
            TransferPhase.AI_PROCESSING -> {
                val aiStepIndex = steps.indexOfFirst {
                    it == aiStepUnderstand ||
                    it == aiStepTranscribe ||
                    it == aiStepPaint ||
                    it.contains("云端处理")
                }
                // Without an AI step, the step after upload is used, or 0 if there is no upload
                // step either. A "docx" FILE_IMPORT, whose only step is push, lands at 0.
                if (aiStepIndex >= 0) {
                    aiStepIndex
                } else {
                    // 如果找不到，使用上传步骤的下一步
                    steps.indexOfFirst { it == uploadStepName || it.contains("上传") }.takeIf { it >= 0 }?.plus(1) ?: 0
                }
            }
            // DOWNLOAD and PUSH fall back to the task's current step rather than 0, so the step
            // does not jump back when the label is absent.
            TransferPhase.DOWNLOAD -> steps.indexOfFirst { it == downloadStepName || it.contains("下载") }.takeIf { it >= 0 } ?: task.currentStep
            TransferPhase.PUSH -> steps.indexOfFirst { it == pushStepName || it.contains("推送") }.takeIf { it >= 0 } ?: task.currentStep
        }
        
        // Clamps the index into the list: a currentStep of 5 carried over from updateStep on a
        // two-step list becomes 1. steps is never empty, since every getSteps branch returns a
        // label, so the range 0..size-1 is always valid.
        val validStepIndex = currentStepIndex.coerceIn(0, steps.size - 1)
        
        // 更新传输统计字段
        val updatedTask = task.copy(
            status = status,
            progress = totalProgress,
            currentStep = validStepIndex,
            transferPhase = phase,
            transferBytes = bytes,
            transferTotalBytes = totalBytes,
            transferSpeedBytesPerSec = speedBytesPerSec
        )
        taskMap[taskId] = updatedTask
        
        updateLiveData()
        showNotification(updatedTask)

        val stepName = steps.getOrNull(validStepIndex) ?: "未知"
        Logger.d(TAG, "✅ 更新阶段进度: $taskId, 阶段: $phase, 步骤: ${validStepIndex + 1}/${steps.size} ($stepName), 阶段内: $phaseProgress%, 总进度: $totalProgress%")
    }

    /**
     * 更新传输速率统计（按字节数计算阶段内进度，内部调用 updatePhaseProgress）
     */
    fun updateTransferStats(taskId: String, phase: TransferPhase, bytes: Long, totalBytes: Long, speedBytesPerSec: Long, status: String? = null) {
        // Read only to keep the current status when none is passed; an unknown id returns before
        // anything is computed.
        val task = taskMap[taskId] ?: return
        // 512 of 2048 bytes gives 25. A negative count or one above the total is clamped to
        // 0..100, and a total of 0 reports 0. Float division keeps the fraction until the final
        // truncation.
        val phaseProgress = if (totalBytes > 0) {
            ((bytes.toFloat() / totalBytes) * 100).toInt().coerceIn(0, 100)
        } else {
            0
        }
        updatePhaseProgress(taskId, phase, phaseProgress, status ?: task.status, bytes, totalBytes, speedBytesPerSec)
    }

    /**
     * 更新AI处理阶段进度（内部调用 updatePhaseProgress）
     */
    fun updateAIProcessingProgress(taskId: String, progress: Int, status: String, onProgress: ((Int) -> Unit)? = null) {
        // No byte counts are passed, so each AI update zeroes the transfer byte, total and speed
        // fields and sends the start tracking event again.
        updatePhaseProgress(taskId, TransferPhase.AI_PROCESSING, progress, status, onProgress = onProgress)
    }

    /**
     * 更新上传阶段进度（内部调用 updatePhaseProgress）
     */
    fun updateUploadProgress(taskId: String, phaseProgress: Int, status: String, bytes: Long = 0L, totalBytes: Long = 0L, speedBytesPerSec: Long = 0L, onProgress: ((Int) -> Unit)? = null) {
        // This wrapper and the two below pass byte counts through unchanged. The phase each one
        // fixes decides the band, so PUSH at 50 shows 75 overall.
        updatePhaseProgress(taskId, TransferPhase.UPLOAD, phaseProgress, status, bytes, totalBytes, speedBytesPerSec, onProgress)
    }

    /**
     * 更新下载阶段进度（内部调用 updatePhaseProgress）
     */
    fun updateDownloadProgress(taskId: String, phaseProgress: Int, status: String, bytes: Long = 0L, totalBytes: Long = 0L, speedBytesPerSec: Long = 0L, onProgress: ((Int) -> Unit)? = null) {
        updatePhaseProgress(taskId, TransferPhase.DOWNLOAD, phaseProgress, status, bytes, totalBytes, speedBytesPerSec, onProgress)
    }

    /**
     * 更新推送阶段进度（内部调用 updatePhaseProgress）
     */
    fun updatePushProgress(taskId: String, phaseProgress: Int, status: String, bytes: Long = 0L, totalBytes: Long = 0L, speedBytesPerSec: Long = 0L, onProgress: ((Int) -> Unit)? = null) {
        updatePhaseProgress(taskId, TransferPhase.PUSH, phaseProgress, status, bytes, totalBytes, speedBytesPerSec, onProgress)
    }

    /**
     * 清除传输速率统计
     */
    fun clearTransferStats(taskId: String) {
        // Unknown ids do nothing, and the method posts no notification because the notification
        // does not display transfer fields.
        val task = taskMap[taskId] ?: return
        // Skips the write and the emission when there is nothing to clear. Only the phase and the
        // byte count are checked, so a total or speed left with zero bytes and no phase stays as
        // it is.
        if (task.transferPhase != null || task.transferBytes != 0L) {
            val updatedTask = task.copy(
                transferPhase = null,
                transferBytes = 0L,
                transferTotalBytes = 0L,
                transferSpeedBytesPerSec = 0L
            )
            taskMap[taskId] = updatedTask
            updateLiveData()
        }
    }

    /**
     * 标记任务为准备好推送状态（确保幂等性）
     * 
     * @param taskId 任务ID
     * @param status 状态描述（必需，用于通知显示）
     */
    fun markReadyForPush(taskId: String, status: String) {
        // Returns early for an unknown id, before any transition or notification.
        val task = taskMap[taskId] ?: return
        
        // 幂等性检查：如果已经是准备好推送状态且状态描述相同，直接返回
        if (task.isReadyForPush && task.status == status) {
            // Repeated calls with the same status stop here, so the transition, tracking and
            // notification do not run again. A different status on a task that is already ready
            // passes this check and rewrites it.
            return
        }
        
        // 使用统一的状态机更新方法
        updateTaskState(taskId, TaskState.READY_TO_PUSH, status)
        
        // 获取更新后的任务（updateTaskState 已经更新了 taskMap）
        val updatedTask = taskMap[taskId] ?: return
        
        // 更新 WiFi 状态信息（使用国际化文本）
        val waitingWiFiText = context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
        // Runs even if updateTaskState refused READY_TO_PUSH, so wifiStatus changes whatever state
        // results. showNotification below runs a second time, after the call inside
        // updateTaskState.
        val finalTask = updatedTask.copy(
            wifiStatus = waitingWiFiText
        )
        taskMap[taskId] = finalTask
        
        // 更新 UI 和通知
        updateLiveData()
        showNotification(finalTask)
        
        Logger.d(TAG, "✅ 任务进入待推送状态: $taskId")
    }

    /** 标记任务进入等待互联网状态（确保幂等性） */
    fun markWaitingForInternet(taskId: String, status: String) {
        val task = taskMap[taskId] ?: return
        // Same idempotent check as markReadyForPush. Here updateTaskState sets the flag from the
        // resulting state, and no wifiStatus is written.
        if (task.isWaitingForInternet && task.status == status) return
        updateTaskState(taskId, TaskState.WAITING_INTERNET, status)
        Logger.d(TAG, "✅ 任务进入等待互联网状态: $taskId")
    }

    /** 退出等待互联网状态，将 isWaitingForInternet 置为 false */
    fun clearWaitingForInternet(taskId: String) {
        val task = taskMap[taskId] ?: return
        // Only the flag changes, and the state stays as it was. A task still in WAITING_INTERNET
        // gets the flag back on its next updateTaskState, which rebuilds the flag from the state.
        if (!task.isWaitingForInternet) return
        val updatedTask = task.copy(isWaitingForInternet = false)
        taskMap[taskId] = updatedTask
        updateLiveData()
        Logger.d(TAG, "✅ 任务已退出等待互联网状态: $taskId")
    }

    /**
     * 清除待推送状态（同时清空WiFi状态和等待互联网标记）
     * @param taskId 任务ID
     */
    fun clearReadyForPush(taskId: String) {
        val task = taskMap[taskId] ?: return
        if (!task.isReadyForPush) return
        // Resets wifiStatus and both flags but not the state. A task still in READY_TO_PUSH gets
        // isReadyForPush back on its next updateTaskState.
        val updatedTask = task.copy(wifiStatus = "", isReadyForPush = false, isWaitingForInternet = false)
        taskMap[taskId] = updatedTask
        updateLiveData()
        Logger.d(TAG, "✅ 任务已退出待推送状态: $taskId")
    }

    /**
     * 完成任务（使用统一状态机）
     * 
     * 注意：message 参数会作为状态显示，应传入本地化文本
     */
    fun completeTask(taskId: String, success: Boolean, message: String) {
        val task = taskMap[taskId] ?: return

        // Tracking happens before the state is written, using the task's title and pre-completion
        // progress for failures.
        com.calnolia.xtplushpaper.tracker.UserActionTracker.trackAction(
            if (success) "Progress_Task_Success" else "Progress_Task_Failed",
            mapOf(
                "taskId" to taskId,
                "taskType" to task.taskType.name,
                "title" to task.title,
                "message" to message,
                "finalProgress" to if (success) 100 else task.progress
            )
        )

        // 使用统一的状态
        val finalState = if (success) TaskState.SUCCESS else TaskState.ERROR
        // The state is assigned directly, not through TaskStateMachine, so SUCCESS or ERROR
        // applies from any state, including CANCELLED. A failure keeps the last progress value,
        // and a success forces 100. All transfer fields and both flags are cleared.
        val finalTask = task.copy(
            state = finalState,
            progress = if (success) 100 else task.progress,
            status = message,
            completeTime = System.currentTimeMillis(),
            isReadyForPush = false, // 清除待推送状态
            isWaitingForInternet = false, // 清除等待互联网状态
            // 清除传输统计字段
            transferPhase = null,
            transferBytes = 0L,
            transferTotalBytes = 0L,
            transferSpeedBytesPerSec = 0L
        )
        taskMap[taskId] = finalTask

        // Observers see the final state during the one-second window before removal.
        updateLiveData()

        // 在后台线程中执行IO操作，避免阻塞主线程
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            if (!success) {
                Logger.d(TAG, "任务失败，文件已由TransferFailHandler保存: $taskId")
            }
            // Receives task as it was before this call, not finalTask, so it sees the
            // pre-completion state and progress. The scope is created here and not kept, so
            // nothing in this class cancels this work.
            TransferHistoryRecorder(task, this@GlobalProgressManager, taskId, success, message).run()
        }

        // Uses the task's notification id, so it replaces the progress notification in place.
        showCompletionNotification(finalTask, success)

        // 延迟移除任务
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            if (!success) {
                Logger.d(TAG, "任务失败: $taskId")
            }

            // 延迟移除任务（使用主线程的协程作用域）
            kotlinx.coroutines.delay(1000)
            // removeTask cancels that same id, so the completion notification is withdrawn
            // together with the task entry after about a second.
            removeTask(taskId)
        }

        Logger.d(TAG, "任务完成: $taskId, 成功: $success, 消息: $message")
    }

    /**
     * 取消任务（使用统一状态机）
     */
    fun cancelTask(taskId: String) {
        val task = taskMap[taskId] ?: return
        
        // 验证状态转换
        val cancelledState = TaskStateMachine.transition(task.state, TaskState.CANCELLED)
        
        // Terminal states refuse CANCELLED, and the state then stays. The status text still
        // becomes the cancelled label, and removal still follows.
        val updatedTask = task.copy(
            state = cancelledState,
            status = context.getString(R.string.global_progress_status_cancelled)
        )
        taskMap[taskId] = updatedTask

        updateLiveData()

        // 取消通知
        notificationManager.cancel(task.notificationId)

        // 延迟移除任务（使用主线程的协程作用域）
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            // No completion notification is shown here. The progress notification was cancelled at
            // once, and the entry is removed a second later.
            kotlinx.coroutines.delay(1000)
            removeTask(taskId)
        }

        Logger.d(TAG, "任务已取消: $taskId, 状态: ${task.state} -> $cancelledState")
    }

    /**
     * 获取当前运行中的任务数量
     */
    fun getRunningTaskCount(): Int {
        // Counts only the RUNNING state; tasks moved on to PUSHING, READY_TO_PUSH or other states
        // are not counted.
        return taskMap.values.count {
            it.state == TaskState.RUNNING
        }
    }

    /**
     * 根据任务类型获取任务
     */
    fun getTasksByType(taskType: TaskType): List<TaskProgress> {
        // Builds a new list from the current values, so callers can iterate it while the map keeps
        // changing.
        return taskMap.values.filter { it.taskType == taskType }
    }

    /**
     * 清理已完成的任务
     */
    fun clearCompletedTasks() {
        // Filters first and removes afterwards, so the map is not modified while its values are
        // being filtered. Catches finished tasks that the delayed removal in completeTask and
        // cancelTask has not reached yet.
        val completedTasks = taskMap.values.filter {
            it.state == TaskState.SUCCESS || 
            it.state == TaskState.ERROR ||
            it.state == TaskState.CANCELLED
        }
        completedTasks.forEach { task ->
            // 取消对应的通知
            notificationManager.cancel(task.notificationId)
            taskMap.remove(task.taskId)
        }
        // Emits even when nothing was removed.
        updateLiveData()

        Logger.d(TAG, "清理了 ${completedTasks.size} 个已完成任务")
    }

    /**
     * 清理所有通知
     */
    fun clearAllNotifications() {
        // cancelAll withdraws every notification this app has posted, not only task ones. Task
        // entries stay in taskMap, and their next update posts a notification again.
        try {
            // 取消所有任务通知
            taskMap.values.forEach { task ->
                notificationManager.cancel(task.notificationId)
            }
            
            // 取消所有通知（包括可能残留的）
            notificationManager.cancelAll()
            
            Logger.d(TAG, "✅ 已清理所有通知（共 ${taskMap.size} 个任务通知）")
        } catch (e: Exception) {
            Logger.e(TAG, "清理通知失败", e)
        }
    }

    /**
     * 移除任务
     */
    internal fun removeTask(taskId: String) {
        // remove returns null for an absent id, so a second removal, such as the delayed one after
        // clearCompletedTasks, does nothing and emits nothing.
        val task = taskMap.remove(taskId)
        if (task != null) {
            // 取消对应的通知
            notificationManager.cancel(task.notificationId)
            updateLiveData()
            Logger.d(TAG, "移除任务: $taskId")
        }
    }


    /**
     * 更新LiveData（同时更新Flow）
     * 增强日志，便于调试任务状态
     */
    private fun updateLiveData() {
        // toMap copies the entries into a new map, giving observers a snapshot that later writes
        // to taskMap do not change.
        val tasksMap = taskMap.toMap()
        
        // 在更新LiveData前，记录当前所有任务的状态
        Logger.d(TAG, """
            ========== LiveData更新 ==========
            任务总数: ${tasksMap.size}
            任务列表:
            ${tasksMap.entries.joinToString("\n") { (id, progress) ->
                "            - $id: progress=${progress.progress}%, state=${progress.state}, status=${progress.status}"
            }}
            ===================================
        """.trimIndent())
        
        // 同时更新StateFlow和LiveData（向后兼容）
        _activeTasksFlow.value = tasksMap
        // The StateFlow and the LiveData get the same snapshot object; the LiveData copy arrives
        // later, on the main thread.
        mainHandler.post {
            _activeTasks.value = tasksMap
        }
        
        // Statistics are recomputed on every task change, so they always reflect the map that was
        // just published.
        updateQueueStats()
    }

    /**
     * 更新队列统计信息
     */
    fun updateQueueStats() {
        val allTasks = taskMap.values
        // 排队数和云端处理数来自 TaskQueueManager，获取失败时按 0 统计
        val queueManager = try {
            // If the queue manager cannot be obtained, only the two counts it supplies fall back
            // to 0; the other counts still come from taskMap.
            TaskQueueManager.getInstance(context)
        } catch (e: Exception) {
            Logger.w(TAG, "无法获取TaskQueueManager实例: ${e.message}")
            null
        }
        val queuedTasks = queueManager?.getQueuedTaskCount() ?: 0
        val backendProcessingTasks = queueManager?.getBackendProcessingTaskCount() ?: 0

        // runningTasks counts only RUNNING. Completed and failed counts include only tasks still
        // held, for instance during the one-second removal delay. readyToPush and waitingInternet
        // use the flags rather than the state, so they follow the mark and clear methods.
        val stats = TaskQueueStats(
            totalTasks = allTasks.size,
            runningTasks = allTasks.count { it.state == TaskState.RUNNING },
            completedTasks = allTasks.count { it.state == TaskState.SUCCESS },
            failedTasks = allTasks.count { it.state == TaskState.ERROR },
            queuedTasks = queuedTasks,
            backendProcessingTasks = backendProcessingTasks,
            readyToPushTasks =  allTasks.count {task ->
                task.isReadyForPush
            },
            waitingInternetTasks = allTasks.count {task ->
                task.isWaitingForInternet
            }
        )
        // 同时更新StateFlow和LiveData（向后兼容）
        _taskQueueStatsFlow.value = stats
        // Same main-thread posting as in updateLiveData, for the same LiveData threading rule.
        mainHandler.post {
            _taskQueueStats.value = stats
        }
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // IMPORTANCE_LOW, with sound, vibration and badge turned off, keeps frequent progress
        // updates silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.global_progress_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.global_progress_notification_desc)
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 显示进度通知
     */
    private fun showNotification(task: TaskProgress) {
        // Progress 0 draws an indeterminate bar. The notification cannot be swiped away only while
        // the task is RUNNING, so a task in PUSHING or READY_TO_PUSH can be dismissed.
        // setOnlyAlertOnce keeps updates to the same id from alerting again. The title is cut to
        // 30 characters, and "..." is appended even when it is shorter.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("${task.taskType.icon} ${task.taskType.getDisplayName(context)}")
            .setContentText("${task.title.take(30)}...")
            .setSubText(task.status)
            .setProgress(100, task.progress, task.progress == 0)
            .setOngoing(task.state == TaskState.RUNNING)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()

        // Posts under the task's id each time, replacing the previous notification for that task.
        notificationManager.notify(task.notificationId, notification)
    }

    /**
     * 显示完成通知
     */
    private fun showCompletionNotification(task: TaskProgress, success: Boolean) {
        val icon = if (success) "✅" else "❌"
        val title = if (success)
            context.getString(R.string.task_notification_complete)
        else
            context.getString(R.string.task_notification_failed)

        // setProgress(0, 0, false) removes the bar, and auto-cancel dismisses the notification
        // when it is tapped. The title is cut to 20 characters here.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("$icon $title")
            .setContentText("${task.taskType.getDisplayName(context)}: ${task.title.take(20)}...")
            .setSubText(task.status)
            .setProgress(0, 0, false)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(task.notificationId, notification)
    }
}
