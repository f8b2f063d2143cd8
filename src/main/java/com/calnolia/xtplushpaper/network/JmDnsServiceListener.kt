/*
 * Listens to one JmDNS service type and turns resolved services into a device address. Each added
 * service triggers a resolve request. When resolution arrives, the listener reads the host, name,
 * port, address and TXT records. A service is passed to invokeSuspendLambda12Finish, together with
 * the shared completion flag, lock, timeout scope, continuation and listener list, only if it is
 * an _http._tcp service on port 80, its host or name matches the device, and it has an address.
 * Services that do not match are only logged, with their reasons.
 */
package com.calnolia.xtplushpaper.network

import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.jmdns.JmDNS
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class JmDnsServiceListener(
    private val type: String,
    private val jmDNS: JmDNS,
    private val completed: AtomicBoolean,
    private val listenersLock: Any,
    private val timeoutScope: CoroutineScope,
    private val continuation: CancellableContinuation<String?>,
    private val listeners: MutableList<Pair<String, javax.jmdns.ServiceListener>>
) : javax.jmdns.ServiceListener {
    override fun serviceAdded(event: javax.jmdns.ServiceEvent?) {
        Logger.d("LanReachabilityChecker", "🧩 JmDNS serviceAdded: ${event?.name} @ $type")
        event?.let {
            // Asks JmDNS to resolve the added service so that serviceResolved later receives its
            // details. A failure is logged and swallowed, so the callback does not throw.
            runCatching { jmDNS.requestServiceInfo(it.type, it.name, true) }
                .onFailure { throwable ->
                    Logger.w("LanReachabilityChecker", "requestServiceInfo失败: ${throwable.message}")
                }
        }
    }

    override fun serviceRemoved(event: javax.jmdns.ServiceEvent?) {
        Logger.d("LanReachabilityChecker", "🧩 JmDNS serviceRemoved: ${event?.name} @ $type")
    }

    override fun serviceResolved(event: javax.jmdns.ServiceEvent?) {
        event?.info?.let { info ->
            val server = info.server?.trimEnd('.')?.lowercase(Locale.getDefault()) ?: ""
            val serviceName = event.name?.lowercase(Locale.getDefault()) ?: ""
            val port = info.port
            // An IPv4 address is preferred and any address type is the fallback. ip stays null if
            // the service has no address.
            val ip = info.inet4Addresses.firstOrNull()?.hostAddress
                ?: info.inetAddresses.firstOrNull()?.hostAddress

            // 解析TXT记录
            val txtRecords = mutableMapOf<String, String>()
            info.textString?.let { txtString ->
                txtString.split("\t").forEach { entry ->
                    val parts = entry.split("=", limit = 2)
                    if (parts.size == 2) {
                        txtRecords[parts[0]] = parts[1]
                    } else {
                        txtRecords[entry] = ""
                    }
                }
            }

            Logger.d("LanReachabilityChecker",
                "🧩 JmDNS serviceResolved: name=${event.name} server=$server port=$port ip=$ip type=$type txt=$txtRecords"
            )

            // 只匹配设备的_http._tcp服务
            val isHttpService = type.contains("_http._tcp")
            val isPort80 = port == 80
            val serverMatches = LanReachabilityChecker.equalsDeviceHost(server)
            val serviceNameMatches = LanReachabilityChecker.containsDeviceHost(serviceName)

            // 检查是否有internet、type或gateway字段
            val matchesCalnoliaIndicators = txtRecords.containsKey("internet") ||
                txtRecords.containsKey("type") || txtRecords.containsKey("gateway")

            // 匹配条件：http服务，端口80，主机名或服务名匹配设备，且IP非空
            if (isHttpService && isPort80 && (serverMatches || serviceNameMatches) && !ip.isNullOrEmpty()) {
                Logger.i("LanReachabilityChecker",
                    "🧩 JmDNS解析成功: server=$server name=$serviceName port=$port " +
                    "-> $ip (匹配原因: ${if (serverMatches) "主机名匹配" else "服务名匹配"})"
                )
                // The matched address is handed on together with all of the shared search state.
                invokeSuspendLambda12Finish(
                    completed, listenersLock, timeoutScope,
                    continuation, listeners, jmDNS, ip
                )
            } else {
                // 记录不匹配的服务用于调试
                val reasons = mutableListOf<String>()
                if (!isHttpService) reasons.add("非_http._tcp服务")
                if (!isPort80) reasons.add("端口不是80")
                if (!serverMatches && !serviceNameMatches)
                    reasons.add("主机名和服务名都不包含e-paper")

                Logger.d("LanReachabilityChecker",
                    "🔍 JmDNS服务不匹配: server=$server name=$serviceName port=$port " +
                    "ip=$ip (原因: ${reasons.joinToString("") { "$it; " }})"
                )
            }
        }
    }
}
