/*
 * A suspend function object that ignores its coroutine scope and reports failure by calling the
 * stored callback with false and the stored message.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.CoroutineScope

/**
 * Hotspot disconnect notifier for TaskQueueManager.
 */
internal class HotspotDisconnectNotifier(
    private val callback: (Boolean, String) -> Unit,
    private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(false, message)
    }
}
