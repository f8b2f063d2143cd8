/*
 * Looks up an IPv4 address over multicast DNS with JmDNS and suspends until a matching service
 * resolves or the caller cancels. JmDNS is bound to the Wi-Fi address when one is available. One
 * listener is registered per type in JMDNS_TYPES, each added service is asked to resolve, and the
 * first qualifying resolution passes its address to finish. finish is guarded by an atomic flag:
 * it removes the listeners, closes JmDNS and resumes once, and cancellation goes through it with
 * null.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.jmdns.JmDNS
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * jmDNS 发现。
 */
internal suspend fun CoroutineScope.discoverViaJmDns(context: Context): String? =
    suspendCancellableCoroutine { cont ->
        // 获取Wi-Fi地址失败时按空地址处理
        val wifiAddr = runCatching { LanReachabilityChecker.getWifiInetAddress(context) }.getOrNull()
        // 明确使用Wi-Fi地址，而不是默认网络接口
        val mcast = runCatching {
            if (wifiAddr != null) {
                Logger.d(
                    "LanReachabilityChecker",
                    "🧩 使用Wi-Fi地址 $wifiAddr 创建JmDNS"
                )
                // The current time in milliseconds gives each instance its own name.
                JmDNS.create(wifiAddr, "xtp-mdns-${System.currentTimeMillis()}")
            } else {
                Logger.w(
                    "LanReachabilityChecker",
                    "⚠️ Wi-Fi地址为空，使用默认网卡创建JmDNS"
                )
                JmDNS.create()
            }
        }.getOrElse { t ->
            Logger.e("LanReachabilityChecker", "❌ 创建JmDNS实例失败", t)
            // If creation fails, the call returns null at once, before any listener exists.
            cont.resume(null)
            return@suspendCancellableCoroutine
        }

        val done = AtomicBoolean(false)
        val listeners = mutableListOf<Pair<String, javax.jmdns.ServiceListener>>()
        val lock = Any()

        fun finish(result: String?) {
            // Only the first caller, a resolution or the cancellation, cleans up; later calls do
            // nothing.
            if (done.getAndSet(true)) return
            // The list is copied under the lock so that listener removal runs outside it.
            val toRemove = synchronized(lock) { listeners.toList() }
            toRemove.forEach { (type, l) ->
                runCatching { mcast.removeServiceListener(type, l) }
            }
            runCatching { mcast.close() }
                .onFailure { e ->
                    Logger.w("LanReachabilityChecker", "关闭JmDNS失败: ${e.message}")
                }

            // After cancellation the continuation is already completed, so only cleanup happens.
            if (!cont.isCompleted) cont.resume(result)
        }

        val deviceName = "e-paper.local".trimEnd('.').lowercase(Locale.getDefault())

        val func = { type: String ->
            object : javax.jmdns.ServiceListener {
                override fun serviceAdded(event: javax.jmdns.ServiceEvent) {
                    // Events whose type differs from this listener's type, compared
                    // case-insensitively, are ignored.
                    if (event.type.lowercase(Locale.getDefault()) != type.lowercase(Locale.getDefault())) return
                    runCatching {
                        mcast.requestServiceInfo(event.type, event.name, true)
                    }.onFailure { e ->
                        Logger.w("LanReachabilityChecker", "jmDNS requestServiceInfo 失败: ${e.message}")
                    }
                }

                override fun serviceRemoved(event: javax.jmdns.ServiceEvent) = Unit

                override fun serviceResolved(event: javax.jmdns.ServiceEvent) {
                    val name = event.name.lowercase(Locale.getDefault())
                    // A hit is a lowercased name accepted by containsDeviceHost, or any resolution
                    // seen by a listener whose type contains _http._tcp.
                    val hit = LanReachabilityChecker.containsDeviceHost(name) || type.contains("_http._tcp")
                    if (!hit) return
                    val addrs = event.info.inet4Addresses
                    // A service with no IPv4 address is skipped, and the search keeps waiting.
                    val ip = addrs.firstOrNull()?.hostAddress ?: return
                    finish(ip)
                }
            }
        }

        for (t in LanReachabilityChecker.JMDNS_TYPES) {
            val l = func(t)
            runCatching { mcast.addServiceListener(t, l) }
                .onFailure { e ->
                    Logger.e("LanReachabilityChecker", "JmDNS监听失败($t)", e)
                }
            // The listener is recorded even if registration failed, because removal failures are
            // swallowed in finish.
            synchronized(lock) { listeners.add(t to l) }
        }

        cont.invokeOnCancellation {
            finish(null)
        }
    }
