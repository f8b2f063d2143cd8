/*
 * Reports a successful manual hotspot disconnect. It calls the callback with true and the
 * localized success string read through the manager's context.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.R
import kotlinx.coroutines.CoroutineScope

/**
 * 主动断开热点成功
 */
internal class ManualHotspotDisconnectSucceeded(
    private val callback: (success: Boolean, message: String?) -> Unit,
    private val manager: TaskQueueManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        callback(true, manager.context.getString(R.string.main_hotspot_disconnect_success))
    }
}
