/*
 * Runs Android NSD discovery for every type in LanReachabilityChecker.SERVICE_TYPES and suspends
 * until the first found service resolves. It returns that service's IP address, or its host name
 * when there is no address, or null. Every discovery listener sits in one list guarded by lock.
 * Each found service gets a resolve listener, and the shared resolved flag lets only the first
 * resolution stop all discoveries and resume. A start failure or coroutine cancellation goes
 * through stopAll, which stops the discoveries and resumes with null if the continuation is still
 * pending.
 */
package com.calnolia.xtplushpaper.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun CoroutineScope.discoverViaNsd(nsdManager: NsdManager): String? {
    return suspendCancellableCoroutine { cont ->
        val resolved = AtomicBoolean(false)
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        val lock = Any()

        // Stops every registered discovery and completes the continuation if still pending.
        fun stopAll(reason: String?, result: String? = null) {
            // Copies the list under the lock, then calls stopServiceDiscovery outside it, so the
            // NSD calls never run while the lock is held.
            val snapshot = synchronized(lock) { listeners.toList() }
            snapshot.forEach { listener ->
                runCatching { nsdManager.stopServiceDiscovery(listener) }
            }
            synchronized(lock) { listeners.clear() }
            // This check keeps the continuation from being resumed twice, for example after a
            // resolution or a cancellation has already completed it.
            if (!cont.isCompleted) cont.resume(result)
            reason?.let { Logger.w("LanReachabilityChecker", "NSD停止: $it") }
        }

        for (serviceType in LanReachabilityChecker.SERVICE_TYPES) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    Logger.w("LanReachabilityChecker", "NSD start failed($serviceType): $errorCode")
                    // A single failing service type ends the whole search with null, even when the
                    // other types started.
                    stopAll(reason = "start_failed")
                }

                override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    Logger.w("LanReachabilityChecker", "NSD stop failed($serviceType): $errorCode")
                }

                override fun onDiscoveryStarted(serviceType: String?) {
                    Logger.d("LanReachabilityChecker", "NSD discovery started: $serviceType")
                }

                override fun onDiscoveryStopped(serviceType: String?) {
                    Logger.d("LanReachabilityChecker", "NSD discovery stopped: $serviceType")
                }

                override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                    val info = serviceInfo ?: return
                    val name = info.serviceName ?: "unknown"
                    Logger.d("LanReachabilityChecker", "🔎 发现NSD服务: $name (${info.serviceType})")
                    // Each found service gets its own resolve listener, but all of them share
                    // resolved, lock, cont and listeners.
                    nsdManager.resolveService(info, serviceResolveListener(
                        resolved, lock, cont, listeners, nsdManager
                    ))
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
                    Logger.w("LanReachabilityChecker", "NSD service lost: ${serviceInfo?.serviceName}")
                }
            }

            // The listener is added before discoverServices so that stopAll, run from a
            // start-failure callback, can find it and stop it.
            synchronized(lock) { listeners += listener }
            // A thrown start error is only logged; the listener stays in the list, and the other
            // service types still start.
            runCatching { nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { Logger.e("LanReachabilityChecker", "NSD 启动失败 ($serviceType)", it) }
        }

        // On cancellation the continuation already counts as completed, so stopAll only stops the
        // discoveries and resumes nothing.
        cont.invokeOnCancellation { stopAll(null) }
    }
}

private fun serviceResolveListener(
    resolved: AtomicBoolean,
    lock: Any,
    cont: CancellableContinuation<String?>,
    listeners: MutableList<NsdManager.DiscoveryListener>,
    nsdManager: NsdManager
): NsdManager.ResolveListener = object : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        Logger.w("LanReachabilityChecker", "解析NSD服务失败 ($errorCode): ${serviceInfo?.serviceName}")
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
        // Later resolutions fail this check and are ignored, so the host from the first resolution
        // is the result.
        if (resolved.compareAndSet(false, true)) {
            val info = serviceInfo!!
            val host = info.host?.hostAddress
            @Suppress("DEPRECATION") val resolvedHost = host ?: info.host?.hostName
            Logger.d("LanReachabilityChecker",
                "✅ mDNS发现ESP32: $resolvedHost:${info.port} (${info.serviceType})")

            // Unlike stopAll, this stops the discoveries while still holding the lock.
            synchronized(lock) {
                listeners.forEach { listener ->
                    runCatching { nsdManager.stopServiceDiscovery(listener) }
                }
                listeners.clear()
            }
            if (!cont.isCompleted) cont.resume(resolvedHost)
        }
    }
}
