/*
 * Wraps NSD discovery cancellation as a (Throwable?) -> Unit handler that passes the shared lock,
 * continuation, listeners, scope and manager to stopAll with the reason "cancelled".
 */
package com.calnolia.xtplushpaper.network

import android.net.nsd.NsdManager
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/**
 * NSD 发现被取消时停止全部监听。
 */
internal class StopAllOnCancel(
    private val listenersLock: Any,
    private val continuation: CancellableContinuation<String?>,
    private val listeners: List<NsdManager.DiscoveryListener>,
    private val scope: CoroutineScope,
    private val nsdManager: NsdManager
) : (Throwable?) -> Unit {

    /**
     * The cause is ignored, so every cancellation reports the same reason.
     */
    override fun invoke(cause: Throwable?) {
        stopAll(listenersLock, continuation, listeners, scope, nsdManager, "cancelled")
    }
}
