/*
 * Reports a failed manual hotspot disconnect by calling the callback with false and the stored
 * message.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.CoroutineScope

/**
 * 主动断开热点失败
 */
internal class ManualHotspotDisconnectFailed(
    private val callback: (success: Boolean, message: String?) -> Unit,
    private val message: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        callback(false, message)
    }
}
