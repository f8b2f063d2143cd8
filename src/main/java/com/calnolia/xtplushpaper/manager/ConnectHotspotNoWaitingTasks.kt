/*
 * Reports failure when no tasks are waiting for a hotspot. It calls the callback with false and a
 * localized message.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.R
import kotlinx.coroutines.CoroutineScope

/**
 * 无等待热点的任务时回调失败
 */
internal class ConnectHotspotNoWaitingTasks(
    private val callback: (success: Boolean, message: String?) -> Unit,
    private val manager: TaskQueueManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The literal "E-Paper" fills the string resource's format argument.
        callback(false, manager.context.getString(R.string.task_queue_no_waiting_hotspot_tasks, "E-Paper"))
    }
}
