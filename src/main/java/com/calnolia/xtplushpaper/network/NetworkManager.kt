package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object NetworkManager {
    private const val TAG = "NetworkManager"

    // 常驻网络请求最小间隔（毫秒）
    private const val INTERNET_REQUEST_COOLDOWN_MS = 5000L

    private var networkBindingManager: NetworkBindingManager? = null

    // Application Context，由 initialize() 注入
    private var appContext: Context? = null

    private var authManager: AuthManager? = null

    // API base URL：从 RegionSelectionManager 读取当前地区的地址，未初始化时使用默认地址
    private val baseUrl: String
        get() {
            val ctx = appContext ?: return "https://api.vendor.example"
                .let { if (!it.startsWith("http://") && !it.startsWith("https://")) "https://$it/" else "$it/" }
            return RegionSelectionManager.getBaseUrl(ctx)
        }

    @Volatile private var cachedRetrofit: Retrofit? = null

    // AuthManager 专用的 Retrofit 缓存
    @Volatile private var cachedAuthRetrofit: Retrofit? = null
    
    // Internet Network
    private var residentCallback: ConnectivityManager.NetworkCallback? = null
    // 标记常驻请求是否已注册
    @Volatile var isResidentNetworkRequestActive = false
    @Volatile private var lastInternetNetworkRequestTime = 0L
    var internetNetwork: Network? = null
    private var internetOkHttpClient: OkHttpClient? = null

    // AP模式移动网络
    private var apModeCellularCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var isAPModeCellularRequestActive = false
    
    // Fallback
    private var fallbackOkHttpClient: OkHttpClient? = null
    private var fallbackAuthOkHttpClient: OkHttpClient? = null

    fun initialize(context: Context) {
        // Only the application context is kept here. NetworkBindingManager receives the context as
        // passed.
        appContext = context.applicationContext
        networkBindingManager = NetworkBindingManager(context)
        authManager = AuthManager.getInstance(context)

        Logger.d(TAG, "NetworkManager已初始化")
    }

    /**
     * 检查互联网连接是否可用
     * 
     * 排除 E-Paper WiFi（AP模式），只要存在其他带 INTERNET + VALIDATED 能力的网络即视为可用。
     *
     * @return true: 找到可用的互联网连接, false: 无可用网络或检查异常
     */
    fun isInternetAvailable(): Boolean {
        return try {
            // This is null before initialize(), so the method reports no internet.
            val connectivityManager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) return false

            // 优先使用已注册的 internetNetwork（常驻请求注册的网络）
            internetNetwork?.let { cached ->
                if (isNetworkValid(cached)) {
                    Logger.d(TAG, "✅ 缓存的互联网网络有效")
                    return true
                }
            }

            // 缓存网络不可用，遍历所有网络检查是否有 INTERNET + VALIDATED
            val allNetworks = connectivityManager.allNetworks
            if (allNetworks.isEmpty()) {
                Logger.w(TAG, "❌ 没有可用的网络连接")
                return false
            }

            for (n in allNetworks) {
                val caps = connectivityManager.getNetworkCapabilities(n) ?: continue
                // E-Paper WiFi 不能用于云端请求
                if (isEPaperWiFi(n, connectivityManager) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    continue
                }

                val transport = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                    else -> "其他"
                }
                Logger.d(TAG, "✅ 发现可用的互联网连接: $transport")
                return true
            }

            Logger.w(TAG, "❌ 未找到可用的互联网连接")
            false
        } catch (e: Exception) {
            Logger.e(TAG, "检查网络可用性异常", e)
            false
        }
    }

    /**
     * 发起常驻网络请求保持 Internet 网络连接
     *
     * requestNetwork 是异步操作，直接注册回调，不阻塞调用线程。
     * 请求过于频繁时等待冷却；触发 TooManyRequests 时延迟重试。
     */
    fun requestAndHoldInternetNetwork(context: Context) {
        // The held network counts only if it is also VALIDATED and has an address. Otherwise a new
        // request goes ahead.
        if (internetNetwork != null && isNetworkValid(internetNetwork!!)) {
            Logger.d(TAG, "✅ 互联网网络已就绪，无需重新请求")
            return
        }

        // 防止重复注册常驻请求（系统对同一 Uid 的 NetworkRequest 数量有限制）
        if (isResidentNetworkRequestActive) {
            Logger.d(TAG, "📶 常驻网络请求已在监听，跳过重复请求")
            return
        }

        // 请求间隔冷却：防止短时间内反复触发 requestNetwork
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - lastInternetNetworkRequestTime
        // A half-open range, so exactly 5000 ms is allowed. For example, a last request at 10000
        // and now at 12000 give elapsed 2000, so the call is skipped. A negative elapsed also
        // passes. The initial 0 only blocks calls in the first 5 s after boot.
        if (elapsed in 0..<INTERNET_REQUEST_COOLDOWN_MS) {
            Logger.w(TAG, "⏳ 常驻网络请求过于频繁，距离上次仅 ${elapsed}ms，等待冷却 (${INTERNET_REQUEST_COOLDOWN_MS}ms)")
            return
        }
        // The timestamp is stored before requestNetwork runs, so failed attempts also start the
        // cooldown.
        lastInternetNetworkRequestTime = now

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val internetRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // requestNetwork 是异步操作（只注册回调，不阻塞），直接在主线程调用安全
        if (residentCallback == null) {
            // The callback is created only once, so a retry registers the same instance again.
            residentCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // E-Paper WiFi 不能用于云端请求
                    if (isEPaperWiFi(network, connectivityManager)) return
                    internetNetwork = network
                    internetOkHttpClient = createOkHttpClientForNetwork(network)
                    // Both caches are dropped so the next Retrofit build uses the client bound to
                    // the new network.
                    cachedRetrofit = null
                    cachedAuthRetrofit = null
                }

                override fun onLost(network: Network) {
                    // Only the held network clears the state. Losing some other network leaves it
                    // alone.
                    if (internetNetwork == network) {
                        internetNetwork = null
                        internetOkHttpClient = null
                    }
                }
            }
        }

        Logger.d(TAG, "📞 [常驻网络] 开始请求...")
        try {
            connectivityManager.requestNetwork(internetRequest, residentCallback!!)
            isResidentNetworkRequestActive = true
        } catch (e: SecurityException) {
            Logger.e(TAG, "❌ [常驻网络] 请求失败，缺少必要权限: ${e.message}", e)
            isResidentNetworkRequestActive = false
        } catch (e: Exception) {
            // The exception is matched by class name because this type is not in the public SDK
            // and cannot be named in a catch clause.
            if (e.javaClass.name == "android.net.ConnectivityManager\$TooManyRequestsException") {
                Logger.e(TAG, "❌ [常驻网络] 系统限制：requestNetwork 触发 TooManyRequests，稍后重试", e)
                isResidentNetworkRequestActive = false
                // The retry delay equals the cooldown. With the timestamp set at the failed
                // attempt, elapsed is at least 5000 when this runs, so the retry gets past the
                // cooldown check.
                Handler(Looper.getMainLooper()).postDelayed({
                    requestAndHoldInternetNetwork(context)
                }, INTERNET_REQUEST_COOLDOWN_MS)
            } else {
                Logger.e(TAG, "❌ [常驻网络] 请求异常: ${e.message}", e)
                isResidentNetworkRequestActive = false
            }
        }
    }

    /**
     * AP模式专用：请求并持有移动网络连接
     * 
     * ⚠️ 严禁在主线程调用！此方法包含 CountDownLatch.await(2s) 阻塞等待，
     * 如果被主线程调用，将阻塞 2 秒导致 ANR（input dispatching timed out）。
     * 方法内置了 Looper 检测主线程保护，一旦被误用直接返回 false。
     * 
     * 在 AP 模式下，WiFi 连接的 E-Paper 不能用于云端请求，
     * 需要单独请求蜂窝网络用于后续与云端交互。
     * 此方法最多阻塞等待 2 秒以获取可用的移动网络连接。
     *
     * @return true: 成功获取移动网络, false: 获取失败
     */
    private fun requestAndHoldCellularNetworkForAPMode(context: Context): Boolean {
        // 主线程保护：本方法包含 CountDownLatch.await(2s) 阻塞等待，绝对禁止在主线程调用
        if (Looper.getMainLooper().isCurrentThread) {
            Logger.e(TAG, "❌ [AP模式] requestAndHoldCellularNetworkForAPMode 在主线程调用，直接返回 false 以避免 ANR")
            return false
        }

        // 检查是否已有可用的移动网络
        if (internetNetwork != null && internetOkHttpClient != null) {
            // 检查当前 internetNetwork 是否真的是移动网络
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = connectivityManager.getNetworkCapabilities(internetNetwork!!)
            // A held WiFi or other non-cellular network falls through and starts a new cellular
            // request.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                Logger.d(TAG, "✅ [AP模式] 已有缓存的移动网络，直接使用")
                return true
            }
        }

        // 如果请求已经在运行，只检查网络是否就绪
        if (isAPModeCellularRequestActive) {
            Logger.d(TAG, "📶 AP模式移动网络常驻请求已在运行，快速检查网络是否就绪...")
            if (internetNetwork != null && internetOkHttpClient != null) {
                Logger.d(TAG, "✅ 移动网络已就绪")
                return true
            } else {
                Logger.w(TAG, "⚠️ 移动网络尚未就绪，请稍后重试")
                return false
            }
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val cellularRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val latch = CountDownLatch(1)
        // This is written on the callback thread. countDown/await gives the waiting thread a
        // happens-before edge for the write made in onAvailable.
        var cellularNetwork: Network? = null

        val cellularCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Logger.d(TAG, "✅ [AP模式] 移动网络可用: $network")
                cellularNetwork = network
                // onUnavailable and onLost also count down, so a true await alone does not mean
                // success. The null check on cellularNetwork decides.
                latch.countDown()
            }

            override fun onLost(network: Network) {
                Logger.w(TAG, "🔌 [AP模式] 移动网络丢失: $network")
                if (cellularNetwork == network) {
                    cellularNetwork = null
                    // 释放 latch，让等待的线程退出（返回 false）
                    latch.countDown()
                    // postDelayed：避免在 onLost 回调内同步调用 unregisterNetworkCallback
                    connectivityManager.reportNetworkConnectivity(network, false)
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            connectivityManager.unregisterNetworkCallback(this)
                        } catch (e: Exception) {
                            Logger.e(TAG, "[AP模式] 延迟清理 callback 失败: ${e.message}")
                        }
                    }, 200)
                }
            }

            override fun onUnavailable() {
                Logger.e(TAG, "❌ [AP模式] 移动网络不可用")
                latch.countDown()
            }
        }

        try {
            // 使用常驻请求，注册回调
            Logger.d(TAG, "📞 [AP模式] 启动移动网络常驻请求并等待...")
            // The wait below gives up after 2 s and unregisters, so on that path this 5 s request
            // timeout never runs out.
            connectivityManager.requestNetwork(cellularRequest, cellularCallback, 5000)

            // 等待移动网络可用（最多2秒）
            if (latch.await(2, TimeUnit.SECONDS) && cellularNetwork != null) {
                Logger.d(TAG, "✅ [AP模式] 成功获取移动网络: $cellularNetwork")

                // 绑定进程到移动网络，确保所有请求都走移动网络
                try {
                    // This binds every socket in the process, not only internetOkHttpClient. A
                    // failed bind is only logged, and the method still returns true.
                    connectivityManager.bindProcessToNetwork(cellularNetwork!!)
                    Logger.d(TAG, "✅ [AP模式] 已绑定进程到移动网络: $cellularNetwork")
                } catch (e: Exception) {
                    Logger.w(TAG, "⚠️ [AP模式] 绑定进程到移动网络失败: ${e.message}")
                }

                val cellularOkHttpClient = createOkHttpClientForNetwork(cellularNetwork!!)

                internetNetwork = cellularNetwork
                internetOkHttpClient = cellularOkHttpClient

                // 强制重新创建 Retrofit，确保使用新的移动网络连接
                cachedRetrofit = null
                cachedAuthRetrofit = null
                Logger.d(TAG, "🧹 [AP模式] 已清除Retrofit缓存，强制使用移动网络")

                // 不 unregister，保持常驻请求
                apModeCellularCallback = cellularCallback
                // From now on, later calls take the early return guarded by this flag and never
                // wait again.
                isAPModeCellularRequestActive = true
                return true
            } else {
                Logger.e(TAG, "❌ [AP模式] 等待移动网络超时")
                // 超时时清理
                try { connectivityManager.unregisterNetworkCallback(cellularCallback) } catch (_: Exception) {}
                return false
            }
        } catch (e: Exception) {
            Logger.e(TAG, "❌ [AP模式] 移动网络请求失败: ${e.message}", e)
            return false
        }
    }

    /**
     * Checks run cheapest first. The method returns false before initialize() has run and when any
     * check throws.
     */
    private fun isNetworkValid(network: Network): Boolean {
        try {
            val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

            // 检查是否为E-Paper WiFi（AP模式），E-Paper WiFi不能用于云端请求
            if (isEPaperWiFi(network, cm)) {
                Logger.w(TAG, "⚠️ 网络 $network 是E-Paper WiFi（AP模式），不能用于云端请求")
                return false
            }

            val allNetworks = cm.allNetworks
            // This catches a network the system has dropped while internetNetwork still points to
            // it, before onLost has cleared it.
            if (!allNetworks.contains(network)) {
                Logger.w(TAG, "⚠️ 网络 $network 不在allNetworks列表中（已被系统断开）")
                return false
            }

            val capabilities = cm.getNetworkCapabilities(network) ?: run {
                Logger.w(TAG, "⚠️ 网络 $network 的NetworkCapabilities为null")
                return false
            }
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                Logger.w(TAG, "⚠️ 网络 $network 没有INTERNET能力")
                return false
            }
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Logger.w(TAG, "⚠️ 网络 $network 未通过VALIDATED验证（可能无法访问互联网）")
                return false
            }

            val linkProperties = cm.getLinkProperties(network)
            // A network with no link addresses is rejected even when it is marked VALIDATED.
            if (linkProperties == null || linkProperties.linkAddresses.isEmpty()) {
                Logger.w(TAG, "⚠️ 网络 $network 没有LinkProperties或IP地址")
                return false
            }

            Logger.d(TAG, "✅ 网络 $network 验证通过（非E-Paper + INTERNET + VALIDATED + IP）")
            return true
        } catch (e: Exception) {
            Logger.e(TAG, "检查Network有效性异常", e)
            return false
        }
    }

}
