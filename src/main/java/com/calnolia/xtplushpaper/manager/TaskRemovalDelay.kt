/*
 * Suspends for a delay, then asks the manager to remove the task, so failed tasks stay visible two
 * seconds longer.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.delay

internal class TaskRemovalDelay(
    private val success: Boolean,
    private val manager: GlobalProgressManager,
    private val taskId: String
) {
    // 成功的任务 3 秒后移除，失败的任务 5 秒后移除
    suspend fun run() {
        delay(if (success) 3000L else 5000L)
        manager.removeTask(taskId)
    }
}
