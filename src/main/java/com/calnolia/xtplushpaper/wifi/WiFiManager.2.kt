package com.calnolia.xtplushpaper.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class WiFiManager private constructor(private val context: Context) {

    companion object {
        @Volatile private var instance: WiFiManager? = null

        private const val WIFI_TIMEOUT_MS = 10000L

        /**
         * The loop runs exactly this many attempts. At 1, the retry delay branch (attempt <
         * MAX_RETRY_COUNT - 1) is never taken.
         */
        private const val MAX_RETRY_COUNT = 1

        // E-Paper热点SSID
        const val SSID = "E-Paper"

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists. The
         * application context is kept so the singleton never holds an Activity.
         */
        fun getInstance(context: Context): WiFiManager {
            return instance ?: synchronized(this) {
                instance ?: WiFiManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val tag = "WiFiManager"
    /**
     * These fields are read and written from IO-dispatcher coroutines, and volatile makes each
     * write visible to other threads.
     */
    @Volatile private var currentWifiNetwork: Network? = null
    @Volatile private var currentNetworkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var isRequestingNetwork = false  // 🔒 标记是否正在请求网络连接

    // 设备专用OkHttpClient（绑定到WiFi Network）
    @Volatile private var deviceOkHttpClient: OkHttpClient? = null

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    
    /**
     * Runs on Dispatchers.IO. If the hotspot is not already connected, it returns an error without
     * calling requestNetwork, so the user has to join the network in system settings.
     */
    suspend fun connectToWiFiHotspotWithRetry(): WiFiConnectionResult = withContext(Dispatchers.IO) {
        Logger.d(tag, "========== 开始连接E-Paper WiFi（带重试） ==========")
        Logger.d(tag, "目标SSID: $SSID")
        Logger.d(tag, "最大重试: $MAX_RETRY_COUNT 次")
        Logger.d(tag, "每次超时: ${WIFI_TIMEOUT_MS}ms")

        // 🚀 智能热点：连接E-Paper WiFi时，完全停止倒计时
        cancelSmartHotspotDisconnect("需要保持热点连接")

        // 🎯 重要：未连接时APP不主动调用requestNetwork，等待用户在系统中手动连接
        // 否则可能会弹出系统对话框要求用户重新选择WiFi
        if (!isConnectedToPushNetwork()) {
            // The countdown has already been cancelled above, even on this error path.
            Logger.d(tag, "❌ 未连接到E-Paper WiFi，APP不主动请求requestNetwork，等待用户在系统手动连接")
            return@withContext WiFiConnectionResult.Error(
                context.getString(R.string.wifi_error_user_manual_mode)
            )
        }

        Logger.d(tag, "✅ 已连接到E-Paper WiFi")

        // 确保Network对象和OkHttpClient已就绪
        val network = currentWifiNetwork
        // Both fields are copied into locals once, so the null checks and the returned value agree
        // even if another thread changes the volatile fields in between.
        val client = deviceOkHttpClient

        // When both objects exist, success is returned without any network request, and the
        // endpoint is switched to the hotspot.
        if (network != null && client != null) {
            Logger.d(tag, "✅✅✅ Network对象和OkHttpClient都已就绪")
            Logger.d(tag, "   Network: $network")
            Logger.d(tag, "   OkHttpClient: 已创建")
            Logger.d(tag, "🎯🎯🎯 完全跳过requestNetwork，直接返回成功（无系统弹窗）")
            Logger.d(tag, "========================================")
            // 🎯 连接成功后切换到HOTSPOT模式
            DeviceEndpointProvider.useHotspotEndpoint()
            return@withContext WiFiConnectionResult.Success(network)
        } else {
            Logger.w(tag, "⚠️ 已连接但对象缺失")
            Logger.w(tag, "   currentNetwork: $network")
            Logger.w(tag, "   deviceOkHttpClient: ${if (client != null) "已创建" else "null"}")

            // 尝试从ConnectivityManager重新获取Network对象
            if (network == null) {
                Logger.d(tag, "🔄 尝试从ConnectivityManager获取Network对象...")
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    // Only the WiFi transport is checked here, not the SSID. Any WiFi active
                    // network is adopted as the hotspot network.
                    if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                        Logger.d(tag, "✅ 从ConnectivityManager获取到WiFi Network: $activeNetwork")
                        currentWifiNetwork = activeNetwork

                        // 重新创建OkHttpClient
                        createDeviceOkHttpClient(activeNetwork)

                        Logger.d(tag, "🎯 Network对象和OkHttpClient已初始化，跳过requestNetwork")
                        Logger.d(tag, "========================================")
                        DeviceEndpointProvider.useHotspotEndpoint()
                        return@withContext WiFiConnectionResult.Success(activeNetwork)
                    } else {
                        Logger.w(tag, "⚠️ 活跃网络不是WiFi网络")
                    }
                } else {
                    Logger.w(tag, "⚠️ 无法获取活跃网络")
                }
            } else if (client == null) {
                // 只有Network对象，重新创建OkHttpClient
                Logger.d(tag, "🔄 Network对象存在，但OkHttpClient缺失，重新创建...")
                createDeviceOkHttpClient(network)
                Logger.d(tag, "✅ OkHttpClient已创建，跳过requestNetwork")
                Logger.d(tag, "========================================")
                DeviceEndpointProvider.useHotspotEndpoint()
                return@withContext WiFiConnectionResult.Success(network)
            }

            Logger.w(tag, "⚠️ 无法通过现有连接初始化，需要重新连接")
        }

        Logger.d(tag, "🔄 未连接到E-Paper，开始requestNetwork重试...")

        Logger.d(tag, "🔍 [AP连接前] 跳过LAN检测，直接请求热点连接")

        // 📝 用户日志：如果检测到不同的WiFi，记录当前网络状态
        val currentSSID = currentSSID
        val targetSSID = SSID
        // The ignoreCase comparison already covers exact equality. A null currentSSID gives false.
        val isTargetSSID = (currentSSID == targetSSID ||
                             (currentSSID?.equals(targetSSID, ignoreCase = true) == true))

        // This branch only logs the current network's capabilities. Nothing is disconnected here.
        if (currentSSID != null && !isTargetSSID) {
            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.d(tag, "🔄 当前连接的WiFi: $currentSSID")
            Logger.d(tag, "🎯 目标WiFi: $targetSSID")
            Logger.d(tag, "💡 检测到不同的WiFi（非E-Paper），准备先断开当前连接...")

            // 检查当前网络是否正常
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            val hasValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

            Logger.d(tag, "📊 当前网络能力:")
            Logger.d(tag, "   - INTERNET: $hasInternet")
            Logger.d(tag, "   - VALIDATED: $hasValidated")

            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        } else if (currentSSID == null) {
            Logger.d(tag, "📶 当前未连接任何WiFi")
        } else {
            Logger.d(tag, "✅ 当前已连接到目标WiFi: $currentSSID")
        }

        // 最多重试1次
        var lastError: String? = null

        // The retry loop is reached only if the hotspot was connected on entry but neither
        // existing objects nor the active network could supply a usable Network.
        for (attempt in 0 until MAX_RETRY_COUNT) {
            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.d(tag, "🔄 第 ${attempt + 1}/$MAX_RETRY_COUNT 次尝试连接")

            // 🔍 核心检测：每次循环都检测 AP 和 LAN 状态
            if (isConnectedToPushNetwork()) {
                Logger.d(tag, "✅ [AP连接中] AP已连接成功，跳过LAN检测（避免连接冲突）")

                // 🔍 关键：如果已经连接，停止requestNetwork请求，避免与HTTP请求冲突
                currentNetworkCallback?.let { callback ->
                    try {
                        // Unregistering a callback that is no longer registered can throw. The
                        // exception is caught so the state below is still cleared.
                        connectivityManager.unregisterNetworkCallback(callback)
                        Logger.d(tag, "✅ 已清理NetworkCallback")
                    } catch (e: Exception) {
                        Logger.e(tag, "清理NetworkCallback异常", e)
                    }
                }
                // These are reset outside the try, so a failed unregister still leaves no pending
                // request recorded.
                currentNetworkCallback = null
                isRequestingNetwork = false

                // 🎯 连接成功后切换到HOTSPOT模式
                DeviceEndpointProvider.useHotspotEndpoint()

                // 🎯 确保Network对象可用，创建OkHttpClient
                ensureNetworkObjectAvailable()

                Logger.d(tag, "✅ 已切换到HOTSPOT模式，使用AP连接")
                Logger.d(tag, "========================================")

                // This returns whatever currentWifiNetwork holds after
                // ensureNetworkObjectAvailable(), so the result follows that call.
                return@withContext WiFiConnectionResult.Success(currentWifiNetwork)
            }

            Logger.d(tag, "🔍 [AP连接中] 检测LAN是否可用...")
            val lanAvailable = tryLanDetection(true)

            if (lanAvailable) {
                Logger.d(tag, "✅ [AP连接中] 检测到LAN可用，停止AP连接，切换到LAN模式")

                // 🔍 关键：停止requestNetwork请求，避免与HTTP请求冲突
                currentNetworkCallback?.let { callback ->
                    try {
                        connectivityManager.unregisterNetworkCallback(callback)
                        Logger.d(tag, "✅ 已取消AP连接请求")
                    } catch (e: Exception) {
                        Logger.e(tag, "取消NetworkCallback异常", e)
                    }
                }
                currentNetworkCallback = null
                isRequestingNetwork = false

                Logger.d(tag, "✅ 已切换到LAN模式，使用LAN WiFi协同")
                Logger.d(tag, "========================================")
                // A null network marks the LAN path. The caller gets success without a
                // hotspot-bound Network.
                return@withContext WiFiConnectionResult.Success(null)
            }

            Logger.d(tag, "⚠️ [AP连接中] LAN不可用，继续AP连接...")

            // 🔧 智能等待：确保之前的AP请求已取消
            waitForHotspotRequestSlot()

            val result = connectToWiFiHotspotOnce()

            when (result) {
                is WiFiConnectionResult.Success -> {
                    Logger.d(tag, "✅ 连接成功！")
                    Logger.d(tag, "========================================")
                    UserActionTracker.trackAction(
                        "WiFi_Connect_Success",
                        mapOf(
                            "attempt" to (attempt + 1),
                            "maxRetries" to MAX_RETRY_COUNT,
                            "connectionMode" to "HOTSPOT"
                        )
                    )

                    // 🎯 连接成功后切换到HOTSPOT模式
                    DeviceEndpointProvider.useHotspotEndpoint()

                    return@withContext result
                }
                is WiFiConnectionResult.Error -> {
                    lastError = result.message
                    Logger.e(tag, "❌ 第 ${attempt + 1} 次连接失败: ${result.message}")
                    UserActionTracker.trackAction(
                        "WiFi_Connect_Failed",
                        mapOf(
                            "attempt" to (attempt + 1),
                            "maxRetries" to MAX_RETRY_COUNT,
                            "error" to result.message
                        )
                    )

                    // 如果还有重试机会，等待一段时间
                    if (attempt < MAX_RETRY_COUNT - 1) {
                        // attempt + 1 passes the 1-based number of the attempt that just failed.
                        val delayMs = calculateRetryDelay(attempt + 1)
                        Logger.d(tag, "⏳ 等待 ${delayMs}ms 后重试...")
                        delay(delayMs)
                    }
                }
            }
        }

        // 所有重试都失败
        Logger.e(tag, "❌ 所有重试均失败，最后错误: $lastError")
        Logger.d(tag, "========================================")
        // The format string takes the attempt count and the last error. lastError stays null only
        // if the loop ran zero times.
        return@withContext WiFiConnectionResult.Error(
            context.getString(R.string.wifi_error_connection_failed_retries, MAX_RETRY_COUNT, lastError)
        )
    }
    
}
