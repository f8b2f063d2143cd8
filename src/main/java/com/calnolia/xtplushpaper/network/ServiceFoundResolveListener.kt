/*
 * Handles NSD resolve callbacks for a discovery that several listeners share. A service is
 * accepted only when its lowercased type contains _http._tcp, its hostname or service name passes
 * containsDeviceHost, and it has a non-empty host address. On a match the shared resolved flag is
 * set, and stopAll receives the shared lock, continuation, discovery listeners, scope and manager,
 * with a null reason and the host address. Failed resolves and non-matching services are only
 * logged, so discovery continues.
 */
package com.calnolia.xtplushpaper.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class ServiceFoundResolveListener(
    private val resolved: AtomicBoolean,
    private val listenersLock: Any,
    private val continuation: CancellableContinuation<String?>,
    private val listeners: List<NsdManager.DiscoveryListener>,
    private val scope: CoroutineScope,
    private val nsdManager: NsdManager
): NsdManager.ResolveListener {

    override fun onResolveFailed(
        serviceInfo: NsdServiceInfo?,
        errorCode: Int
    ) {
        Logger.w(
            "LanReachabilityChecker",
            "NSD resolve failed: $errorCode for ${serviceInfo?.serviceName}"
        )
    }

    override fun onServiceResolved(
        serviceInfo: NsdServiceInfo?
    ) {
        if (serviceInfo != null) {
            // Once any listener has claimed a result, later resolutions are ignored.
            if (resolved.get()) return

            val host = serviceInfo.host?.hostAddress
            // Null names become empty strings, so the checks below see no null.
            val hostname = serviceInfo.host?.hostName?.lowercase(Locale.getDefault()) ?: ""
            val serviceName = serviceInfo.serviceName?.lowercase(Locale.getDefault()) ?: ""
            val serviceType = serviceInfo.serviceType?.lowercase(Locale.getDefault()) ?: ""

            val isHttp = serviceType.contains("_http._tcp")
            val hostnameHasTarget = LanReachabilityChecker.containsDeviceHost(hostname)
            val serviceNameHasTarget = LanReachabilityChecker.containsDeviceHost(serviceName)

            if (isHttp && (hostnameHasTarget || serviceNameHasTarget)) {
                // A matching service without an address is not accepted and falls through to the
                // mismatch log.
                if (host != null && host.isNotEmpty()) {
                    // The flag is set before stopAll so that other resolve callbacks return early.
                    resolved.set(true)
                    Logger.i(
                        "LanReachabilityChecker",
                        "✨ NSD解析成功: name=$serviceName host=$hostname type=$serviceType @ $host"
                    )
                    stopAll(
                        listenersLock,
                        continuation,
                        listeners,
                        scope,
                        nsdManager,
                        null,
                        host
                    )
                    return
                }
            }
            Logger.d(
                "LanReachabilityChecker",
                "🔍 NSD服务不匹配: name=$serviceName host=$hostname type=$serviceType ip=$host"
            )
        }
    }

}
