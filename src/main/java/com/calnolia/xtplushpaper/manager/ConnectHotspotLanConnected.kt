/*
 * Reports success when a LAN connection is already usable. It calls the callback with true and a
 * localized string read through the manager's context.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.R
import kotlinx.coroutines.CoroutineScope

/**
 * 已有可用 LAN 连接，无需切换热点
 */
internal class ConnectHotspotLanConnected(
    private val callback: (success: Boolean, message: String?) -> Unit,
    private val manager: TaskQueueManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        callback(true, manager.context.getString(R.string.task_queue_wifi_connected_lan))
    }
}
