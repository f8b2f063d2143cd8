/*
 * Asks the manager to flush hotspot requests that were deferred earlier; it does nothing else.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.CoroutineScope

/**
 * 处理延迟的热点请求
 */
internal class ExecuteBackendPhase(
    private val manager: TaskQueueManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        manager.flushDeferredHotspotRequests()
    }
}
