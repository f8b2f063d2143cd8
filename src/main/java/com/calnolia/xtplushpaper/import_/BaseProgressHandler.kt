/*
 * Base class for task handlers: a subclass supplies executeTask, and this class runs it either in
 * a direct IO coroutine (deprecated) or as the work lambda handed to TaskQueueManager. Each
 * ProgressTrackable method forwards its event to GlobalProgressManager first and then to the
 * optional externalCallback, so both receive the same events in the same order. Cancellation is
 * never tracked locally. It is read back from the task's state in progressManager.activeTasks.
 * Because the callback is read at the moment each event fires, setProgressCallback must run before
 * a task starts if the callback is to see onTaskStart.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import android.widget.Toast
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.ProgressCallback
import com.calnolia.xtplushpaper.manager.ProgressTrackable
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * 进度处理器基类
 * 提供进度处理的通用功能
 */
abstract class BaseProgressHandler(
    protected val context: Context,
    protected val taskType: GlobalProgressManager.TaskType
) : ProgressTrackable {

    // 核心组件
    protected val progressManager = GlobalProgressManager.getInstance(context)
    /**
     * Singleton queue that decides when submitted work runs. Only submitTaskToQueueWithOptions
     * uses it.
     */
    protected val queueManager = TaskQueueManager.getInstance(context)
    protected val logger = Logger

    // 日志标签
    protected val tag = this::class.java.simpleName

    // 外部进度回调
    protected var externalCallback: ProgressCallback? = null

    // 通用配置
    protected open val defaultPriority = TaskPriority.NORMAL
    
    /**
     * Used when callers omit maxRetries and forwarded unchanged to the queue. Subclasses may
     * override it.
     */
    protected open val defaultMaxRetries = 10
    
    /**
     * Forwarded to the queue as retryDelayMs, in milliseconds, when callers omit it.
     */
    protected open val defaultRetryDelayMs = 2000L

    /**
     * 生成唯一的任务ID
     */
    protected fun generateTaskId(): String {
        // The id is the enum name plus the current epoch milliseconds, for example
        // "<TYPE>_<millis>".
        return "${taskType.name}_${System.currentTimeMillis()}"
    }

    /**
     * 显示Toast消息
     */
    protected fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // 统一切到主线程显示
        CoroutineScope(Dispatchers.Main).launch {
            // A new Main-dispatcher coroutine is launched for each call, so this can be called
            // from IO coroutines while the Toast is still shown on the main thread.
            ToastUtils.showToast(context, message, duration)
        }
    }

    // ==================== ProgressTrackable 接口实现 ====================

    override fun startTask(taskId: String, taskType: GlobalProgressManager.TaskType, title: String, metadata: Map<String, Any>) {
        logger.d(tag, "启动任务: $taskId, 标题: $title")
        // The manager is updated before the callback, so a callback that queries progressManager
        // already sees the task recorded.
        progressManager.startTask(taskId, taskType, title, metadata)
        externalCallback?.onTaskStart(taskId, taskType, title)
    }

    /**
     * This does not check for cancellation. Use updateProgressSafe to skip updates for cancelled
     * tasks.
     */
    override fun updateProgress(taskId: String, progress: Int, status: String) {
        logger.d(tag, "更新进度: $taskId, ${progress}%, $status")
        progressManager.updateProgress(taskId, progress, status)
        externalCallback?.onProgressUpdate(taskId, progress, status)
    }

    override fun completeTask(taskId: String, success: Boolean, message: String) {
        logger.d(tag, "任务完成: $taskId, 成功=$success, 消息=$message")
        // Both the deprecated path and handleTaskException finish tasks through this method, so
        // the manager and the callback always get the same result.
        progressManager.completeTask(taskId, success, message)
        externalCallback?.onTaskComplete(taskId, success, message)
    }

    override fun cancelTask(taskId: String) {
        logger.d(tag, "取消任务: $taskId")
        // The manager's state becomes the source for isTaskCancelled, which is how running work
        // can notice the cancel.
        progressManager.cancelTask(taskId)
        externalCallback?.onTaskCancelled(taskId)
    }

    /**
     * 统一处理任务异常
     * @param taskId 任务ID
     * @param exception 异常对象
     */
    protected open fun handleTaskException(taskId: String, exception: Exception) {
        logger.e(tag, "任务异常: $taskId", exception)
        // A null exception message becomes an empty string, so the format argument is never null.
        val errorDetail = exception.message ?: ""
        val errorMessage = context.getString(R.string.import_progress_process_exception, errorDetail)
        // The exception ends the task as failed through completeTask, which notifies both the
        // manager and the external callback.
        completeTask(taskId, false, errorMessage)
    }

    /**
     * 轮询等待backgroundService连接，最多等待10秒（100次，每次100毫秒）。
     * 
     * 已弃用：此方法会导致10秒超时等待，建议在Fragment层检查backgroundService。
     */
    @Deprecated(
        message = "Avoid using this method; it causes a 10-second timeout. Check backgroundService at the Fragment layer instead.",
        level = DeprecationLevel.ERROR
    )
    /**
     * DeprecationLevel.ERROR makes any Kotlin call to this a compile error. If it is run, it polls
     * at most 100 times with a 100 ms delay each, so about 10 seconds before giving up.
     */
    protected suspend fun waitForBackgroundService(getService: () -> com.calnolia.xtplushpaper.service.UnifiedBackgroundService?): com.calnolia.xtplushpaper.service.UnifiedBackgroundService? {
        var retryCount = 0
        val maxRetries = 100 // 10秒超时
        
        // The loop stops at the first non-null result, or after retryCount reaches 100.
        while (getService() == null && retryCount < maxRetries) {
            logger.d(tag, "⏳ 等待backgroundService连接... ($retryCount/$maxRetries)")
            kotlinx.coroutines.delay(100)
            retryCount++
        }
        
        // The service is read once more so the returned value reflects the state after the last
        // delay.
        val service = getService()
        if (service == null) {
            logger.e(tag, "❌ backgroundService等待超时（10秒），服务未连接")
        } else {
            logger.d(tag, "✅ backgroundService已就绪")
        }
        
        return service
    }

    /**
     * 安全的任务执行 - 包含异常处理和进度更新
     * @param taskId 任务ID
     * @param title 任务标题
     * @param metadata 任务元数据
     * @param params 传递给executeTask的参数
     * 
     * @deprecated 使用 submitTaskToQueue() 代替
     */
    @Deprecated(
        message = "Use submitTaskToQueue() instead",
        replaceWith = ReplaceWith("submitTaskToQueue(taskId, title, metadata, *params)")
    )
    protected fun safeExecuteTask(
        taskId: String,
        title: String,
        metadata: Map<String, Any> = emptyMap(),
        vararg params: Any
    ) {
        // This returns immediately. The work runs on the IO dispatcher, and any Exception it
        // throws is caught below.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 启动任务
                startTask(taskId, taskType, title, metadata)
                
                // 执行任务逻辑
                val success = executeTask(taskId, params.copyOf())
                
                // 只有任务仍在执行中时才标记完成
                val currentState = progressManager.activeTasks.value?.get(taskId)?.state
                // The task is completed only while it is still RUNNING. If it was cancelled,
                // already completed, or is missing from activeTasks (null state), no second
                // completion is sent.
                if (currentState == GlobalProgressManager.TaskState.RUNNING) {
                    // 完成任务
                    val completionMessage = if (success) {
                        // For a successful run, the success flag selects this message and the same
                        // flag goes to completeTask.
                        context.getString(R.string.import_progress_process_complete)
                    } else {
                        context.getString(R.string.import_progress_process_failed)
                    }
                    completeTask(taskId, success, completionMessage)
                }
                
            } catch (e: Exception) {
                // Exceptions from startTask, executeTask or completeTask all end here and mark the
                // task failed.
                handleTaskException(taskId, e)
            }
        }
    }

    /**
     * 提交任务到队列执行（队列系统）
     * @param taskId 任务ID
     * @param title 任务标题
     * @param priority 任务优先级
     * @param maxRetries 最大重试次数
     * @param retryDelayMs 重试延迟
     * @param dependsOn 依赖的任务ID列表
     * @param metadata 任务元数据
     * @param params 传递给executeTask的参数
     * @see submitTaskToQueueWithOptions
     */
    protected fun submitTaskToQueue(
        taskId: String,
        title: String,
        priority: TaskPriority = defaultPriority,
        maxRetries: Int = defaultMaxRetries,
        retryDelayMs: Long = defaultRetryDelayMs,
        dependsOn: List<String> = emptyList(),
        metadata: Map<String, Any> = emptyMap(),
        vararg params: Any
    ) {
        // This is the simple path: no backend phase, no backend operation, and disconnectOnHotspot
        // set to true.
        submitTaskToQueueWithOptions(
            taskId = taskId,
            title = title,
            priority = priority,
            maxRetries = maxRetries,
            retryDelayMs = retryDelayMs,
            dependsOn = dependsOn,
            metadata = metadata,
            requiresBackend = false,
            backendOperation = null,
            disconnectOnHotspot = true,
            *params
        )
    }

    /**
     * 提交任务到队列执行（扩展版本，支持后台服务操作）
     * @param taskId 任务ID
     * @param title 任务标题
     * @param priority 任务优先级
     * @param maxRetries 最大重试次数
     * @param retryDelayMs 重试延迟
     * @param dependsOn 依赖的任务ID列表
     * @param metadata 任务元数据
     * @param requiresBackend 是否需要连接后台服务
     * @param backendOperation 后台服务操作
     * @param disconnectOnHotspot 传递给队列管理器的热点断开选项
     * @param params 传递给executeTask的参数
     */
    protected fun submitTaskToQueueWithOptions(
        taskId: String,
        title: String,
        priority: TaskPriority = defaultPriority,
        maxRetries: Int = defaultMaxRetries,
        retryDelayMs: Long = defaultRetryDelayMs,
        dependsOn: List<String> = emptyList(),
        metadata: Map<String, Any> = emptyMap(),
        requiresBackend: Boolean = false,
        backendOperation: (suspend (String) -> Boolean)? = null,
        disconnectOnHotspot: Boolean = true,
        vararg params: Any
    ) {
        // Submission only logs and enqueues. Start, retry and completion bookkeeping is left to
        // the queue manager.
        logger.d(tag, "提交任务到队列: $taskId, 标题: $title, 优先级: $priority")
        
        // The trailing lambda is the unit of work the queue runs. Its taskId parameter shadows the
        // outer one, so the id the queue passes in is used.
        queueManager.submitTask(
            taskId = taskId,
            taskType = taskType,
            title = title,
            priority = priority,
            maxRetries = maxRetries,
            retryDelayMs = retryDelayMs,
            dependsOn = dependsOn,
            metadata = metadata,
            requiresBackendPhase = requiresBackend,
            backendOperation = backendOperation,
            disconnectOnHotspot = disconnectOnHotspot
        ) { taskId ->
            try {
                // 通知外部回调任务开始
                externalCallback?.onTaskStart(taskId, taskType, title)
                // 执行任务逻辑
                executeTask(taskId, params.copyOf())
            } catch (e: Exception) {
                // Exceptions are turned into a false result, so the queue receives a normal
                // failure value instead of an exception. progressManager is not called from this
                // lambda; only the external callback is notified.
                logger.e(tag, "任务执行异常: $taskId", e)
                false
            }
        }
    }

    /**
     * 任务执行逻辑 - 子类必须实现
     * @param taskId 任务ID
     * @param params 任务参数
     * @return 任务是否执行成功
     */
    protected abstract suspend fun executeTask(taskId: String, params: Array<out Any>): Boolean

    /**
     * 检查任务是否已被取消
     */
    protected fun isTaskCancelled(taskId: String): Boolean {
        // A null activeTasks value or an unknown taskId compares as not CANCELLED, so such tasks
        // are treated as still live.
        return progressManager.activeTasks.value?.get(taskId)?.state == 
                GlobalProgressManager.TaskState.CANCELLED
    }

    /**
     * 更新任务进度 - 带状态检查
     */
    protected fun updateProgressSafe(taskId: String, progress: Int, status: String) {
        // When the task is cancelled, the update is dropped for both the manager and the external
        // callback.
        if (!isTaskCancelled(taskId)) {
            updateProgress(taskId, progress, status)
        }
    }

    /**
     * 上报文件传输进度详细统计信息
     * @param taskId 任务ID
     * @param phase 传输阶段（上传/下载）
     * @param bytes 已传输字节数
     * @param totalBytes 总字节数
     * @param speedBytesPerSec 传输速度（字节/秒）
     * @param status 状态文本
     */
    protected fun reportTransferProgress(
        taskId: String,
        phase: GlobalProgressManager.TransferPhase,
        bytes: Long,
        totalBytes: Long,
        speedBytesPerSec: Long,
        status: String
    ) {
        // The statistics are passed through unchanged. Unlike updateProgressSafe, there is no
        // cancellation check and the external callback is not notified.
        progressManager.updateTransferStats(
            taskId = taskId,
            phase = phase,
            bytes = bytes,
            totalBytes = totalBytes,
            speedBytesPerSec = speedBytesPerSec,
            status = status
        )
    }

    /**
     * 清除传输统计信息
     */
    protected fun clearTransferProgress(taskId: String) {
        // This only touches the manager's transfer statistics. Task state and progress stay as
        // they are.
        progressManager.clearTransferStats(taskId)
    }

    /**
     * 设置进度回调
     */
    fun setProgressCallback(callback: ProgressCallback?) {
        // This replaces any earlier callback. Passing null detaches it, and the change applies
        // only to events fired after this call.
        this.externalCallback = callback
    }
}
