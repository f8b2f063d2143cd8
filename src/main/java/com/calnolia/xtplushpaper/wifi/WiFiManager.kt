/*
 * Manages how the phone reaches an E-Paper device, either through the device's own Wi-Fi hotspot
 * or through a shared LAN found by LanReachabilityChecker. It keeps one OkHttpClient in
 * deviceOkHttpClient that is bound to whichever route is in use. The singleton registers a
 * permanent Wi-Fi callback when it is built. The retry entry point checks isConnectedToPushNetwork
 * first, then tries LAN detection, and only then falls to connectToWiFiHotspotOnce, which wraps a
 * timed requestNetwork in a cancellable coroutine. The callbacks, connect paths and disconnect
 * methods all read and clear the shared volatile fields currentWifiNetwork, deviceOkHttpClient,
 * currentNetworkCallback and isRequestingNetwork, and lastRequestNetworkTime spaces out hotspot
 * requests.
 */
package com.calnolia.xtplushpaper.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.LanReachabilityChecker
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The lint suppression covers the whole class, so calls such as requestNetwork and connectionInfo
 * go unchecked here and rely on permissions the app already holds; only getCurrentSSID checks
 * location permission itself before it reads the SSID.
 */
@SuppressLint("MissingPermission")
class WiFiManager private constructor(internal val context: Context) {

    internal val tag = "WiFiManager"

    /**
     * Taken from the application context; its connectionInfo supplies the SSID, the integer IP
     * address and the frequency used by the hotspot and 2.4 GHz checks.
     */
    internal val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    internal val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A SupervisorJob means one failed child, such as the restartAPMode call in
     * forceDisconnectFromHotspot, does not cancel the scope or its other children; IO suits the
     * blocking network calls launched here.
     */
    private val lanMonitorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var lanMonitorJob: Job? = null

    /**
     * Wall-clock start time of the last hotspot requestNetwork, set just before the call and reset
     * to 0 in onLost and onUnavailable; 0 means the next request is not held back by the 15-second
     * spacing checks.
     */
    @Volatile
    private var lastRequestNetworkTime = 0L

    @Volatile
    private var smartDisconnectJob: Job? = null

    @Volatile
    private var lanAvailabilityJob: Job? = null
    /**
     * Serialises waitForHotspotRequestSlot, so concurrent callers compute their remaining wait one
     * after another instead of all reading the same timestamp at once.
     */
    private val hotspotRequestMutex = Mutex()

    /**
     * Set by tryLanDetection on each probe result and cleared by stopGlobalLanWatcher; isLanReady
     * returns it as is, so it reflects the last probe rather than a live check.
     */
    @Volatile
    private var isLanReadyFlag = false

    /**
     * When true, tryLanDetection with force=false returns false without probing;
     * stopGlobalLanWatcher sets it, and enableLanDetection clears it.
     */
    @Volatile
    private var isLanDetectionDisabled = false

    /**
     * Resolved on first use, because getCurrentSSID returns this same label when location
     * permission is missing, and the list methods must not offer it as a network name.
     */
    private val needLocationPermissionLabel: String by lazy {
        context.getString(R.string.wifi_need_location_permission_label)
    }

    /**
     * Held for the life of the singleton; nothing in this class unregisters it, so the system
     * keeps delivering matching Wi-Fi networks to it.
     */
    @Volatile
    private var permanentNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The callback of the pending or last hotspot request; it stays registered after a success and
     * is unregistered by the next attempt, by the retry loop or by disconnectWiFi.
     */
    @Volatile
    internal var currentNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The Network that device traffic should use. It is written by both callbacks, by the fallback
     * lookups and by setCurrentWiFiNetwork, and the onLost handlers compare it by equality to
     * decide whether a lost network is the device's.
     */
    @Volatile
    internal var currentWifiNetwork: Network? = null

    /**
     * True from the moment requestNetwork is called until the callback resolves, fails or is
     * cancelled; while it is set, connectToWiFiHotspotOnce returns an error at once instead of
     * opening a second request.
     */
    @Volatile
    internal var isRequestingNetwork = false

    /**
     * Only ever a bare main-looper Handler with nothing posted; its callbacks are cleared and the
     * field nulled when the connection is lost, is unavailable or is disconnected.
     */
    @Volatile
    private var autoDisconnectHandler: Handler? = null

    @Volatile
    private var isIpAllocationComplete = false

    /**
     * 设备专用OkHttpClient（绑定到E-Paper WiFi网络）
     */
    @Volatile
    internal var deviceOkHttpClient: OkHttpClient? = null

    /**
     * Exists only during connectToWiFiHotspotWithStabilityCheck, from just before the hotspot
     * request until the stability window ends.
     */
    @Volatile
    private var networkStabilityChecker: NetworkStabilityChecker? = null

    // WiFi状态监听器
    private var wifiStateListener: ((Int) -> Unit)? = null

