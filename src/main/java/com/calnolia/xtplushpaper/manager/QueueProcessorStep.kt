/*
 * Runs one pass of the queue loop. It returns early when running tasks already reach the
 * concurrency limit or the queue is empty. Otherwise it takes one task and launches it if the
 * manager allows. A task that is not allowed goes back into the queue. Every path returns null.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.delay

/**
 * Per-iteration queue processor step for TaskQueueManager.
 */
internal class QueueProcessorStep(
    private val manager: TaskQueueManager
) : suspend () -> TaskQueueManager.TaskQueueEvent? {
    override suspend fun invoke(): TaskQueueManager.TaskQueueEvent? {
        if (manager.runningTaskCount.get() >= manager.maxConcurrentTasks) {
            return null
        }
        val task = manager.taskQueue.poll() ?: return null
        Logger.d("TaskQueueManager", "🔥 [事件驱动] 取出任务: ${task.taskId}")
        if (manager.canExecuteTask(task)) {
            manager.launchTask(task)
        } else {
            // Not runnable yet: put it back and wait before retrying
            manager.taskQueue.offer(task)
            // Without this pause, a task that stays blocked would be polled and re-offered in a
            // tight loop.
            delay(500)
        }
        return null
    }
}
