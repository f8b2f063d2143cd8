package com.calnolia.xtplushpaper.wifi

import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WiFiManager {

    private val tag: String = "WiFiManager"

    @Volatile
    private var lastRequestNetworkTime = 0L
    private val hotspotRequestMutex = Mutex()

    /**
     * 控制AP请求频率：距上次请求不足最小间隔时，等待剩余时间。
     */
    private suspend fun waitForHotspotRequestSlot() {
        // The lock is held through the delay, so concurrent callers queue up and each one
        // re-measures the gap only after the previous caller has finished waiting.
        hotspotRequestMutex.withLock {
            if (lastRequestNetworkTime != 0L) {
                val elapsed = System.currentTimeMillis() - lastRequestNetworkTime
                // A zero timestamp skips the wait. A negative elapsed value (clock moved back) or
                // one of 15000 ms or more also skips it. For example, a request 4000 ms ago gives
                // an 11000 ms wait.
                if (elapsed in 0L until MIN_REQUEST_INTERVAL_MS) {
                    val waitMs = MIN_REQUEST_INTERVAL_MS - elapsed
                    Logger.w(tag, "⚠️ AP请求过于频繁，延迟${waitMs}ms后重试")
                    delay(waitMs)
                }
            }
        }
    }

    /** Exponential backoff between retry attempts, capped at 10s. */
    private fun calculateRetryDelay(attempt: Int): Long {
        // For example, attempt 0 gives 2000 ms, attempt 2 gives 8000 ms, and attempt 3 gives 16000
        // ms, which is capped to 10000 ms.
        return ((1 shl attempt) * 2000L).coerceAtMost(10000L) // 2s, 4s, 8s, 10s, 10s
    }

    /**
     * 确保设备网络就绪：已连接热点时使用热点地址，否则尝试 LAN 探测。
     */
    suspend fun ensureDeviceNetworkReady(): Boolean = withContext(Dispatchers.IO) {
        Logger.d(tag, "========== 确保设备网络（LAN优先） ==========")

        // The hotspot check comes first, so a hotspot connection always wins over any LAN address.
        if (isConnectedToPushNetwork()) {
            Logger.d(tag, "✅ 已连接到E-Paper热点")
            DeviceEndpointProvider.useHotspotEndpoint()
            Logger.d(tag, "========================================")
            return@withContext true
        }

        // ✅ LAN优先：先尝试直接访问设备
        val lanOk = tryLanDetection()
        if (lanOk) {
            Logger.d(tag, "✅ 通过LAN访问设备成功")
            Logger.d(tag, "========================================")
            return@withContext true
        }

        Logger.d(tag, "📡 不主动请求热点连接，等待用户在系统手动连接E-Paper (192.168.3.3)")
        Logger.d(tag, "========================================")
        return@withContext false
    }

    /**
     * 确保设备网络就绪（本地域名，强制嗅探）。
     */
    suspend fun ensureDeviceNetworkReadyForLocalDomain(): Boolean = withContext(Dispatchers.IO) {
        Logger.d(tag, "========== 确保设备网络（本地域名，强制嗅探） ==========")
        if (isConnectedToPushNetwork()) {
            Logger.d(tag, "✅ 已连接到E-Paper热点")
            DeviceEndpointProvider.useHotspotEndpoint()
            Logger.d(tag, "========================================")
            return@withContext true
        }
        // 强制使用本地域名进行嗅探
        val lanOk = tryLanDetection(true)
        if (lanOk) {
            Logger.d(tag, "✅ 通过LAN访问设备成功（本地域名）")
            Logger.d(tag, "========================================")
            return@withContext true
        }
        Logger.d(tag, "📡 本地域名嗅探未发现设备")
        Logger.d(tag, "========================================")
        return@withContext false
    }

    /**
     * 文件管理专用：若已有扫码/嗅探得到的 IP 则直接用该 IP，不再做 LAN 探测；未连接 WiFi 热点时，无已有 IP 才做嗅探。
     */
    suspend fun ensureDeviceNetworkReadyForFileManager(): Boolean = withContext(Dispatchers.IO) {
        Logger.d(tag, "========== 确保设备网络（文件管理专用） ==========")
        if (isConnectedToPushNetwork()) {
            Logger.d(tag, "✅ 已连接到E-Paper热点")
            DeviceEndpointProvider.useHotspotEndpoint()
            Logger.d(tag, "========================================")
            return@withContext true
        }
        // A blank IP counts as having no IP, which falls through to LAN detection.
        val existingIp = DeviceEndpointProvider.getLastResolvedIp()?.takeIf { it.isNotBlank() }
        if (existingIp != null) {
            Logger.d(tag, "✅ [文件管理] 已有扫码/嗅探 IP，跳过嗅探，直接使用: $existingIp")
            // The stored IP is not probed here, so true only means an address exists, not that the
            // device answers.
            ensureLanModeOkHttpClient()
            Logger.d(tag, "========================================")
            return@withContext true
        }
        // 无已有 IP 时才做 LAN 探测
        val lanOk = tryLanDetection(true)
        if (lanOk) {
            Logger.d(tag, "✅ [文件管理] 通过LAN访问设备成功")
            Logger.d(tag, "========================================")
            return@withContext true
        }
        Logger.d(tag, "📡 [文件管理] 本地域名嗅探未发现设备")
        Logger.d(tag, "========================================")
        return@withContext false
    }

    companion object {
        // 用于控制AP请求频率：最小间隔
        private const val MIN_REQUEST_INTERVAL_MS = 15000L // 最小15秒间隔
    }
}