    companion object {
        /**
         * Upper bound applied by calculateRetryDelay, so growing backoff never waits more than 10
         * seconds.
         */
        private const val MAX_RETRY_DELAY_MS = 10000L

        private const val RETRY_DELAY_MS = 2000L

        /**
         * Passed to scheduleAutoDisconnect when activity resets the timer; it only shows up in a
         * log message because nothing is posted to the handler.
         */
        private const val AUTO_DISCONNECT_DELAY_MS = 300000L

        private const val SMART_DISCONNECT_DELAY_MS = 120000L

        private const val CONNECTION_STABLE_DELAY_MS = 1000L

        /**
         * Read by waitForHotspotRequestSlot; connectToWiFiHotspotOnce applies the same 15-second
         * spacing as the literal 15_000.
         */
        private const val MIN_REQUEST_NETWORK_INTERVAL_MS = 15000L

        private const val GLOBAL_LAN_WATCH_INTERVAL_MS = 3000L

        /**
         * Used only in log text; the request itself passes the literal 10000 to requestNetwork.
         */
        private const val NETWORK_REQUEST_TIMEOUT_MS = 10000L

        private const val PERMANENT_CALLBACK_TIMEOUT_MS = 5000

        /**
         * Matched exactly and case-sensitively by the permanent callback and the retry path; the
         * other SSID checks compare a literal ignoring case.
         */
        const val TARGET_SSID = "E-Paper"
        const val TARGET_PASSWORD = "12345678"
        const val TARGET_IP = "192.168.3.3"
        const val TARGET_PORT = 80

        /**
         * With a value of 1 the retry loop runs once, and its backoff branch (attempt < 0) is
         * never taken.
         */
        private const val MAX_RETRY_ATTEMPTS = 1

        @Volatile
        private var instance: WiFiManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one. The
         * application context is stored, so no Activity is retained.
         */
        fun getInstance(context: Context): WiFiManager {
            return instance ?: synchronized(this) {
                instance ?: WiFiManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Building the singleton has a side effect: it registers a system network request at once.
     */
    init {

        registerPermanentNetworkCallback()
    }

    /**
     * Registers a request for Wi-Fi with internet capability and no timeout. onAvailable adopts
     * the network only when the SSID matches the target, and onLost clears state only for the
     * network it adopted. Failures are logged and the singleton is still built.
     */
    private fun registerPermanentNetworkCallback() {
        try {
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            permanentNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {

                    val currentSSID = getCurrentSSID()
                    Logger.d(
                        tag,
                        "🌐 [常驻监听] WiFi网络可用: $network, SSID: $currentSSID"
                    )

                    // A case-sensitive match; without location permission getCurrentSSID returns
                    // the permission label, so the network is not adopted.
                    if (currentSSID == TARGET_SSID) {
                        Logger.d(tag, "✅ [常驻监听] 检测到E-Paper WiFi连接，更新Network对象")
                        // An existing client, such as the LAN client or the one built by
                        // connectToWiFiHotspotOnce, is kept; a new one is built only when the
                        // field is null.
                        currentWifiNetwork = network

                        // 创建device专用OkHttpClient
                        if (deviceOkHttpClient == null) {
                            Logger.d(tag, "🔧 [常驻监听] 创建deviceOkHttpClient")
                            createDeviceOkHttpClient(network)
                        }

                        // A fresh scope with no parent job each time, so this work is not
                        // cancelled with lanMonitorScope and runs independently of the callback
                        // thread.
                        CoroutineScope(Dispatchers.IO).launch {
                            resumeWiFiPausedTasksOnAvailable()
                        }
                    }
                }

                override fun onLost(network: Network) {
                    Logger.d(tag, "⚠️ [常驻监听] WiFi网络断开: $network")

                    // Equality with the stored Network, so a loss of some other Wi-Fi leaves the
                    // device client and the network untouched.
                    if (currentWifiNetwork == network) {
                        Logger.w(tag, "❌ [常驻监听] E-Paper WiFi已断开，清除Network对象")
                        stopLanMonitoring()
                        currentWifiNetwork = null
                        // This path drops the client reference without evicting its connection
                        // pool, unlike the onLost handler inside connectToWiFiHotspotOnce.
                        deviceOkHttpClient = null
                    }
                }
            }

            // The request has no timeout, so it stays registered and reports matching networks
            // whenever they appear.
            connectivityManager.requestNetwork(
                networkRequest,
                permanentNetworkCallback!!
            )

            Logger.d(tag, "✅ 常驻网络监听器已注册（requestNetwork）")
        } catch (e: Exception) {
            Logger.e(tag, "注册常驻网络监听器失败", e)
        }
    }

    /**
     * 创建device专用OkHttpClient
     * 基于Network.getSocketFactory()创建，绑定到E-Paper WiFi网络
     */
    private fun createDeviceOkHttpClient(network: Network?) {
        // A null network clears the client rather than keeping one bound to a network that is
        // gone.
        if (network == null) {
            Logger.w(tag, "⚠️ 无法创建DeviceOkHttpClient，Network对象为空")
            deviceOkHttpClient = null
            return
        }

        // Sockets go through the given network's socketFactory while names resolve with the
        // default DNS. The client built in connectToWiFiHotspotOnce also resolves through
        // network.getAllByName, and the LAN client uses DeviceEndpointProvider's DNS.
        Logger.d(tag, "🛠️ 为Network $network 创建DeviceOkHttpClient...")

        // 创建OkHttpClient，绑定到Network的SocketFactory
        deviceOkHttpClient = OkHttpClient.Builder()
            // 连接超时
            .connectTimeout(10, TimeUnit.SECONDS)
            // 读取超时
            .readTimeout(30, TimeUnit.SECONDS)
            // 写入超时
            .writeTimeout(60, TimeUnit.SECONDS)
            // 重试
            .retryOnConnectionFailure(true)
            // 绑定到E-Paper WiFi网络的SocketFactory
            .socketFactory(network.socketFactory)
            // 连接池配置
            .connectionPool(
                ConnectionPool(
                    maxIdleConnections = 5,
                    keepAliveDuration = 5,
                    timeUnit = TimeUnit.MINUTES
                )
            )
            // 添加日志拦截器
            .addInterceptor(createLoggingInterceptor())
            .build()

        Logger.d(tag, "✅ DeviceOkHttpClient已创建并绑定到Network $network")
    }

    /**
     * The regex masks whatever follows PASSWORD= up to the next & or whitespace, so a line
     * containing "SSID=home&PASSWORD=abc&x=1" is logged as "SSID=home&PASSWORD=***&x=1".
     */
    private fun createLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor { message ->
            Logger.d(tag, "OkHttp: ${message.replace(Regex("PASSWORD=[^&\\s]*"), "PASSWORD=***")}")
        }.apply {
            // BASIC logs request lines (a Wi-Fi password masked) and response codes and sizes, not
            // headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    /**
     * A single attempt with no connected or LAN pre-check and no endpoint switch; callers that
     * need the hotspot endpoint must call DeviceEndpointProvider.useHotspotEndpoint themselves.
     */
    suspend fun connectToWiFiHotspot(): WiFiConnectionResult {
        return withContext(Dispatchers.IO) {
            Logger.d(tag, "========== 单次连接E-Paper WiFi ==========")
            Logger.d(tag, "目标SSID: $TARGET_SSID")
            Logger.d(tag, "超时: ${NETWORK_REQUEST_TIMEOUT_MS}ms")

            connectToWiFiHotspotOnce()
        }
    }

    /**
     * The order is: stop the smart-disconnect job, return an error unless already on the device
     * network, then reuse or rebuild the Network and client, and only then loop through AP check,
     * forced LAN probe and one hotspot request. Success(null) means LAN mode.
     */
    suspend fun connectToWiFiHotspotWithRetry(): WiFiConnectionResult = withContext(Dispatchers.IO) {
        Logger.d(tag, "========== 开始连接E-Paper WiFi（带重试） ==========")
        Logger.d(tag, "目标SSID: $TARGET_SSID")
        Logger.d(tag, "最大重试: $MAX_RETRY_ATTEMPTS 次")
        Logger.d(tag, "每次超时: ${NETWORK_REQUEST_TIMEOUT_MS}ms")

        // 🚀 智能热点：连接E-Paper WiFi时，完全停止倒计时
        cancelSmartHotspotDisconnect("需要保持热点连接")

        // 🎯 重要：未连接时APP不主动调用requestNetwork，等待用户在系统中手动连接
        // 否则可能会弹出系统对话框要求用户重新选择WiFi
        if (!isConnectedToPushNetwork()) {
            Logger.d(tag, "❌ 未连接到E-Paper WiFi，APP不主动请求requestNetwork，等待用户在系统手动连接")
            // Returning here means the requestNetwork loop below runs only when the phone is
            // already on the device network but the Network or the client could not be recovered.
            return@withContext WiFiConnectionResult.Error(
                context.getString(R.string.wifi_error_user_manual_mode)
            )
        }

        Logger.d(tag, "✅ 已连接到E-Paper WiFi")

        // 确保Network对象和OkHttpClient已就绪
        val network = currentWifiNetwork
        val client = deviceOkHttpClient

        // Both objects were kept by the permanent callback or an earlier connection, so success is
        // returned with no system request at all.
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
                // Falls back to the default network only if it is Wi-Fi; its SSID is not checked
                // again here, because isConnectedToPushNetwork already matched it above.
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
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
                // The Network is reused and only the client is rebuilt through
                // createDeviceOkHttpClient, which uses the default DNS.
                createDeviceOkHttpClient(network)
                Logger.d(tag, "✅ OkHttpClient已创建，跳过requestNetwork")
                Logger.d(tag, "========================================")
                DeviceEndpointProvider.useHotspotEndpoint()
                return@withContext WiFiConnectionResult.Success(network)
            }

            // Reached when no Wi-Fi network can be found, or the default network is not Wi-Fi;
            // control falls through to the request loop.
            Logger.w(tag, "⚠️ 无法通过现有连接初始化，需要重新连接")
        }

        Logger.d(tag, "🔄 未连接到E-Paper，开始requestNetwork重试...")

        Logger.d(tag, "🔍 [AP连接前] 跳过LAN检测，直接请求热点连接")

        // 📝 用户日志：如果检测到不同的WiFi，记录当前网络状态
        val currentSSID = getCurrentSSID()
        val targetSSID = TARGET_SSID
        // The second operand already covers the first: "e-paper" or "E-PAPER" count as the target,
        // and a null SSID is false.
        val isTargetSSID = (currentSSID == targetSSID ||
                             (currentSSID?.equals(targetSSID, ignoreCase = true) == true))

        // Purely diagnostic; this branch disconnects nothing despite the log text.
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

        // Each pass re-checks the AP first, because the user may have joined the hotspot manually
        // in the meantime, then probes the LAN, and requests the hotspot only when both fail.
        for (attempt in 0 until MAX_RETRY_ATTEMPTS) {
            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.d(tag, "🔄 第 ${attempt + 1}/$MAX_RETRY_ATTEMPTS 次尝试连接")

            // 🔍 核心检测：每次循环都检测 AP 和 LAN 状态
            if (isConnectedToPushNetwork()) {
                Logger.d(tag, "✅ [AP连接中] AP已连接成功，跳过LAN检测（避免连接冲突）")

                // 🔍 关键：如果已经连接，停止requestNetwork请求，避免与HTTP请求冲突
                currentNetworkCallback?.let { callback ->
                    try {
                        connectivityManager.unregisterNetworkCallback(callback)
                        Logger.d(tag, "✅ 已清理NetworkCallback")
                    } catch (e: Exception) {
                        Logger.e(tag, "清理NetworkCallback异常", e)
                    }
                }
                // Cleared after unregistering, so later cleanup in disconnectWiFi or the next
                // attempt does not unregister the same callback again.
                currentNetworkCallback = null
                isRequestingNetwork = false

                // 🎯 连接成功后切换到HOTSPOT模式
                DeviceEndpointProvider.useHotspotEndpoint()

                // 🎯 确保Network对象可用，创建OkHttpClient
                ensureNetworkObjectAvailable()

                Logger.d(tag, "✅ 已切换到HOTSPOT模式，使用AP连接")
                Logger.d(tag, "========================================")

                // currentWifiNetwork may still be null if ensureNetworkObjectAvailable found no
                // Wi-Fi network, so callers must accept Success with a null network.
                return@withContext WiFiConnectionResult.Success(currentWifiNetwork)
            }

            Logger.d(tag, "🔍 [AP连接中] 检测LAN是否可用...")
            // force=true probes even when stopGlobalLanWatcher has disabled detection.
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
                // A null network in Success signals LAN mode; tryLanDetection has already switched
                // the endpoint and rebuilt the client.
                return@withContext WiFiConnectionResult.Success(null)
            }

            Logger.d(tag, "⚠️ [AP连接中] LAN不可用，继续AP连接...")

            // 🔧 智能等待：确保之前的AP请求已取消
            waitForHotspotRequestSlot()

            // waitForHotspotRequestSlot above has already waited out the 15-second spacing, so the
            // spacing guard in connectToWiFiHotspotOnce should pass unless another request started
            // in between.
            val result = connectToWiFiHotspotOnce()

            when (result) {
                is WiFiConnectionResult.Success -> {
                    Logger.d(tag, "✅ 连接成功！")
                    Logger.d(tag, "========================================")
                    UserActionTracker.trackAction(
                        "WiFi_Connect_Success",
                        mapOf(
                            "attempt" to (attempt + 1),
                            "maxRetries" to MAX_RETRY_ATTEMPTS,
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
                            "maxRetries" to MAX_RETRY_ATTEMPTS,
                            "error" to result.message
                        )
                    )

                    // 如果还有重试机会，等待一段时间
                    if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                        // calculateRetryDelay(attempt + 1) gives 4000 ms before a second try; with
                        // one attempt configured this line is not reached.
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
        // The message is formatted with the attempt count and the last error text, which stays
        // null if the loop returned early on every path.
        return@withContext WiFiConnectionResult.Error(
            context.getString(R.string.wifi_error_connection_failed_retries, MAX_RETRY_ATTEMPTS, lastError)
        )
    }

    /**
     * 控制AP请求频率：距上次请求不足最小间隔时，等待剩余时间。
     */
    private suspend fun waitForHotspotRequestSlot() {
        // With the lock held the remaining time is awaited, so a second caller waits for the lock
        // and then measures again against the same timestamp.
        hotspotRequestMutex.withLock {
            if (lastRequestNetworkTime != 0L) {
                val elapsed = System.currentTimeMillis() - lastRequestNetworkTime
                // Example: a request 6000 ms ago gives elapsed 6000, which is in range, so the
                // wait is 9000 ms; a negative elapsed (clock moved back) or 15000 and over waits
                // nothing.
                if (elapsed in 0L until MIN_REQUEST_NETWORK_INTERVAL_MS) {
                    val waitMs = MIN_REQUEST_NETWORK_INTERVAL_MS - elapsed
                    Logger.w(tag, "⚠️ AP请求过于频繁，延迟${waitMs}ms后重试")
                    delay(waitMs)
                }
            }
        }
    }

    /** Exponential backoff between retry attempts, capped at 10s. */
    private fun calculateRetryDelay(attempt: Int): Long {
        // attempt 0 gives 2000, 1 gives 4000, 2 gives 8000, and 3 gives 16000 capped to 10000; the
        // only caller passes attempt+1, so its first wait would be 4000.
        return ((1 shl attempt) * RETRY_DELAY_MS).coerceAtMost(MAX_RETRY_DELAY_MS) // 2s, 4s, 8s, 10s, 10s
    }

    /**
     * 确保设备网络就绪：已连接热点时使用热点地址，否则尝试 LAN 探测。
     */
    suspend fun ensureDeviceNetworkReady(): Boolean = withContext(Dispatchers.IO) {
        // With the default force=false the probe is skipped while LAN detection is disabled.
        // Success through the hotspot only switches the endpoint; the existing client is left as
        // it is.
        Logger.d(tag, "========== 确保设备网络（LAN优先） ==========")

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
        // The same as ensureDeviceNetworkReady, except the probe is forced, so it runs even after
        // stopGlobalLanWatcher has disabled detection.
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
        // A blank IP counts as none. When an IP exists, no probe runs and true is returned even if
        // the device is no longer there; the client is rebuilt only when the endpoint mode is
        // already LAN.
        val existingIp = DeviceEndpointProvider.lastResolvedIp?.takeIf { it.isNotBlank() }
        if (existingIp != null) {
            Logger.d(tag, "✅ [文件管理] 已有扫码/嗅探 IP，跳过嗅探，直接使用: $existingIp")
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

    /**
     * 尝试解析设备域名（LAN模式检测）
     * 
     * 通过DNS嗅探检测是否可以在当前网络环境下访问设备，成功后创建LAN模式客户端
     * 
     * @param force 是否强制执行检测（忽略禁用状态和AP连接状态，默认false）
     * @param customTimeoutMs 自定义超时时间（毫秒），null使用默认值
     * @return 成功返回true,失败返回false
     */
    private suspend fun tryLanDetection(force: Boolean = false, customTimeoutMs: Long? = null): Boolean {
        // 检查禁用状态（除非强制检测）
        if (!force && isLanDetectionDisabled) {
            // force=true skips both this disabled check and the AP check below.
            Logger.d(tag, "🛑 LAN检测已禁用（用户点击了连接热点），跳过DNS嗅探（force=false）")
            return false
        }
        
        // 如果已连接到AP WiFi，跳过LAN检测
        if (!force && isConnectedToPushNetwork()) {
            Logger.d(tag, "✅ AP已连接，跳过LAN检测（避免连接冲突，force=false）")
            return false
        }
        
        // Asks LanReachabilityChecker for the device. On success the endpoint switches to LAN with
        // the resolved IP, the client is rebuilt and the ready flag is set; on failure only the
        // flag is cleared and the current endpoint is left unchanged.
        Logger.d(tag, "🔍 执行LAN检测（实时嗅探）...")
            
            // 执行域名解析检测
            val result = if (customTimeoutMs != null) {
                Logger.d(tag, "⏱️ 使用自定义LAN检测超时: ${customTimeoutMs}ms")
                // If the custom timeout expires, withTimeout throws TimeoutCancellationException,
                // which this method does not catch, so it reaches the caller.
                withTimeout(customTimeoutMs) {
                    LanReachabilityChecker.detect(context, customTimeoutMs)
                }
            } else {
                LanReachabilityChecker.detect(context)
            }
            
            when (result) {
                is LanReachabilityChecker.EndpointResult.Success -> {
                    // LAN模式可用
                    DeviceEndpointProvider.useLanEndpoint(result.resolvedIp)
                    
                    // 创建LAN模式OkHttpClient（使用自定义DNS + Network.socketFactory）
                    createLanModeOkHttpClient()
                    
                    // The flag is set only after the LAN client exists, so isLanReady never
                    // reports true before a usable client is in place.
                    isLanReadyFlag = true
                    UserActionTracker.trackAction("WiFi_LAN_Detect_Success", mapOf("resolvedIp" to result.resolvedIp))
                    return true
                }
                is LanReachabilityChecker.EndpointResult.Failure -> {
                    Logger.w(tag, "LAN检测失败: ${result.reason}")
                    // A failed probe keeps the current endpoint and client; only the flag and the
                    // tracking event record the failure.
                    isLanReadyFlag = false
                    UserActionTracker.trackAction("WiFi_LAN_Detect_Failed", mapOf("reason" to result.reason))
                }
            }
            
            return false
    }
    
    /**
     * 创建LAN模式专用的OkHttpClient（使用自定义DNS + Network.socketFactory）
     * 
     * 能获取到WiFi Network时绑定到该网络，确保流量走WiFi
     */
    private fun createLanModeOkHttpClient() {
        // Builds a client that resolves names with DeviceEndpointProvider.createLanDns and, when a
        // Wi-Fi Network is known, sends sockets through it. This client replaces any hotspot
        // client in deviceOkHttpClient.
        Logger.d(tag, "🛠️ 创建LAN模式OkHttpClient（使用自定义DNS + Network.socketFactory）...")
        
        // 使用保存的currentWifiNetwork，如果为null则尝试从ConnectivityManager获取
        var wifiNetwork = currentWifiNetwork
        
        // The stored network is preferred; otherwise the default network is used only if it is
        // Wi-Fi, because a cellular default cannot reach a LAN device.
        if (wifiNetwork == null) {
            // 检查活跃网络是否为WiFi网络
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    wifiNetwork = activeNetwork
                    // The cached network may be any Wi-Fi, such as a home router; later code that
                    // compares against currentWifiNetwork treats it as the device network.
                    currentWifiNetwork = activeNetwork  // 缓存以便下次使用
                    Logger.d(tag, "✅ 从ConnectivityManager获取到WiFi Network: $wifiNetwork")
                } else {
                    Logger.w(tag, "⚠️ 活跃网络不是WiFi网络")
                }
            } else {
                Logger.w(tag, "⚠️ 无法获取活跃网络")
            }
        }
        
        // Each build gets its own pool of up to 5 idle connections, each kept for 5 minutes.
        val connectionPool = ConnectionPool(
            maxIdleConnections = 5,
            keepAliveDuration = 5,
            timeUnit = TimeUnit.MINUTES
        )
        
        // 构建OkHttpClient（使用自定义DNS + Network.socketFactory）
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(connectionPool)
            // 使用自定义DNS解析设备域名
            .dns(DeviceEndpointProvider.createLanDns())
            // 添加日志拦截器
            .addInterceptor(createLoggingInterceptor())
        
        // 使用Network.socketFactory将连接绑定到WiFi网络
        if (wifiNetwork != null) {
            // Binding the socket factory keeps LAN traffic on Wi-Fi even when the system default
            // route is cellular.
            builder.socketFactory(wifiNetwork.socketFactory)
            Logger.d(tag, "✅ 已绑定到WiFi Network: $wifiNetwork")
        } else {
            Logger.w(tag, "⚠️ 无法获取WiFi Network，使用默认socketFactory（可能无法访问设备）")
        }
        
        // Overwrites any hotspot-bound client, so a later hotspot request must build its own
        // again.
        deviceOkHttpClient = builder.build()
        
        Logger.d(tag, "✅ LAN模式OkHttpClient已创建（使用域名 + 自定义DNS + Network.socketFactory）")
    }
    
    /**
     * 检查并更新LAN模式OkHttpClient
     * 
     * 仅当处于LAN模式且已解析到设备IP时重新创建客户端
     */
    fun ensureLanModeOkHttpClient() {
        // Rebuilds only in LAN mode with a known IP; in hotspot mode, or before any LAN probe
        // succeeded, the current client is kept.
        if (DeviceEndpointProvider.getConnectionMode() == DeviceEndpointProvider.ConnectionMode.LAN 
            && DeviceEndpointProvider.lastResolvedIp != null) {
            createLanModeOkHttpClient()
        }
    }
    
    /**
     * 尝试通过LAN连接设备（DNS嗅探检测），在IO线程执行
     * 
     * 使用非强制模式（force=false）和默认超时
     * 
     * @return true=成功连接LAN, false=LAN检测失败（应继续热点流程）
     */
    suspend fun tryLanConnection(): Boolean {
        // Uses force=false, so it returns false without probing when detection is disabled or the
        // device hotspot is already connected.
        return withContext(Dispatchers.IO) {
            Logger.d(tag, "🔍 尝试通过LAN连接设备...")
            
            val detected = tryLanDetection()
            
            if (detected) {
                Logger.d(tag, "✅ LAN检测成功，可直接访问设备")
                UserActionTracker.trackAction("WiFi_LAN_Connect_Success", emptyMap())
            } else {
                Logger.d(tag, "⚠️ LAN检测失败，将继续热点流程")
                UserActionTracker.trackAction("WiFi_LAN_Connect_Failed", emptyMap())
            }
            
            detected
        }
    }
    
    /**
     * 启动后台LAN监控
     * 
     * 此方法不再执行周期性检测，仅停止旧的监控并保留接口兼容性
     * @param onLanDetected LAN检测到时的回调（保留接口兼容性，当前不会触发）
     */
    fun startLanMonitoring(onLanDetected: (() -> Unit)? = null) {
        // 清除旧的监控
        stopLanMonitoring()
        
        // The onLanDetected callback is accepted but never stored or called.
        Logger.d(tag, "🛑 后台LAN监控已禁用（不再执行持续检测）")
    }

    /**
     * 停止后台 LAN 监控
     */
    fun stopLanMonitoring() {
        // Cancelling a null job is a no-op, so this is fine to call repeatedly.
        lanMonitorJob?.cancel()
        lanMonitorJob = null
        Logger.d(tag, "🛑 已停止后台LAN监控")
    }

    /**
     * 启动全局 LAN 监听
     * 注意：已禁用，不再执行持续检测
     */
    fun startGlobalLanWatcher() {
        // 已禁用：不再启动持续检测
        stopGlobalLanWatcher()
        // Because it goes through stopGlobalLanWatcher, calling this also leaves LAN detection
        // disabled and clears the ready flag.
        Logger.d(tag, "🛑 全局LAN监听已禁用（不再执行持续检测）")
    }

    /**
     * 停止全局 LAN 监听
     */
    fun stopGlobalLanWatcher() {
        lanAvailabilityJob?.cancel()
        lanAvailabilityJob = null
        // Cleared here so isLanReady reports false once watching stops.
        isLanReadyFlag = false
        // 停止时禁用 DNS 嗅探，防止意外执行
        isLanDetectionDisabled = true
        // From here until enableLanDetection, only forced probes (force=true) will run.
        Logger.d(tag, "🛑 已停止全局LAN监听，并禁用所有LAN检测（DNS嗅探）")
    }

    /**
     * 启用 LAN 检测（DNS 嗅探）
     */
    fun enableLanDetection() {
        // Cleared first, so detection is enabled even if the branch below is skipped.
        isLanDetectionDisabled = false
        Logger.d(tag, "✅ 已重新启用LAN检测（DNS嗅探）")
        // 如果后台监控未运行，立即启动
        val job = lanAvailabilityJob
        // With no active job held, the path goes through startGlobalLanWatcher, and that calls
        // stopGlobalLanWatcher, which sets the disabled flag back to true.
        if (job == null || !job.isActive) {
            Logger.d(tag, "🔄 重新启动全局LAN监听")
            startGlobalLanWatcher()
            // Clears the flag a second time, because the call above has just set it again.
            isLanDetectionDisabled = false
        }
    }

    /**
     * 连接 E-paper WiFi（带网络稳定性检测）
     * 这个方法会在 LAN 不可用时启动网络质量监听，再连接热点
     * @param onStabilityFailed 当稳定性检测失败时的回调
     * @return 连接结果（Success 或 Error）
     */
    suspend fun connectToWiFiHotspotWithStabilityCheck(
        onStabilityFailed: (() -> Unit)? = null
    ): WiFiConnectionResult = withContext(Dispatchers.IO) {
        // Tries a forced LAN probe first; only if it fails does it start a NetworkStabilityChecker
        // and then make one hotspot request, whose result is overridden by an error if instability
        // was flagged.
        Logger.d(tag, "========== 智能连接E-Paper WiFi（稳定性检测） ==========")
        Logger.d(tag, "✅ 默认启用自动连接，直接尝试系统弹窗连接（不再检测用户设置）")

        // 自动 DNS 嗅探：在尝试连接 AP 之前，检查是否已处于局域网模式
        Logger.d(tag, "🔍 [智能连接] 在连接AP前检测LAN是否可用...")
        // A LAN success returns Success(null) before any checker exists, so no monitoring starts.
        val lanQuick = tryLanDetection(true)
        if (lanQuick) {
            Logger.d(tag, "✅ [智能连接] 检测到LAN可用，停止AP连接，切换到LAN模式")
            Logger.d(tag, "✅ 已切换到LAN模式，使用LAN WiFi协同")
            Logger.d(tag, "========================================")
            return@withContext WiFiConnectionResult.Success(null)
        }
        Logger.d(tag, "⚠️ [智能连接] LAN不可用，继续AP连接...")

        // A mutable boolean box shared with StabilityFailureAction, so its callback can set a
        // result that this coroutine reads after the wait.
        val stabilityFailed = kotlin.jvm.internal.Ref.BooleanRef()

        // 启动网络质量监听器
        networkStabilityChecker = NetworkStabilityChecker(
            context = context,
            ssid = "E-Paper",
            onUnstableDetected = StabilityFailureAction(this@WiFiManager, stabilityFailed, onStabilityFailed),
            onStableConfirmed = StabilityConfirmedAction(this@WiFiManager)
        )

        // 开始监控网络
        networkStabilityChecker?.startMonitoring()

        // 请求网络连接
        Logger.d(tag, "🔄 开始请求网络连接（系统弹窗模式）...")
        // connectToWiFiHotspot suspends until its callback resolves or the 10000 ms request
        // timeout fires; a fixed 3500 ms window then follows, during which the checker may still
        // flag instability.
        val result = connectToWiFiHotspot()

        // 等待 3.5 秒检测网络稳定性
        kotlinx.coroutines.delay(3500)

        // 停止监控
        networkStabilityChecker?.stopMonitoring()
        // Cleared after stopping, so a later call starts with a new checker.
        networkStabilityChecker = null

        // A flagged failure overrides even a Success result from the hotspot request.
        if (stabilityFailed.element) {
            Logger.e(tag, "❌ 稳定性检测失败，连接已取消")
            Logger.d(tag, "========================================")
            return@withContext WiFiConnectionResult.Error(
                context.getString(R.string.wifi_error_network_unstable)
            )
        }

        Logger.d(tag, "✅ 稳定性检测通过，返回连接结果")
        Logger.d(tag, "========================================")
        return@withContext result
    }

    /**
     * 尝试连接到设备热点（单次尝试，不重试）
     * E-Paper 连接成功后返回 Success。
     */
    private suspend fun connectToWiFiHotspotOnce(): WiFiConnectionResult = suspendCancellableCoroutine { continuation ->
            Logger.d(tag, "========== 单次连接尝试 ==========")
            // Resolves only through callbacks. onAvailable checks the SSID and stores the Network;
            // success comes only from onLinkPropertiesChanged once a subnet IP and DNS appear;
            // onLost, onUnavailable or cancellation end it with an error or cleanup.
            Logger.d(tag, "⏱️ 超时设置: 10000ms")
            
            // 检查是否已有正在进行的requestNetwork请求
            if (isRequestingNetwork) {
                val timeSinceLastRequest = System.currentTimeMillis() - lastRequestNetworkTime
                Logger.w(tag, "⚠️ 已有requestNetwork正在进行中（${timeSinceLastRequest}ms前开始），跳过本次请求")
                Logger.d(tag, "💡 这可以避免系统弹窗频繁出现")
                // An immediate error instead of queueing, so a second caller never opens a second
                // system dialog.
                continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_request_in_progress)))
                return@suspendCancellableCoroutine
            }
            
            // 检查距离上次请求的时间是否小于15秒
            val timeSinceLastRequest = System.currentTimeMillis() - lastRequestNetworkTime
           
            // Example: a request started 4000 ms ago gives waitTime 11000, reported as 11 s after
            // integer division. With lastRequestNetworkTime at 0 the elapsed time is huge, and the
            // guard passes.
            if (timeSinceLastRequest < 15_000) {
                val waitTime = 15_000 - timeSinceLastRequest
                Logger.w(tag, "⚠️ 距离上次requestNetwork仅${timeSinceLastRequest}ms，需等待${waitTime}ms")
                Logger.d(tag, "💡 最小间隔: 15000ms（避免弹窗频繁）")
                continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_request_too_frequent, waitTime / 1000)))
                return@suspendCancellableCoroutine
            }
            
            // 取消上一次的网络请求回调（如果存在）
            val previousCallback = currentNetworkCallback
            // The old callback is unregistered first, so its late events cannot resume or clear
            // state meant for this request.
            if (previousCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(previousCallback)
                    Logger.d(tag, "✅ 已取消上一次的网络请求")
                } catch (e: Exception) {
                    Logger.w(tag, "⚠️ 取消上一次请求时出错: ${e.message}")
                }
            }
            
            // AP不断开模式：无需断开外网，保持设备仍连接外网
            val currentSSID = getCurrentSSID()
            Logger.d(tag, "📡 当前WiFi: $currentSSID，直接发起E-Paper连接请求（不先断开）")
            Logger.d(tag, "💡 无需解绑（未使用bindProcessToNetwork）")
            
            // 调试：检查当前网络状态
            val activeNetworkAfterDisconnect = connectivityManager.activeNetwork
            val capabilitiesAfterDisconnect = connectivityManager.getNetworkCapabilities(activeNetworkAfterDisconnect)
            Logger.d(tag, "🔍 断开后网络状态: $activeNetworkAfterDisconnect, 能力: $capabilitiesAfterDisconnect")
            
            // 创建WiFi网络请求
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid("E-Paper")
                .setWpa2Passphrase("12345678")
                .build()
            
            Logger.d(tag, "✅ WifiNetworkSpecifier已创建")
            Logger.d(tag, "🎯 连接策略: 系统弹窗模式")
            
            // INTERNET is removed because the hotspot has no uplink; with it the request would
            // never match and would end in onUnavailable.
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // AP 无外网
                .setNetworkSpecifier(specifier)
                .build()
            
            Logger.d(tag, "✅ NetworkRequest已创建（包含可请求的能力）")
            
            // 回调注销状态与 requestNetwork 调用状态
            var callbackUnregistered = false
            // Local flags captured by both the callback and the cancellation handler, so the
            // callback is unregistered at most once and onLost ignores a request already rejected.
            var requestNetworkCalled = false
            
            // 等待 onLinkPropertiesChanged 中的 192.168.3.x IP 稳定
            var awaitingStableLinkProperties = false
            
            // 创建网络回调
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                // Success is not reported here; onLinkPropertiesChanged confirms it once
                // addressing is complete, because onAvailable can arrive before an IP is assigned.
                override fun onAvailable(network: Network) {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "📶 ✅ onAvailable() 被调用 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   Network: $network")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")
                    
                    // 安全检查：验证连接的 WiFi SSID 是否匹配
                    val connectedSSID = getCurrentSSID()
                    Logger.d(tag, "🔐 安全检查: SSID = $connectedSSID")
                    
                    // Both operands are the same case-insensitive test; a null SSID or the
                    // location-permission label fails it, so a connection without location
                    // permission is rejected here.
                    if (!connectedSSID.equals("E-Paper", ignoreCase = true) &&
                        !connectedSSID.equals("E-Paper", ignoreCase = true)) {
                        Logger.e(tag, "❌ SSID不匹配！期望: E-Paper, 实际: $connectedSSID")
                        Logger.e(tag, "⚠️ 这可能是恶意WiFi，拒绝连接")
                        isRequestingNetwork = false
                        try {
                            connectivityManager.unregisterNetworkCallback(this)
                            callbackUnregistered = true
                        } catch (e: Exception) {
                            Logger.w(tag, "⚠️ 注销NetworkCallback失败: ${e.message}")
                        }
                        // Identity check, so a newer request's callback is not cleared by this
                        // one.
                        if (currentNetworkCallback === this) currentNetworkCallback = null
                        if (continuation.isActive) {
                            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                            continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_ssid_mismatch_detail, formatSsidDisplayName(connectedSSID), "E-Paper")))
                        }
                        return
                    }
                    
                    Logger.d(tag, "✅ SSID验证通过: $connectedSSID")
                    
                    // 保存 Network 对象
                    currentWifiNetwork = network
                    // Arms the one-time success in onLinkPropertiesChanged; without it, link
                    // changes on this network would not resume the continuation.
                    awaitingStableLinkProperties = true
                    Logger.d(tag, "✅ 已保存Network对象，等待LinkProperties中的192.168.3.x IP后再确认成功")
                    
                    // 调试：输出网络能力
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    if (capabilities != null) {
                        Logger.d(tag, "📊 NetworkCapabilities:")
                        Logger.d(tag, "   TRANSPORT_WIFI: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
                        Logger.d(tag, "   NET_CAPABILITY_INTERNET: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
                        Logger.d(tag, "   NET_CAPABILITY_VALIDATED: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                        Logger.d(tag, "   NET_CAPABILITY_WIFI_P2P: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)}")
                    }
                    
                    // 创建 OkHttpClient（使用 Network.socketFactory 绑定设备请求到热点）
                    Logger.d(tag, "🔧 创建OkHttpClient（使用Network.socketFactory + DNS）...")
                    try {
                        // Both connections and name lookups go through the hotspot network; no
                        // logging interceptor is added, unlike the other two builders. A failure
                        // is only logged, and the previous client value stays in place.
                        deviceOkHttpClient = OkHttpClient.Builder()
                            .socketFactory(network.socketFactory)
                            .dns(object : Dns {
                                // 通过热点网络解析主机名
                                override fun lookup(hostname: String): List<InetAddress> =
                                    network.getAllByName(hostname).toList()
                            })
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
                            .retryOnConnectionFailure(true)
                            .build()
                        Logger.d(tag, "✅ OkHttpClient已创建（socketFactory + DNS）")
                    } catch (e: Exception) {
                        Logger.e(tag, "❌ 创建OkHttpClient失败", e)
                    }
                    
                    // AP不断开模式：设备请求通过热点（deviceOkHttpClient），后端请求通过移动数据（系统默认）
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "📡 AP不断开模式：设备请求通过热点，后端请求通过移动数据")
                    Logger.d(tag, "   不绑定进程到热点网络（bindProcessToNetwork = null）")
                    Logger.d(tag, "   设备请求：使用 socketFactory 绑定到热点网络")
                    Logger.d(tag, "   后端请求：使用默认网络（移动数据）")
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                }
                
                // Log-only; a network about to be lost changes no state here.
                override fun onLosing(network: Network, maxMsToLive: Int) {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "⚠️ onLosing() 被调用 - 网络即将丢失 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   Network: $network")
                    Logger.d(tag, "   预计剩余时间: ${maxMsToLive}ms")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")

                    // 检查这个Network对象是否是E-Paper WiFi
                    val isEPaperNetwork = currentWifiNetwork == network
                    Logger.d(tag, "🔍 Network比对:")
                    Logger.d(tag, "   即将丢失的Network: $network")
                    Logger.d(tag, "   我们的Network: ${currentWifiNetwork}")
                    Logger.d(tag, "   是否匹配: $isEPaperNetwork")
                    
                    if (isEPaperNetwork) {
                        Logger.w(tag, "⚠️ E-Paper WiFi即将丢失！预计${maxMsToLive}ms后断开")
                        Logger.w(tag, "💡 这可能是因为系统检测到更好的网络")
                        Logger.w(tag, "💡 可以尝试重置自动断开计时器来延长连接")
                    } else {
                        Logger.d(tag, "💡 这不是E-Paper WiFi，可能是其他WiFi即将丢失（网络切换中）")
                    }
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                }
                
                // Ignores losses of other networks. For the device network it resets the request
                // flags and clears the timestamp, evicts and drops the client, and fails the
                // pending continuation.
                override fun onLost(network: Network) {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "📴 ❌ onLost() 被调用 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   Network: $network")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")

                    // 检查这个Network对象是否是E-Paper WiFi
                    val isEPaperNetwork = currentWifiNetwork == network
                    Logger.d(tag, "🔍 Network比对:")
                    Logger.d(tag, "   丢失的Network: $network")
                    Logger.d(tag, "   我们的Network: ${currentWifiNetwork}")
                    Logger.d(tag, "   是否匹配: $isEPaperNetwork")

                    // 检查Network对象是否被系统清空（可能是E-Paper WiFi断开）
                    val networkWasCleared = if (currentWifiNetwork == null) {
                        // Network对象被清空，检查是否是E-Paper WiFi
                        val linkProperties = connectivityManager.getLinkProperties(network)
                        // Only consulted when currentWifiNetwork was already cleared; any link
                        // address starting with the hotspot prefix marks the lost network as the
                        // device's, while null link properties count as not.
                        val isEpaperIp = linkProperties?.linkAddresses?.any { linkAddress ->
                            linkAddress.address?.hostAddress?.startsWith("192.168.3.") == true
                        } ?: false
                        if (isEpaperIp) {
                            Logger.w(tag, "⚠️ Network对象被清空，但检测到E-Paper IP，认为是我们的网络")
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }

                    // An unrelated Wi-Fi drop, such as leaving a home router while the hotspot is
                    // joining, must not fail the pending request.
                    if (!isEPaperNetwork && !networkWasCleared) {
                        Logger.w(tag, "⚠️ 这不是E-Paper WiFi断开，可能是其他WiFi（如互联网WiFi）断开")
                        Logger.w(tag, "💡 这是正常的网络切换过程，忽略此onLost事件")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        return  // 不是E-Paper WiFi断开，直接返回，不处理
                    }

                    // 如果Network对象被清空但检测到E-Paper IP，恢复currentWifiNetwork
                    if (networkWasCleared && currentWifiNetwork == null) {
                        // Restored only long enough to pass through the shared cleanup below,
                        // which nulls it again.
                        Logger.w(tag, "⚠️ 恢复Network对象（防止误清空）")
                        currentWifiNetwork = network
                    }

                    Logger.e(tag, "❌ E-Paper WiFi连接丢失！")
                    
                    // 取消自动断开任务
                    autoDisconnectHandler?.removeCallbacksAndMessages(null)
                    autoDisconnectHandler = null
                    Logger.d(tag, "✅ 已取消自动断开定时器")
                    
                    // 释放 isRequestingNetwork 状态，允许下次请求
                    isRequestingNetwork = false
                    // Reset to 0 so the next request is not made to wait the 15-second spacing
                    // after a real loss.
                    lastRequestNetworkTime = 0L
                    
                    // AP不断开模式：无需恢复绑定（从未修改绑定）
                    // 清理 Network 对象和 OkHttpClient
                    currentWifiNetwork = null
                    // Evicting closes pooled sockets bound to the dead network before the
                    // reference is dropped.
                    deviceOkHttpClient?.connectionPool?.evictAll()
                    deviceOkHttpClient = null
                    Logger.d(tag, "✅ 已清理Network和OkHttpClient")
                    Logger.d(tag, "💡 无需解绑（未使用bindProcessToNetwork）")
                    
                    // A continuation already resumed by success leaves isActive false, so a later
                    // loss only cleans up and does not resume twice.
                    if (continuation.isActive && !callbackUnregistered) {
                        Logger.d(tag, "❌ 返回连接丢失错误")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_connection_lost)))
                    } else {
                        Logger.d(tag, "⚠️ Continuation不活跃，忽略")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    }
                }
                
                // Called when the 10000 ms request timeout passes with no match. The diagnostics
                // below only log; state is then reset so a new request can start at once.
                override fun onUnavailable() {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "🚫 ❌ onUnavailable() 被调用 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   原因: WiFi网络不可用")
                    Logger.d(tag, "   可能: E-Paper设备未开启热点")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")
                    Logger.w(tag, "⚠️ 系统弹窗模式连接不可用")
                    
                    // 收集详细的网络诊断信息
                    try {
                        Logger.d(tag, "========== 🔍 系统网络诊断信息 ==========")
                        
                        // 当前活跃网络
                        val activeNetwork = connectivityManager.activeNetwork
                        Logger.d(tag, "📶 活跃网络: $activeNetwork")
                        
                        if (activeNetwork != null) {
                            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                            Logger.d(tag, "📊 活跃网络能力:")
                            Logger.d(tag, "   - TRANSPORT_WIFI: ${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
                            Logger.d(tag, "   - TRANSPORT_CELLULAR: ${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
                            Logger.d(tag, "   - TRANSPORT_ETHERNET: ${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}")
                            Logger.d(tag, "   - NET_CAPABILITY_INTERNET: ${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
                            Logger.d(tag, "   - NET_CAPABILITY_VALIDATED: ${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                            Logger.d(tag, "   - NET_CAPABILITY_NOT_METERED: ${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}")
                            Logger.d(tag, "   - NET_CAPABILITY_NOT_VPN: ${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}")
                            Logger.d(tag, "   - NET_CAPABILITY_WIFI_P2P: ${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)}")
                            
                            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
                            Logger.d(tag, "🔗 链接属性:")
                            Logger.d(tag, "   - InterfaceName: ${linkProperties?.interfaceName}")
                            Logger.d(tag, "   - DNS: ${linkProperties?.dnsServers}")
                        } else {
                            Logger.w(tag, "⚠️ 当前无活跃网络")
                        }
                        
                        // 所有网络信息
                        val allNetworks = connectivityManager.allNetworks
                        Logger.d(tag, "📋 所有网络列表 (${allNetworks.size}个):")
                        var epaperIpFound = false
                        // Sets epaperIpFound if any known network carries an address in the
                        // hotspot subnet, which separates "hotspot absent" from "present but not
                        // matched".
                        allNetworks.forEachIndexed { index, net ->
                            val caps = connectivityManager.getNetworkCapabilities(net)
                            val props = connectivityManager.getLinkProperties(net)
                            
                            val type = when {
                                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> context.getString(R.string.wifi_network_type_mobile)
                                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> context.getString(R.string.wifi_network_type_ethernet)
                                else -> context.getString(R.string.wifi_network_type_unknown)
                            }
                            
                            Logger.d(tag, "   [$index] $net (类型: $type)")
                            if (caps != null) {
                                Logger.d(tag, "        能力: INTERNET=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, VALIDATED=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}, NOT_VPN=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}, WIFI_P2P=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)}")
                            }
                            if (props != null) {
                                Logger.d(tag, "        接口: ${props.interfaceName}, IP: ${props.linkAddresses.joinToString()}")
                                // 检查是否是E-Paper WiFi (192.168.3.x)
                                props.linkAddresses.forEach { linkAddress ->
                                    val ip = linkAddress.address?.hostAddress ?: context.getString(R.string.empty_string)
                                    if (ip.startsWith("192.168.3.")) {
                                        Logger.w(tag, "        🎯 可能是E-Paper WiFi！IP: $ip")
                                        epaperIpFound = true
                                    }
                                }
                            }
                        }
                        
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        if (epaperIpFound) {
                            Logger.w(tag, "⚠️ 发现E-Paper WiFi网络存在于系统中（192.168.3.x网段）")
                            Logger.w(tag, "💡 但requestNetwork失败了，可能原因：")
                            Logger.w(tag, "   1. SSID不匹配（当前连接了但requestNetwork找不到指定SSID）")
                            Logger.w(tag, "   2. 系统已连接但未通过requestNetwork方式")
                            Logger.w(tag, "   3. Network对象已存在但WifiNetworkSpecifier匹配失败")
                        } else {
                            Logger.d(tag, "✅ 所有网络中未发现E-Paper WiFi（192.168.3.x网段）")
                            Logger.d(tag, "💡 确认E-Paper设备热点未开启或不在范围内")
                        }
                        
                        // WiFi管理器信息
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        // A null connectionInfo is handled; the fields below are read for logging
                        // only.
                        val wifiInfo = wifiManager.connectionInfo
                        if (wifiInfo != null) {
                            // The system reports SSIDs inside quotes, so they are stripped before
                            // comparison.
                            val currentSsid = wifiInfo.ssid?.replace("\"", "") ?: "<未知>"
                            val targetSsid = "E-Paper"
                            val ssidMatch = (currentSsid == targetSsid)
                            
                            Logger.d(tag, "📡 WiFi管理器信息:")
                            Logger.d(tag, "   - 当前SSID: $currentSsid")
                            Logger.d(tag, "   - 目标SSID: $targetSsid")
                            Logger.d(tag, "   - SSID匹配: $ssidMatch")
                            Logger.d(tag, "   - 信号强度(RSSI): ${wifiInfo.rssi} dBm")
                            Logger.d(tag, "   - 链接速度: ${wifiInfo.linkSpeed} Mbps")
                            Logger.d(tag, "   - 频率: ${wifiInfo.frequency} MHz")
                            Logger.d(tag, "   - IP地址: ${formatIpAddress(wifiInfo.ipAddress)}")
                        } else {
                            Logger.w(tag, "⚠️ WiFi信息为空")
                        }
                        
                        // WiFi状态
                        val wifiState = wifiManager.wifiState
                        val stateString = when (wifiState) {
                            WifiManager.WIFI_STATE_DISABLING -> context.getString(R.string.wifi_state_disabling)
                            WifiManager.WIFI_STATE_DISABLED -> context.getString(R.string.wifi_state_disabled)
                            WifiManager.WIFI_STATE_ENABLING -> context.getString(R.string.wifi_state_enabling)
                            WifiManager.WIFI_STATE_ENABLED -> context.getString(R.string.wifi_state_enabled)
                            WifiManager.WIFI_STATE_UNKNOWN -> context.getString(R.string.wifi_state_unknown)
                            else -> context.getString(R.string.wifi_state_other, wifiState)
                        }
                        Logger.d(tag, "📶 WiFi状态: $stateString")
                        
                        // 输出NetworkRequest的详细信息
                        Logger.d(tag, "📝 NetworkRequest信息:")
                        Logger.d(tag, "   - 目标SSID: E-Paper")
                        Logger.d(tag, "   - 密码长度: 8字符")
                        Logger.d(tag, "   - 超时时间: 10000ms")
                        Logger.d(tag, "   - Transport类型: TRANSPORT_WIFI")
                        
                        // 计算距离上次requestNetwork的时间
                        val timeSinceLastRequest = System.currentTimeMillis() - lastRequestNetworkTime
                        Logger.d(tag, "⏱️ 时间信息:")
                        Logger.d(tag, "   - 距离requestNetwork: ${timeSinceLastRequest}ms")
                        
                        Logger.d(tag, "========================================")
                    } catch (e: Exception) {
                        Logger.e(tag, "❌ 收集网络诊断信息失败", e)
                    }
                    
                    // 取消自动断开任务，释放 isRequestingNetwork 状态，允许下次请求
                    autoDisconnectHandler?.removeCallbacksAndMessages(null)
                    autoDisconnectHandler = null
                    Logger.d(tag, "✅ 已取消自动断开定时器")
                    
                    // Timestamp 0 and the cleared flag let the next connect call start a request
                    // without waiting.
                    isRequestingNetwork = false
                    lastRequestNetworkTime = 0L
                    currentWifiNetwork = null
                    deviceOkHttpClient = null
                    
                    if (continuation.isActive) {
                        Logger.d(tag, "❌ 返回网络不可用错误")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_network_unavailable)))
                    } else {
                        Logger.d(tag, "⚠️ Continuation不活跃，忽略")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    }
                }
                
                // Log-only; capability changes never resolve the request.
                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "📡 ℹ️ onCapabilitiesChanged() 被调用 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   Network: $network")
                    Logger.d(tag, "   TRANSPORT_WIFI: ${networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
                    Logger.d(tag, "   TRANSPORT_CELLULAR: ${networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
                    Logger.d(tag, "   NET_CAPABILITY_INTERNET: ${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
                    Logger.d(tag, "   NET_CAPABILITY_VALIDATED: ${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                    Logger.d(tag, "   NET_CAPABILITY_WIFI_P2P: ${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)}")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                }
                
                // The only place that reports success: the network must equal the stored one,
                // carry a subnet IP and list at least one DNS server, and
                // awaitingStableLinkProperties must still be set.
                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties
                ) {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "🔄 onLinkPropertiesChanged() - 链路属性变化 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   Network: $network")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")
                    
                    // 检查是否是E-Paper WiFi的属性变化
                    val isEPaperNetwork = currentWifiNetwork == network
                    if (isEPaperNetwork) {
                        Logger.d(tag, "   🎯 这是E-Paper WiFi的链路属性变化")
                    } else {
                        Logger.d(tag, "   💡 这是其他网络的链路属性变化")
                    }
                    
                    // 输出链路信息
                    Logger.d(tag, "   Interface: ${linkProperties.interfaceName ?: "unknown"}")
                    
                    // 输出IP地址
                    Logger.d(tag, "   IP地址 (${linkProperties.linkAddresses.size}个):")
                    var ipConfigured = false
                    // Sets ipConfigured when any address begins with the hotspot prefix; other
                    // addresses, such as IPv6 link-local ones, are only logged.
                    linkProperties.linkAddresses.forEach { linkAddress ->
                        val ipAddress = linkAddress.address?.hostAddress ?: "unknown"
                        Logger.d(tag, "      - $ipAddress/${linkAddress.prefixLength}")
                        // 检查是否有有效IP（非0.0.0.0，且来自E-Paper网段192.168.3.x）
                        if (ipAddress.startsWith("192.168.3.") && ipAddress != "0.0.0.0") {
                            ipConfigured = true
                            Logger.i(tag, "      ✅ 检测到E-Paper有效IP")
                        }
                    }
                    
                    // 输出DNS服务器
                    Logger.d(tag, "   DNS服务器 (${linkProperties.dnsServers.size}个):")
                    linkProperties.dnsServers.forEach { dns ->
                        Logger.d(tag, "      - ${dns.hostAddress}")
                    }
                    
                    // 输出路由信息摘要
                    Logger.d(tag, "   MTU: ${linkProperties.mtu}")
                    Logger.d(tag, "   Routes: ${linkProperties.routes.size}条")
                    
                    // 验证IP和DNS是否都已配置
                    if (isEPaperNetwork) {
                        // Other networks' link changes reach this point too but are only logged.
                        val hasValidIp = ipConfigured
                        val hasDns = linkProperties.dnsServers.isNotEmpty()
                        
                        // Example: an IP in the hotspot subnet with no DNS yet only logs a
                        // warning, and success waits for a later change that brings DNS.
                        if (hasValidIp && hasDns) {
                            Logger.i(tag, "   ✅ E-Paper WiFi配置完整（有效IP + DNS）")
                            
                            // 如果在等待稳定的LinkProperties，此时确认连接成功
                            if (awaitingStableLinkProperties) {
                                Logger.i(tag, "✅ 链路属性稳定且IP为192.168.3.x，确认已连接到E-Paper热点")
                                awaitingStableLinkProperties = false
                                // Both flags drop together, so a later link change cannot resume
                                // again and new requests are allowed.
                                isRequestingNetwork = false
                                if (continuation.isActive) {
                                    Logger.d(tag, "✅ 返回连接成功结果（基于LinkProperties确认）")
                                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                                    continuation.resume(WiFiConnectionResult.Success(network))
                                }
                            }
                        } else {
                            Logger.w(tag, "   ⚠️ E-Paper WiFi配置不完整")
                            if (!hasValidIp) Logger.w(tag, "      - 缺少有效IP地址")
                            if (!hasDns) Logger.w(tag, "      - 缺少DNS服务器")
                        }
                    }
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                }
            }
            
            // 保存回调引用
            currentNetworkCallback = networkCallback
            Logger.d(tag, "✅ NetworkCallback已创建")
            
            // 请求网络（带超时）
            Logger.d(tag, "🚀 调用connectivityManager.requestNetwork()...")
            Logger.d(tag, "⏱️ 超时设置: 10000ms（系统内置超时）")
            
            // 标记开始请求网络
            isRequestingNetwork = true
            // Set before requestNetwork, so a caller arriving during the call already sees the
            // busy flag and the new timestamp.
            lastRequestNetworkTime = System.currentTimeMillis()
            
            // The three-argument overload makes the system call onUnavailable after 10000 ms
            // without a match.
            connectivityManager.requestNetwork(
                networkRequest,
                networkCallback,
                10000
            )
            // Read by the cancellation handler so it unregisters only a callback that was actually
            // registered.
            requestNetworkCalled = true
            
            Logger.d(tag, "✅ requestNetwork()已调用（内置超时: 10000ms）")
            Logger.d(tag, "========================================")
            
            // 取消时清理
            continuation.invokeOnCancellation {
                Logger.d(tag, "🚫 连接被取消")

                // Cleared on cancellation so the spacing timestamp alone governs the next request.
                isRequestingNetwork = false

                // 只有在实际调用过 requestNetwork() 时才注销 NetworkCallback
                try {
                    if (!callbackUnregistered && requestNetworkCalled) {
                        connectivityManager.unregisterNetworkCallback(networkCallback)
                        callbackUnregistered = true
                        Logger.d(tag, "✅ 已注销NetworkCallback")
                    } else if (!requestNetworkCalled) {
                        Logger.d(tag, "🎯 跳过注销NetworkCallback（未调用requestNetwork）")
                    }
                } catch (e: Exception) {
                    Logger.w(tag, "⚠️ 注销NetworkCallback失败: ${e.message}")
                }

                // Dropped without evicting its pool, unlike the onLost path.
                currentNetworkCallback = null
                deviceOkHttpClient = null
            }
        }

    /**
     * Despite its name it never drops the Wi-Fi link; it re-enables LAN detection, cancels timers
     * and jobs, evicts and drops the client, unregisters the request callback and clears the
     * Network. The permanent callback stays registered, and an exception at any step skips the
     * remaining ones.
     */
    fun disconnectWiFi() {
        try {
            Logger.d(tag, "断开WiFi连接")

            // 判断当前连接的是否是E-Paper WiFi
            val currentSSID = getCurrentSSID()
            // 使用== 运算符，编译器会自动生成对equals()的调用
            val isConnectedToDeviceAP = currentSSID == "E-Paper" ||
                                       currentSSID == "E-Paper" ||
                                       currentSSID?.equals("E-Paper", ignoreCase = true) == true ||
                                       currentSSID?.equals("E-Paper", ignoreCase = true) == true

            // Only logs; the cleanup below runs for the device hotspot and for any other network
            // alike.
            if (isConnectedToDeviceAP) {
                Logger.d(tag, "⚠️ 当前连接的是E-Paper WiFi ($currentSSID)，跳过断开操作")
                Logger.d(tag, "💡 只清理本地资源，不断开WiFi连接")
            }

            // 恢复自动LAN检测
            enableLanDetection()

            // Clearing callbacks and messages with a null token removes everything queued on this
            // handler.
            autoDisconnectHandler?.removeCallbacksAndMessages(null)
            autoDisconnectHandler = null

            clearSmartDisconnectJob()
            stopLanMonitoring()

            // ✅ 清理OkHttp连接池和资源（但不断开WiFi）
            deviceOkHttpClient?.let { client ->
                client.connectionPool?.evictAll()
            }
            deviceOkHttpClient = null

            // ✅ 注销NetworkCallback
            currentNetworkCallback?.let { callback ->
                try {
                    connectivityManager.unregisterNetworkCallback(callback)
                    Logger.d(tag, "✅ 已注销NetworkCallback")
                } catch (e: Exception) {
                    Logger.w(tag, "注销NetworkCallback失败: ${e.message}")
                }
                // Nulled inside let, so the field is left as is when no callback was pending.
                currentNetworkCallback = null
            }

            // ✅ 未使用bindProcessToNetwork，无需解绑系统级Network绑定
            Logger.d(tag, "💡 无需解绑（未使用bindProcessToNetwork）")

            // 清理Network引用（但不解绑）
            currentWifiNetwork = null

        } catch (e: Exception) {
            Logger.e(tag, "断开WiFi连接异常", e)
        }
    }

    /**
     * 主动断开与 E-Paper 热点的连接，通知设备切换到 AP 模式。
     */
    fun forceDisconnectFromHotspot(reason: String? = null) {
        Logger.d(tag, "🔌 准备主动断开E-Paper热点${reason?.let { " ($it)" } ?: ""}")
        // The restart request is launched on lanMonitorScope without waiting, while
        // wifiManager.disconnect runs at once, so the two can happen in either order.
        try {
            clearSmartDisconnectJob()

            // 通知设备切换回 AP 模式（重启 AP）
            lanMonitorScope.launch {
                try {
                    // A failed Result is logged and thrown exceptions are caught, so neither
                    // reaches lanMonitorScope.
                    val result = DeviceAPI.getInstance(context).restartAPMode(restartTimeSeconds = 5)
                    if (result.isSuccess) {
                        Logger.d(tag, "✅ 设备AP重启命令已发送，将在${5}秒后重启AP")
                    } else {
                        Logger.w(tag, "⚠️ 设备AP重启命令发送失败: ${result.exceptionOrNull()?.message}")
                    }
                } catch (e: Exception) {
                    Logger.w(tag, "⚠️ 调用restartAPMode异常: ${e.message}")
                }
            }

            // 执行WiFi断开
            wifiManager.disconnect()
            Logger.d(tag, "✅ 已调用wifiManager.disconnect()")
        } catch (e: Exception) {
            Logger.e(tag, "手动断开WiFi失败", e)
        } finally {
            // Runs even if disconnect threw, so local state is always cleared.
            disconnectWiFi()
        }
    }

    /**
     * 挂起版本的断开方法，用于协程中的阻塞等待
     */
    suspend fun forceDisconnectFromHotspotSuspend(reason: String? = null) {
        // Unlike forceDisconnectFromHotspot, the restart request is awaited first, followed by 500
        // ms on success, and only then is the phone side disconnected.
        withContext(Dispatchers.IO) {
            Logger.d(tag, "🔌 [Suspend] 准备主动断开E-Paper热点${reason?.let { " ($it)" } ?: ""}")
            try {
                clearSmartDisconnectJob()

                // 通知设备切换回 AP 模式
                try {
                    // A failure here is logged and the method carries on to the phone-side
                    // disconnect instead of stopping.
                    val result = DeviceAPI.getInstance(context).restartAPMode(restartTimeSeconds = 5)
                    if (result.isSuccess) {
                        Logger.d(tag, "✅ [Suspend] 设备AP重启命令已发送，将在${5}秒后重启AP")
                        // 调用restartAPMode后短暂延迟（500ms）
                        delay(500)
                    } else {
                        Logger.w(tag, "⚠️ [Suspend] 设备AP重启命令发送失败: ${result.exceptionOrNull()?.message}")
                        Logger.d(tag, "💡 继续断开手机端WiFi连接")
                    }
                } catch (e: Exception) {
                    Logger.w(tag, "⚠️ [Suspend] 调用restartAPMode异常: ${e.message}")
                    Logger.d(tag, "💡 继续断开手机端WiFi连接")
                }

                // 在主线程上执行断开并等待其完成
                withContext(Dispatchers.Main) {
                    // Switches to the main thread for forceDisconnectWiFi and suspends until it
                    // returns.
                    forceDisconnectWiFi()
                }
            } finally {
                // 无论成功、失败或取消，都执行清理
                disconnectWiFi()
            }
        }
    }

    /**
     * 设置自动断开定时器
     * 自动断开机制已禁用：仅重建Handler并记录日志，不会实际断开
     */
    private fun scheduleAutoDisconnect(delayMs: Long) {
        // 清除旧的定时器
        autoDisconnectHandler?.removeCallbacksAndMessages(null)

        // A new main-looper Handler with nothing posted; it exists only so
        // resetAutoDisconnectTimer sees a non-null handler.
        autoDisconnectHandler = Handler(Looper.getMainLooper())

        Logger.d(
            tag,
            "⏰ [自动断开] 已设置${delayMs / 1000}秒后自动断开E-Paper WiFi（可通过活动重置）"
        )
        Logger.d(tag, "💡 [自动断开] 已禁用自动断开机制，WiFi将保持连接直到用户手动断开")
    }

    /**
     * 重置自动断开定时器（当检测到活动时）
     */
    fun resetAutoDisconnectTimer() {
        // Acts only while a device network is stored and a handler already exists, so activity
        // alone never creates the first handler.
        if (currentWifiNetwork != null && autoDisconnectHandler != null) {
            Logger.d(tag, "🔄 [活动检测] 检测到网络活动，重置自动断开计时器")
            scheduleAutoDisconnect(AUTO_DISCONNECT_DELAY_MS)
        }
    }

    /**
     * 智能热点延迟断开（该机制已禁用，仅记录日志）
     */
    fun scheduleSmartHotspotDisconnect(reason: String? = null, delayMs: Long = 120_000L) {
        // The delayMs argument is ignored; only the reason is logged.
        val detail = reason?.let { " ($it)" }.orEmpty()
        Logger.d(tag, "💡 [智能断开] 已禁用智能断开机制，WiFi将保持连接直到用户手动断开$detail")
    }

    fun cancelSmartHotspotDisconnect(reason: String? = null) {
        // An early return when no job is held also skips the log line.
        if (smartDisconnectJob == null) return
        clearSmartDisconnectJob()
        val detail = reason?.let { " ($it)" }.orEmpty()
        Logger.d(tag, "🛑 [智能断开] 已取消延迟断开$detail")
    }

    /**
     * Used by both disconnect paths and the cancel method, so the job is cancelled in one place.
     */
    private fun clearSmartDisconnectJob() {
        smartDisconnectJob?.cancel()
        smartDisconnectJob = null
    }

    fun setCurrentWiFiNetwork(network: Network?) {
        Logger.d(tag, "🔧 手动设置currentWifiNetwork: $network")
        // A non-null network always gets a freshly built client, replacing any LAN or hotspot
        // client already present.
        currentWifiNetwork = network
        if (network != null) {
            // 创建或重新创建绑定到此Network的OkHttpClient
            createDeviceOkHttpClient(network)
            Logger.d(tag, "✅ 已为手动设置的Network创建DeviceOkHttpClient")
        } else {
            // 如果网络为空，清除缓存的客户端以避免引用失效的 Network
            deviceOkHttpClient = null
            Logger.d(tag, "✅ 已清除DeviceOkHttpClient")
        }
    }

    /**
     * 检查是否连接到热点模式（E-Paper WiFi）
     * 使用网络能力、IP地址和SSID判断
     *
     * 判断标准:
     * 1. 如果有互联网且网络已验证 → 云端模式连接
     * 2. 如果有互联网但未验证 + IP在192.168.3.* + SSID="E-Paper" → 热点模式
     * 3. 其他情况 → 非热点模式
     */
    fun isConnectedToPushNetwork(): Boolean {
        // Decides from three inputs in order: the capabilities of the first Wi-Fi network, the
        // integer IP from connectionInfo, and the SSID. It returns true only for internet without
        // validation, an IP in the target subnet and an SSID equal to the target.
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo == null) {
            Logger.d(tag, "❌ WiFi信息为空")
            return false
        }

        val ipAddress = wifiInfo.ipAddress
        val ipString = formatIpAddress(ipAddress)

        Logger.d(tag, "🔍 WiFi连接状态检查（热点模式仅认 SSID=E-Paper）:")
        Logger.d(tag, "   🌐 IP地址: $ipString")
        Logger.d(tag, "   📊 目标网段: 192.168.3.*")

        // 检查网络能力
        val (hasInternet, isValidated) = checkNetworkCapabilities()
        // hasInternet false (no network, no capabilities, or an exception) also ends in rule 3, so
        // a network without the INTERNET capability is never treated as the hotspot.
        Logger.d(tag, "   📊 网络能力:")
        Logger.d(tag, "      - NET_CAPABILITY_INTERNET: $hasInternet")
        Logger.d(tag, "      - NET_CAPABILITY_VALIDATED: $isValidated")

        // A validated network reaches the wider internet, which the hotspot does not, so it is
        // ruled out before the IP and SSID are read.
        if (hasInternet && isValidated) {
            Logger.d(tag, "✅ [规则1] 网络已验证（有互联网），判定为云端模式")
            return false
        }

        val isTargetNetwork = isInTargetNetwork(ipAddress)

        // Example: internet true, validated false, an IP in the target subnet and an SSID of
        // "e-paper" pass; the same state with a home SSID fails.
        if (hasInternet && !isValidated && isTargetNetwork) {
            val ssid = getCurrentSSID()?.replace("\"", "")?.trim()
            // Quotes are stripped and spaces trimmed before a case-insensitive comparison; the
            // permission label is excluded because getCurrentSSID returns it in place of a real
            // name.
            if (ssid != null && ssid.equals("E-Paper", ignoreCase = true) &&
                ssid != context.getString(R.string.wifi_need_location_permission_label)
            ) {
                Logger.d(tag, "✅ [规则2] 网络未验证 + IP匹配 + SSID=$ssid，判定为热点模式（仅 E-Paper WiFi）")

                // 热点模式已连接，确保 currentWifiNetwork 可用
                ensureNetworkObjectAvailable()
                // A side effect of a plain check: a missing Network, and possibly the client, is
                // filled in here.
                return true
            } else {
                val ssidDisplay = ssid ?: "无法获取"
                Logger.d(tag, "❌ [规则2] IP在目标网段但 SSID 非 E-Paper（当前: $ssidDisplay），不认定为热点模式")
            }
        }

        Logger.d(tag, "❌ [规则3] 其他情况，判定为非热点模式")
        Logger.d(tag, "   💡 IP匹配: $isTargetNetwork, 有互联网: $hasInternet, 已验证: $isValidated")

        return false
    }

    /**
     * 检查网络能力
     *
     * @return Pair(有互联网, 网络已验证)
     */
    private fun checkNetworkCapabilities(): Pair<Boolean, Boolean> {
        return try {
            // The first Wi-Fi network in allNetworks is preferred, so the check reads Wi-Fi
            // capabilities even while cellular is the default route.
            val activeNetwork = connectivityManager.allNetworks.firstOrNull {
                connectivityManager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: connectivityManager.activeNetwork
            if (activeNetwork == null) {
                Logger.d(tag, "⚠️ 无法获取活跃网络")
                return Pair(false, false)
            }

            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities == null) {
                Logger.d(tag, "⚠️ 无法获取网络能力")
                return Pair(false, false)
            }

            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            Pair(hasInternet, isValidated)
        } catch (e: Exception) {
            Logger.e(tag, "检查网络能力异常", e)
            Pair(false, false)
        }
    }

    /**
     * 检查设备状态是否可达
     * 使用绑定到Network的OkHttpClient发送HTTP请求，确保请求通过正确的网络接口发送
     * @return 设备状态检查是否成功
     */
    private fun checkDeviceStatusReachable(): Boolean {
        // Makes a blocking GET with execute, so it must run off the main thread, where Android
        // refuses network calls. It uses deviceOkHttpClient when present, or a one-off client
        // bound to the stored or default network.
        return try {
            // 通过HTTP请求检查设备可达性，使用固定IP 192.168.3.3
            val statusUrl = "http://192.168.3.3" + "/statusFast"
            Logger.d(tag, "   🔍 请求设备状态: $statusUrl (使用固定IP: 192.168.3.3, 端点: statusFast)")

            // 使用绑定到Network的OkHttpClient
            // 如果deviceOkHttpClient为空，尝试创建临时客户端
            val client = deviceOkHttpClient ?: run {
                val networkToUse = currentWifiNetwork ?: connectivityManager.activeNetwork
                if (networkToUse != null) {
                    Logger.d(tag, "   🔧 创建临时OkHttpClient（使用Network: $networkToUse）")
                    OkHttpClient.Builder()
                        .socketFactory(networkToUse.socketFactory) // 使用Network.socketFactory绑定WiFi接口
                        .connectTimeout(500, TimeUnit.SECONDS)
                        .readTimeout(500, TimeUnit.SECONDS)
                        .build()
                } else {
                    Logger.w(tag, "   ⚠️ 无法获取Network对象，使用默认OkHttpClient")
                    OkHttpClient.Builder()
                        .connectTimeout(500, TimeUnit.SECONDS)
                        .readTimeout(500, TimeUnit.SECONDS)
                        .build()
                }
            }

            val request = Request.Builder()
                .url(statusUrl)
                .get()
                .build()

            Logger.d(tag, "   📡 发送HTTP GET请求...")

            val response = client.newCall(request).execute()

            val isSuccess = response.isSuccessful
            val responseCode = response.code
            // The response is closed after reading the code, so its connection goes back to the
            // pool.
            response.close()

            Logger.d(
                tag,
                "   📊 设备状态响应: ${if (isSuccess) "成功" else "失败"} (HTTP $responseCode)"
            )

            isSuccess
        } catch (e: SocketTimeoutException) {
            // The specific handlers come first because SocketTimeoutException, ConnectException
            // and UnknownHostException are all IOException subclasses; in the reverse order the
            // generic handler would catch them. Every failure returns false.
            Logger.w(tag, "   ⏱️ 设备状态请求超时: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：设备未响应或网络延迟")
            false
        } catch (e: ConnectException) {
            Logger.w(tag, "   🔌 设备状态请求连接失败: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：设备未开启或IP地址错误")
            false
        } catch (e: UnknownHostException) {
            Logger.w(tag, "   🌐 设备状态请求主机未知: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：DNS解析失败或网络配置错误")
            false
        } catch (e: IOException) {
            Logger.w(tag, "   📡 设备状态请求IO异常: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：网络IO错误")
            false
        } catch (e: Exception) {
            Logger.e(tag, "   ❌ 设备状态请求失败: ${e.javaClass.simpleName}", e)
            Logger.w(tag, "   💡 异常消息: ${e.message ?: "无消息"}")
            false
        }
    }

    fun getCurrentWiFiStatus(): WiFiStatus {
        // Each call re-runs the full isConnectedToPushNetwork check, including its logging and its
        // possible Network recovery.
        return if (isConnectedToPushNetwork()) WiFiStatus.CONNECTED else WiFiStatus.DISCONNECTED
    }

    @Deprecated("不再使用bindProcessToNetwork，已通过socketFactory配置")
    fun forceBindToWiFiNetwork() {
        // Kept only for callers; it binds nothing.
        Logger.d(tag, "💡 forceBindToWiFiNetwork已废弃，无需绑定（使用socketFactory）")
    }
    
    fun verifyNetworkBinding(): String {
        return try {
            // boundNetworkForProcess is null unless some code bound the process to a network,
            // which gives the not-bound message.
            val boundNetwork = connectivityManager.boundNetworkForProcess
            
            if (boundNetwork != null) {
                val caps = connectivityManager.getNetworkCapabilities(boundNetwork)
                val transportName = when {
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> {
                        "WiFi"
                    }
                    else -> {
                        context.getString(R.string.wifi_network_type_other)
                    }
                }
                context.getString(R.string.wifi_network_binding_info, boundNetwork.toString(), transportName)
            } else {
                context.getString(R.string.wifi_network_not_bound)
            }
        } catch (e: Exception) {
            context.getString(
                R.string.wifi_network_binding_verify_failed,
                e.message ?: context.getString(R.string.empty_string)
            )
        }
    }
    
    /**
     * 🔒 检查网络是否已完成互联网验证
     * 
     * 检查NetworkCapabilities中的NET_CAPABILITY_VALIDATED标志，
     * 为true表示网络已通过系统连通性测试
     */
    private fun checkNetworkValidated(): Boolean {
        return try {
            // Reads the default network, unlike checkNetworkCapabilities, which prefers any Wi-Fi
            // network.
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                Logger.d(tag, "⚠️ 无法获取活跃网络，无法检查验证状态")
                return false
            }
            
            val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (caps == null) {
                Logger.d(tag, "⚠️ 无法获取网络能力，无法检查验证状态")
                return false
            }
            
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val hasValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            
            Logger.d(tag, "   📊 网络能力检查:")
            Logger.d(tag, "      - NET_CAPABILITY_INTERNET: $hasInternet")
            Logger.d(tag, "      - NET_CAPABILITY_VALIDATED: $hasValidated")
            
            hasValidated
        } catch (e: Exception) {
            Logger.e(tag, "检查网络验证状态异常", e)
            false
        }
    }

    /**
     * ✅ 确保Network对象可用（如果缺失则立即创建）
     */
    private fun ensureNetworkObjectAvailable() {
        // Fills currentWifiNetwork from the first Wi-Fi network when it is null, and builds the
        // client only if that is missing too; the SSID of the chosen network is not checked.
        Logger.d(tag, "🔧 检查Network对象可用性...")
        
        if (currentWifiNetwork == null) {
            // ✅ 从ConnectivityManager获取当前网络
            val currentNetwork = connectivityManager.allNetworks.firstOrNull {
                // The fallback to activeNetwork may return a non-Wi-Fi network, which the
                // transport check below then rejects.
                connectivityManager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: connectivityManager.activeNetwork
            if (currentNetwork != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(currentNetwork)
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    Logger.d(tag, "✅ 从ConnectivityManager获取到WiFi Network: $currentNetwork")
                    currentWifiNetwork = currentNetwork
                    
                    // ✅ 如果OkHttpClient也缺失，立即创建
                    if (deviceOkHttpClient == null) {
                        Logger.d(tag, "🔧 检测到WiFi已连接但OkHttpClient缺失，立即创建...")
                        createDeviceOkHttpClient(currentNetwork)
                        Logger.d(tag, "✅ DeviceOkHttpClient已创建")
                    }
                } else {
                    Logger.w(tag, "⚠️ 活跃网络不是WiFi网络")
                }
            } else {
                Logger.w(tag, "⚠️ 无法获取活跃网络")
            }
        } else {
            Logger.d(tag, "✅ 已有Network对象: $currentWifiNetwork")
        }
    }
    
    private fun checkLocationPermission(): Boolean {
        // Only ACCESS_FINE_LOCATION is checked; without it getCurrentSSID returns the label
        // instead of a name.
        val hasPermission = android.content.pm.PackageManager.PERMISSION_GRANTED == 
            context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (!hasPermission) {
            Logger.w(tag, "⚠️ 缺少位置权限，无法获取SSID")
            Logger.w(tag, "💡 Android 10+ 需要精确位置权限才能获取WiFi SSID")
        }
        return hasPermission
    }
    
    fun getCurrentSSID(): String? {
        return try {
            // The label is returned in place of null, so callers comparing SSIDs must treat it as
            // "unknown".
            if (!checkLocationPermission()) {
                return context.getString(R.string.wifi_need_location_permission_label)
            }
            
            @Suppress("DEPRECATION")
            val ssid = wifiManager.connectionInfo?.ssid
            // Quotes are stripped, and the system placeholder for a hidden SSID, or an empty name,
            // maps to null.
            ssid?.replace("\"", "")?.takeIf { it != "<unknown ssid>" && it.isNotEmpty() }
        } catch (e: Exception) {
            Logger.e(tag, "获取当前SSID失败", e)
            null
        }
    }

    private fun formatSsidDisplayName(rawSsid: String?): String {
        val permissionLabel = context.getString(R.string.wifi_need_location_permission_label)
        // Null, blank or the placeholder map to the unknown label, and either form of the
        // permission label maps to the localised one; any other name passes through unchanged.
        return when {
            rawSsid.isNullOrBlank() || rawSsid.equals("<unknown ssid>", ignoreCase = true) ->
                context.getString(R.string.wifi_unknown_ssid_label)
            rawSsid == permissionLabel || rawSsid == "<需要位置权限>" ->
                permissionLabel
            else -> rawSsid
        }
    }
    
    suspend fun canAccessPushTarget(): Boolean {
        return try {
            Logger.d(tag, "测试连接到192.168.3.3...")
            // Not suspending in practice: connect blocks the caller's thread for up to 5000 ms on
            // port 1166, and use closes the socket on every path.
            val socket = Socket()
            val socketAddress = InetSocketAddress("192.168.3.3", 1166)
            socket.use { it.connect(socketAddress, 5000) }
            Logger.d(tag, "可以访问192.168.3.3")
            true
        } catch (e: Exception) {
            Logger.e(tag, "无法访问192.168.3.3: ${e.message}")
            false
        }
    }
    
    fun get24GHzWiFiList(): List<WiFiConfig> {
        val wifis = mutableListOf<WiFiConfig>()
        
        try {
            val currentWifi = wifiManager.connectionInfo
            val currentSSID = getCurrentSSID()
            // A frequency of 0 when there is no connection info fails the 2.4 GHz test.
            val currentFrequency = currentWifi?.frequency ?: 0
            
            Logger.d(tag, "当前WiFi: $currentSSID, 频率: ${currentFrequency}MHz")
            
            // ✅ 检查当前连接的WiFi是否为2.4G
            if (currentSSID != null && currentSSID != "E-Paper" && currentSSID != needLocationPermissionLabel) {
                // Returns at most the current network, and only if it is on 2.4 GHz and is neither
                // the device hotspot nor the permission label.
                if (is24GHz(currentFrequency)) {
                    wifis.add(WiFiConfig(currentSSID, "", true))
                    Logger.d(tag, "✅ 当前连接的2.4G WiFi: $currentSSID (${currentFrequency}MHz)")
                } else {
                    Logger.w(tag, "❌ 当前WiFi为5G频段: $currentSSID (${currentFrequency}MHz)")
                    Logger.w(tag, "⚠️ 阅星曈设备仅支持2.4G WiFi，请切换到2.4G网络")
                }
            }
            
            Logger.w(tag, "Android 10+ 无法获取已保存的WiFi列表，仅显示当前连接的2.4G WiFi")
            
        } catch (e: Exception) {
            Logger.e(tag, "获取2.4G WiFi列表失败", e)
        }
        
        return wifis
    }
    
    /**
     * 检查当前连接的WiFi是否为2.4GHz频段
     * @return true=当前连接的是2.4GHz（兼容），false=当前连接的是5GHz（不兼容）
     */
    fun isCurrentWiFi24GHz(): Boolean {
        return try {
            // Looks up WifiManager again from the context instead of using the wifiManager field;
            // the result is the same frequency check.
            val connectionInfo = (this.context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .connectionInfo
            val frequency = connectionInfo?.frequency ?: 0
            is24GHz(frequency)
        } catch (e: Exception) {
            Logger.e(tag, "检查当前WiFi频段失败", e)
            false
        }
    }
    
    fun getSavedWiFiList(): List<WiFiConfig> {
        val wifis = mutableListOf<WiFiConfig>()
        
        try {
            val currentSSID = getCurrentSSID()
            // The same filter as get24GHzWiFiList but without the frequency test, so a 5 GHz
            // network is included.
            if (currentSSID != null && currentSSID != "E-Paper" && currentSSID != needLocationPermissionLabel) {
                wifis.add(WiFiConfig(currentSSID, "", true))
                Logger.d(tag, "当前连接的WiFi: $currentSSID")
            }
            
            Logger.w(tag, "Android 10+ 无法获取已保存的WiFi列表，仅显示当前连接")
            
        } catch (e: Exception) {
            Logger.e(tag, "获取WiFi列表失败", e)
        }
        
        return wifis
    }
    
    fun isValidWiFiConfig(ssid: String, password: String): Boolean {
        if (ssid.isEmpty()) return false
        
        // An empty password is accepted for open networks; otherwise the length must be 8 to 63,
        // so 7 or 64 fails and 8 or 63 passes.
        if (password.isNotEmpty() && (password.length < 8 || password.length > 63)) {
            Logger.w(tag, "WiFi密码长度不符合规范: ${password.length}")
            return false
        }
        
        return true
    }
    
    private fun isCurrentNetwork(ssid: String): Boolean {
        // An exact, case-sensitive comparison, in which the permission label or null never equals
        // a real name.
        return getCurrentSSID() == ssid
    }
    
    private fun isInTargetNetwork(ipAddress: Int): Boolean {
        // 0 is what connectionInfo reports with no IP, so it is rejected before formatting; the
        // subnet rule itself lives in DeviceConfig.
        if (ipAddress == 0) return false
        
        val ipStr = formatIpAddress(ipAddress)
        return com.calnolia.xtplushpaper.config.DeviceConfig.isInTargetNetwork(ipStr)
    }
    
    private fun formatIpAddress(ipAddress: Int): String {
        return String.format("%d.%d.%d.%d",
            ipAddress and 0xff,
            (ipAddress shr 8) and 0xff,
            (ipAddress shr 16) and 0xff,
            (ipAddress shr 24) and 0xff)
    }
    
    private fun is24GHz(frequency: Int): Boolean {
        // The 2.4 GHz band falls in this range: 2437 passes, while 5180 (5 GHz) and 0 fail.
        return frequency in 2400..2500
    }
    
    /**
     * 获取缓存的WiFi网络
     */
    fun getCurrentWifiNetwork(): Network? {
        // Returns the stored reference as is, which may already be stale if the network was lost
        // without a callback.
        return currentWifiNetwork
    }

    /**
     * Read this each time rather than caching it, because the connect, LAN and disconnect paths
     * replace or null the client.
     */
    fun getDeviceOkHttpClient(): OkHttpClient? = deviceOkHttpClient

    fun getConnectivityManager(): ConnectivityManager = connectivityManager

    fun isLanReady(): Boolean {
        // The result of the last LAN probe, not a live reachability check.
        return isLanReadyFlag
    }
}
