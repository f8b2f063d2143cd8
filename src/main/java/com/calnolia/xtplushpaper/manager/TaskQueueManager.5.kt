package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TaskQueueManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "TaskQueueManager"

        @Volatile
        private var instance: TaskQueueManager? = null

        fun getInstance(context: Context): TaskQueueManager {
            return instance ?: synchronized(this) {
                instance ?: TaskQueueManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 任务暂停异常
     */
    private class TaskPausedException(message: String) : Exception(message)

    // 进度管理器
    private val progressManager = GlobalProgressManager.getInstance(context)

    // 依赖关系锁
    private val dependenciesLock = Mutex()

    // 运行中任务的锁
    private val runningTasksLock = Mutex()

    // 暂停的任务数据
    private val pausedTasksData = ConcurrentHashMap<String, QueuedTask>()

    // 最大并发任务数
    private var maxConcurrentTasks = 1

    /**
     * With SupervisorJob, one failing task does not cancel the other tasks in this scope.
     */
    private val queueScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 运行中的任务（taskId -> Job）
    private val runningTasks = mutableMapOf<String, Job>()

    // 当前运行的任务数量（使用 AtomicInteger 确保原子性）
    private val runningTaskCount = AtomicInteger(0)

    // 任务依赖关系图（taskId -> 依赖的任务ID列表）
    private val taskDependencies = mutableMapOf<String, MutableList<String>>()

    /**
     * 启动任务（使用 try-finally 在任务结束时更新计数器，暂停的任务除外）
     */
    private fun launchTask(task: QueuedTask) {
        queueScope.launch {
            // 将任务数据保存到 pausedTasksData 中
            pausedTasksData[task.taskId] = task

            // 原子增加计数器
            runningTaskCount.incrementAndGet()
            runningTasksLock.withLock {
                // A coroutine started by launch always has a Job in its context, so the !! cannot
                // fail here.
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

            // This is set only in the pause branch. The finally block checks it so the counter is
            // not decremented a second time for a paused task.
            var isPaused = false
            try {
                try {
                    progressManager.updateProgress(
                        taskId = task.taskId,
                        progress = 5,
                        statusText = context.getString(R.string.task_queue_preparing)
                    )

                    // 执行任务并获取结果（带重试机制）
                    val success = executeTaskWithRetry(task)
                    // A task counts as a cloud task if its metadata flag is exactly true or its id
                    // has the "cloud_task_" prefix.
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
                        statusText = statusMessage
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
                    // Kotlin still runs the finally block after this return, so the isPaused flag
                    // is what keeps the cleanup below from running. A paused task keeps its
                    // runningTasks, taskDependencies and pausedTasksData entries.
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

                    // A thrown exception ends the task with the same failed state and Toast as a
                    // false result. Only the status text differs.
                    val errorMessage = context.getString(
                        R.string.task_queue_exception,
                        NetworkManager.getErrorMessage(e)
                    )
                    progressManager.completeTask(
                        taskId = task.taskId,
                        success = false,
                        statusText = errorMessage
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
                        // This runs in a separate coroutine, so this task's job ends without
                        // waiting for queued tasks to start.
                        queueScope.launch {
                            startQueuedTasks(availableSlots)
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
}
