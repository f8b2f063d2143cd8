/*
 * Logs how many push tasks remain, using the manager's checkPendingPushTasks. It changes no
 * connection state: both branches only write debug logs.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 记录剩余待推送任务的情况
 */
internal class EnsureEPaperConnection(
    private val manager: TaskQueueManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Destructures the result into a remaining count and a stats object holding pushing,
        // ready, queued and paused counts.
        val (remainingTasks, stats) = manager.checkPendingPushTasks()
        if (remainingTasks == 0) {
            Logger.d(
                "TaskQueueManager",
                "✅ [后台监控] 所有待推送任务已完成，保持AP连接，等待用户手动断开",
            )
        } else {
            Logger.d(
                "TaskQueueManager",
                "✅ [后台监控] 还有 $remainingTasks 个待推送任务（推送中:${stats.pushingTasks}, 准备:${stats.readyToPushTasks}, 队列:${stats.queuedPushTasks}, 暂停:${stats.pausedTasks}），保持AP连接",
            )
        }
    }
}
