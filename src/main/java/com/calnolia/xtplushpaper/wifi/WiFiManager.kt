package com.calnolia.xtplushpaper.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class WiFiManager private constructor(private val context: Context) {

    private val tag = "WiFiManager"

    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val lanMonitorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var lanMonitorJob: Job? = null

    @Volatile
    private var lastRequestNetworkTime = 0L

    @Volatile
    private var smartDisconnectJob: Job? = null

    @Volatile
    private var lanAvailabilityJob: Job? = null
    private val hotspotRequestMutex = Mutex()

    @Volatile
    private var isLanReadyFlag = false

    @Volatile
    private var isLanDetectionDisabled = false

    private val needLocationPermissionLabel: String by lazy {
        context.getString(R.string.wifi_need_location_permission_label)
    }

    @Volatile
    private var permanentNetworkCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var currentNetworkCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var currentWifiNetwork: Network? = null

    @Volatile
    private var isRequestingNetwork = false

    @Volatile
    private var autoDisconnectHandler: Handler? = null

    @Volatile
    private var isIpAllocationComplete = false

    /**
     * 设备专用OkHttpClient（绑定到E-Paper WiFi网络）
     */
    @Volatile
    private var deviceOkHttpClient: OkHttpClient? = null

    @Volatile
    private var networkStabilityChecker: NetworkStabilityChecker? = null

    companion object {
        private const val MAX_RETRY_DELAY_MS = 10000L

        private const val RETRY_DELAY_MS = 2000L

        /**
         * 300000 ms is 5 minutes.
         */
        private const val AUTO_DISCONNECT_DELAY_MS = 300000L

        /**
         * 120000 ms is 2 minutes.
         */
        private const val SMART_DISCONNECT_DELAY_MS = 120000L

        private const val CONNECTION_STABLE_DELAY_MS = 1000L

        private const val MIN_REQUEST_NETWORK_INTERVAL_MS = 15000L

        private const val GLOBAL_LAN_WATCH_INTERVAL_MS = 3000L

        private const val NETWORK_REQUEST_TIMEOUT_MS = 10000L

        /**
         * Int because requestNetwork takes its timeout in milliseconds as an int.
         */
        private const val PERMANENT_CALLBACK_TIMEOUT_MS = 5000

        const val TARGET_SSID = "E-Paper"
        const val TARGET_PASSWORD = "12345678"
        const val TARGET_IP = "192.168.3.3"
        const val TARGET_PORT = 80

        private const val MAX_RETRY_ATTEMPTS = 1

        @Volatile
        private var instance: WiFiManager? = null

        fun getInstance(context: Context): WiFiManager {
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                instance ?: WiFiManager(context.applicationContext).also { instance = it }
            }
        }
    }

    init {

        // Registered once per process, since only one instance is ever created.
        registerPermanentNetworkCallback()
    }

    private fun registerPermanentNetworkCallback() {
        try {
            // Only Wi-Fi networks that advertise the INTERNET capability match this request.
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

                    // Only the E-Paper SSID updates the stored network; other Wi-Fi networks are
                    // logged and ignored.
                    if (currentSSID == TARGET_SSID) {
                        Logger.d(tag, "✅ [常驻监听] 检测到E-Paper WiFi连接，更新Network对象")
                        currentWifiNetwork = network

                        // 创建device专用OkHttpClient
                        if (deviceOkHttpClient == null) {
                            Logger.d(tag, "🔧 [常驻监听] 创建deviceOkHttpClient")
                            createDeviceOkHttpClient(network)
                        }

                        // Work moves to an IO coroutine so the connectivity callback returns
                        // without waiting on it.
                        CoroutineScope(Dispatchers.IO).launch {
                            onPermanentNetworkAvailable(this@WiFiManager)
                        }
                    }
                }

                override fun onLost(network: Network) {
                    Logger.d(tag, "⚠️ [常驻监听] WiFi网络断开: $network")

                    // Losing some other Wi-Fi network leaves state alone; LAN monitoring stops
                    // before the network and client are cleared.
                    if (currentWifiNetwork == network) {
                        Logger.w(tag, "❌ [常驻监听] E-Paper WiFi已断开，清除Network对象")
                        stopLanMonitoring()
                        currentWifiNetwork = null
                        // Clearing the client lets the next onAvailable build a fresh one bound to
                        // the new Network.
                        deviceOkHttpClient = null
                    }
                }
            }

            // If no matching network appears within PERMANENT_CALLBACK_TIMEOUT_MS, the platform
            // reports it through onUnavailable, which this callback does not override.
            connectivityManager.requestNetwork(
                networkRequest,
                permanentNetworkCallback!!,
                PERMANENT_CALLBACK_TIMEOUT_MS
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
        // A null network also drops any existing client, so no client stays bound to a stale
        // network.
        if (network == null) {
            Logger.w(tag, "⚠️ 无法创建DeviceOkHttpClient，Network对象为空")
            deviceOkHttpClient = null
            return
        }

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

        // Sockets from this client use the given network's socket factory, so requests reach the
        // device even when the default route is another network; the pool keeps up to 5 idle
        // connections for 5 minutes.
        Logger.d(tag, "✅ DeviceOkHttpClient已创建并绑定到Network $network")
    }

    private fun createLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor { message ->
            Logger.d(tag, "OkHttp: $message")
        }.apply {
            // BASIC logs request lines and response codes and sizes, not headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    suspend fun connectToWiFiHotspot(): WiFiConnectionResult {
        // Runs on the IO dispatcher, so callers may invoke it from the main thread.
        return withContext(Dispatchers.IO) {
            Logger.d(tag, "========== 单次连接E-Paper WiFi ==========")
            Logger.d(tag, "目标SSID: $TARGET_SSID")
            Logger.d(tag, "超时: ${NETWORK_REQUEST_TIMEOUT_MS}ms")

            connectToWiFiHotspotOnce()
        }
    }

}
