package com.calnolia.xtplushpaper.network
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.AuthApiService
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.CategoryRes
import com.calnolia.xtplushpaper.data.CategoryResDeserializer
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.SensitiveInfoFilter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Being a Kotlin object, there is one instance, so its cached network, clients and Retrofit
 * instances are shared by every caller in the process, including ConnectivityManager callbacks, IO
 * coroutines and the main thread.
 */
object NetworkManager {
    private const val TAG = "NetworkManager"

    // 常驻网络请求最小间隔（毫秒）
    private const val INTERNET_REQUEST_COOLDOWN_MS = 5000L

    /**
     * Created in initialize. Every prepare, status and unbind call goes through it with a safe
     * call, so before initialize those calls do nothing: prepareNetworkForApiRequest and
     * prepareNetworkForFilePush return false, and getCurrentNetworkStatus returns its fallback
     * text.
     */
    private var networkBindingManager: NetworkBindingManager? = null

    // Application Context，由 initialize() 注入
    private var appContext: Context? = null

    /**
     * Read only at the moment a client is built: createOkHttpClientForNetwork adds an
     * AuthInterceptor only if this is already set, so a client built before initialize carries no
     * auth interceptor for its whole life.
     */
    private var authManager: AuthManager? = null

    // API base URL：从 RegionSelectionManager 读取当前地区的地址，未初始化时使用默认地址
    @get:JvmName("baseUrlValue")
    private val baseUrl: String
        get() {
            val ctx = appContext ?: return "https://api.vendor.example"
                .let { if (!it.startsWith("http://") && !it.startsWith("https://")) "https://$it/" else "$it/" }
            return RegionSelectionManager.getBaseUrl(ctx)
        }

    private fun getBaseUrl(): String = baseUrl

    /**
     * Each read runs getRetrofit and creates a new service proxy. A caller that keeps the returned
     * ApiService keeps whichever Retrofit, and therefore whichever network, was current at that
     * read.
     */
    @get:JvmName("apiServiceValue")
    val apiService: ApiService
        get() = getApiService()

    /**
     * Each read runs getRetrofit. Off the main thread this can trigger network selection and block
     * while a cellular network is requested.
     */
    @get:JvmName("okHttpClientValue")
    val okHttpClient: OkHttpClient
        get() = getOkHttpClient()

    @Volatile private var cachedRetrofit: Retrofit? = null

    // AuthManager 专用的 Retrofit 缓存
    @Volatile private var cachedAuthRetrofit: Retrofit? = null
    
    // Internet Network
    private var residentCallback: ConnectivityManager.NetworkCallback? = null
    // 标记常驻请求是否已注册
    @Volatile var isResidentNetworkRequestActive = false
    /**
     * elapsedRealtime() stamp of the last resident requestNetwork attempt, compared against
     * INTERNET_REQUEST_COOLDOWN_MS. It is written before the attempt, so a failed attempt also
     * starts the cooldown.
     */
    @Volatile private var lastInternetNetworkRequestTime = 0L
    /**
     * The network cloud traffic goes over, paired with internetOkHttpClient; the code treats the
     * pair as usable only when both halves are non-null. It is written by
     * getInternetNetworkAndClient, the AP-mode cellular request, updateCacheIfBetter and the
     * Retrofit getters, and cleared by clearNetworkCache. Because it is public, other code can
     * read or replace it directly.
     */
    var internetNetwork: Network? = null
    /**
     * Client built by createOkHttpClientForNetwork for internetNetwork. It is replaced whenever
     * internetNetwork is assigned, so the two stay matched, and its idle connections are evicted
     * when the cache is cleared.
     */
    private var internetOkHttpClient: OkHttpClient? = null

    // AP模式移动网络
    private var apModeCellularCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * True while the AP-mode cellular callback stays registered after a successful wait. It lets
     * later calls avoid a second registration. onLost of that same callback and
     * notifyHotspotDisconnected reset it.
     */
    @Volatile private var isAPModeCellularRequestActive = false
    
    // Fallback
    private var fallbackOkHttpClient: OkHttpClient? = null
    private var fallbackAuthOkHttpClient: OkHttpClient? = null

    fun initialize(context: Context) {
        // The application context is kept instead of the caller's, so the singleton never holds an
        // Activity. All later getSystemService calls and string-resource lookups use it.
        appContext = context.applicationContext
        // Calling initialize again replaces the binding manager and AuthManager reference; clients
        // already built keep the interceptors they were given.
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
        // Any exception, including a failed system-service lookup, turns into false instead of
        // propagating.
        return try {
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

            // A network counts when it is not the E-Paper hotspot and has both INTERNET and
            // VALIDATED; the transport only chooses the log label. For example, a phone on an
            // unvalidated hotspot with cellular data off finds nothing here and gets false.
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
        // Returns early while the cached network still passes isNetworkValid, so a held request is
        // not filed again while the cache is good.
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
        // Example: last attempt at 10,000 ms and now at 12,500 ms gives elapsed 2,500, which is in
        // range, so the call returns. At 15,000 ms, elapsed is 5,000, outside the half-open range,
        // so the call proceeds. A negative elapsed also proceeds.
        if (elapsed in 0..<INTERNET_REQUEST_COOLDOWN_MS) {
            Logger.w(TAG, "⏳ 常驻网络请求过于频繁，距离上次仅 ${elapsed}ms，等待冷却 (${INTERNET_REQUEST_COOLDOWN_MS}ms)")
            return
        }
        // Stamped before requestNetwork runs. The TooManyRequests retry below is posted exactly
        // INTERNET_REQUEST_COOLDOWN_MS later, so when it runs, elapsed is at least 5,000 and it
        // clears the window instead of being rejected.
        lastInternetNetworkRequestTime = now

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only INTERNET is required, with no transport and no VALIDATED, so the system may satisfy
        // this request with any internet-capable network; the callback receives whichever one it
        // picks.
        val internetRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // requestNetwork 是异步操作（只注册回调，不阻塞），直接在主线程调用安全
        if (residentCallback == null) {
            // Created once and reused for every later registration, including after
            // releaseInternetNetwork, so a release followed by a new request registers the same
            // instance again.
            residentCallback = InternetNetworkCallback(connectivityManager, context)
        }

        Logger.d(TAG, "📞 [常驻网络] 开始请求...")
        try {
            // The active flag is set only when requestNetwork returns normally. Each failure path
            // below leaves it false, so a later call can try again.
            connectivityManager.requestNetwork(internetRequest, residentCallback!!)
            isResidentNetworkRequestActive = true
        } catch (e: SecurityException) {
            Logger.e(TAG, "❌ [常驻网络] 请求失败，缺少必要权限: ${e.message}", e)
            isResidentNetworkRequestActive = false
        } catch (e: Exception) {
            // The exception is matched by its fully qualified class-name string, not by a catch
            // clause. On a match, a retry is posted to the main looper after the cooldown. Each
            // retry can hit the same limit again, so retries continue every 5,000 ms until one
            // registers, the cache becomes valid, or a different failure occurs.
            if (e.javaClass.name == "android.net.ConnectivityManager\$TooManyRequestsException") {
                Logger.e(TAG, "❌ [常驻网络] 系统限制：requestNetwork 触发 TooManyRequests，稍后重试", e)
                isResidentNetworkRequestActive = false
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
     * 释放 requestAndHoldInternetNetwork 持有的常驻网络请求
     */
    fun releaseInternetNetwork(context: Context) {
        // Does nothing unless a callback exists and is marked active. The flag is cleared even if
        // unregisterNetworkCallback throws, so a failed release is not retried here, and
        // internetNetwork is left unchanged.
        val callback = residentCallback ?: return
        if (!isResidentNetworkRequestActive) return
        try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
            Logger.d(TAG, "✅ [常驻网络] 已释放")
        } catch (e: Exception) {
            Logger.w(TAG, "⚠️ [常驻网络] 释放失败: ${e.message}")
        }
        isResidentNetworkRequestActive = false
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
            // A caller on the main thread gets false. createOkHttpClient and
            // createAuthOkHttpClient then throw their AP-mode IllegalStateException.
            Logger.e(TAG, "❌ [AP模式] requestAndHoldCellularNetworkForAPMode 在主线程调用，直接返回 false 以避免 ANR")
            return false
        }

        // 检查是否已有可用的移动网络
        if (internetNetwork != null && internetOkHttpClient != null) {
            // 检查当前 internetNetwork 是否真的是移动网络
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = connectivityManager.getNetworkCapabilities(internetNetwork!!)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                Logger.d(TAG, "✅ [AP模式] 已有缓存的移动网络，直接使用")
                return true
            }
        }

        // 如果请求已经在运行，只检查网络是否就绪
        if (isAPModeCellularRequestActive) {
            // If an earlier successful request is still registered but the pair has since been
            // cleared, for example by clearNetworkCache, the old callback is unregistered and the
            // flag reset. Execution then continues and files a fresh request instead of returning.
            Logger.d(TAG, "📶 AP模式移动网络常驻请求已在运行，快速检查网络是否就绪...")
            if (internetNetwork != null && internetOkHttpClient != null) {
                Logger.d(TAG, "✅ 移动网络已就绪")
                return true
            } else {
                Logger.w(TAG, "⚠️ 移动网络尚未就绪，请稍后重试")
                apModeCellularCallback?.let { cb ->
                    try { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) } catch (_: Exception) {}
                }
                isAPModeCellularRequestActive = false
            }
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Unlike the resident request, this one requires TRANSPORT_CELLULAR as well as INTERNET,
        // so the E-Paper Wi‑Fi can never satisfy it.
        val cellularRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // The latch is released by whichever callback fires first: onAvailable with a network,
        // onLost for that network, or onUnavailable. CountDownLatch ignores countDown once it
        // reaches zero, so later signals do nothing.
        val latch = CountDownLatch(1)
        var cellularNetwork: Network? = null

        val cellularCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Logger.d(TAG, "✅ [AP模式] 移动网络可用: $network")
                cellularNetwork = network
                latch.countDown()
            }

            override fun onLost(network: Network) {
                Logger.w(TAG, "🔌 [AP模式] 移动网络丢失: $network")
                // Only the network this callback recorded matters. The active flag is reset only
                // when this callback is the one stored in apModeCellularCallback, so a callback
                // from an older, replaced request cannot clear the current request's state.
                // internetNetwork may still point at the lost network; isNetworkValid rejects it
                // on the next check because it is no longer in allNetworks.
                if (cellularNetwork == network) {
                    cellularNetwork = null
                    if (apModeCellularCallback === this) {
                        isAPModeCellularRequestActive = false
                    }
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
                // Releases the waiter with cellularNetwork still null, so the await check below
                // fails and the method returns false.
                Logger.e(TAG, "❌ [AP模式] 移动网络不可用")
                latch.countDown()
            }
        }

        try {
            // 使用常驻请求，注册回调
            Logger.d(TAG, "📞 [AP模式] 启动移动网络常驻请求并等待...")
            // The 5,000 ms argument is the request's own timeout, after which onUnavailable may
            // fire. The thread waits only 2 seconds, so on a slow attach the method gives up first
            // and unregisters the callback itself.
            connectivityManager.requestNetwork(cellularRequest, cellularCallback, 5000)

            // 等待移动网络可用（最多2秒）
            if (latch.await(2, TimeUnit.SECONDS) && cellularNetwork != null) {
                Logger.d(TAG, "✅ [AP模式] 成功获取移动网络: $cellularNetwork")

                // 绑定进程到移动网络，确保所有请求都走移动网络
                try {
                    // Binding the process sends even unpinned sockets and plain URL connections
                    // over cellular. A failure is only logged, because the client built next pins
                    // its own socket factory when createOkHttpClientForNetwork sees the hotspot as
                    // the active network.
                    connectivityManager.bindProcessToNetwork(cellularNetwork!!)
                    Logger.d(TAG, "✅ [AP模式] 已绑定进程到移动网络: $cellularNetwork")
                } catch (e: Exception) {
                    Logger.w(TAG, "⚠️ [AP模式] 绑定进程到移动网络失败: ${e.message}")
                }

                // The client is built before any shared field is written. If it throws, for
                // example because the network carries a 192.168.3. address, the outer catch
                // returns false and internetNetwork keeps its previous value.
                val cellularOkHttpClient = createOkHttpClientForNetwork(cellularNetwork!!)

                internetNetwork = cellularNetwork
                internetOkHttpClient = cellularOkHttpClient

                // 强制重新创建 Retrofit，确保使用新的移动网络连接
                cachedRetrofit = null
                cachedAuthRetrofit = null
                Logger.d(TAG, "🧹 [AP模式] 已清除Retrofit缓存，强制使用移动网络")

                // 不 unregister，保持常驻请求
                apModeCellularCallback = cellularCallback
                isAPModeCellularRequestActive = true
                return true
            } else {
                // Reached on the 2-second timeout, or when the latch was released without a
                // network. The callback is unregistered so no request stays filed for a network
                // that is not going to be used.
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
     * A chain of checks, each returning false with a log line: the network is not the E-Paper
     * Wi‑Fi, it is still listed in allNetworks, its capabilities exist and include INTERNET and
     * VALIDATED, and its LinkProperties hold at least one address. A missing context or any
     * exception also gives false. Example: a torn-down cellular network fails the allNetworks
     * check even while the Network object is still held in internetNetwork.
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


    /**
     * 获取互联网网络和OkHttpClient
     */
    private fun getInternetNetworkAndClient(): Pair<Network?, OkHttpClient?> {
        // 检查缓存是否有效
        internetNetwork?.let { network ->
            internetOkHttpClient?.let { client ->
                if (isNetworkValid(network)) {
                    // Socket绑定测试
                    try {
                        // A cached pair is returned only if isNetworkValid passes and a throwaway
                        // socket can be bound to it. A failed bind clears every cache, including
                        // both Retrofit instances, before the search below.
                        if (tryBindNetworkSocket(network)) {
                            Logger.d(TAG, "✅ 使用缓存的互联网网络: $internetNetwork（socket绑定测试通过）")
                            return Pair(internetNetwork, internetOkHttpClient)
                        }
                        Logger.w(TAG, "⚠️ 缓存的网络socket绑定测试失败，清除缓存并重新查找")
                        clearNetworkCache()
                    } catch (e: Exception) {
                        // socket绑定失败 → 清除缓存，重新查找
                        Logger.w(TAG, "⚠️ 测试缓存网络socket绑定异常: ${e.message}，清除缓存并重新查找")
                        clearNetworkCache()
                    }
                }
            }
        }
        
        // 缓存失效，重新获取
        Logger.w(TAG, "⚠️ 缓存失效，查找可用的互联网网络...")
        // Without a context nothing can be searched, and (null, null) goes back to the client
        // builders, which then throw IllegalStateException.
        val context = appContext ?: return Pair(null, null)
        
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        // 清除旧的缓存
        clearNetworkCache()
        
        // ========== WiFi-First策略：优先使用activeNetwork ==========
        val activeNetwork = connectivityManager.activeNetwork
        // The system's default network is tried first. If it is the E-Paper hotspot without
        // VALIDATED, the method commits to the AP-mode cellular request and throws
        // IllegalStateException on failure instead of scanning other networks. A validated E-Paper
        // network is simply skipped.
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities != null) {
                // 检查是否为E-Paper热点（192.168.3.x网段，AP模式）
                val isEPaperHotspot = isEPaperWiFi(activeNetwork, connectivityManager)
                if (isEPaperHotspot) {
                    // 有WiFi+INTERNET但未VALIDATED → AP模式
                    val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    if (!validated) {
                        Logger.d(TAG, "🔥 检测到E-Paper热点(192.168.3.x)，启动AP模式移动网络常驻请求...")
                        // Blocks for up to 2 seconds. On the main thread it returns false at once,
                        // so this branch then throws.
                        val success = requestAndHoldCellularNetworkForAPMode(context)
                        if (success && internetNetwork != null && internetOkHttpClient != null) {
                            Logger.d(TAG, "✅ 使用AP模式下的移动网络: $internetNetwork")
                            return Pair(internetNetwork, internetOkHttpClient)
                        } else {
                            Logger.e(TAG, "❌ AP模式移动网络请求失败，无法访问云端")
                            throw IllegalStateException("AP模式下无法获取移动网络。请检查移动数据是否开启。")
                        }
                    } else {
                        Logger.d(TAG, "⚠️ activeNetwork是E-Paper，跳过")
                    }
                } else {
                    // 要求VALIDATED：Android系统确认网络真的能上网，才算合适的通道
                    val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    
                    // A non-E-Paper default network with INTERNET and VALIDATED wins immediately
                    // and is cached with its own client. Because it is already the active
                    // validated network, createOkHttpClientForNetwork keeps the system socket
                    // factory for it.
                    if (hasInternet && hasValidated) {
                        if (!isEPaperWiFi(activeNetwork, connectivityManager)) {
                            val typeName = getNetworkTypeName(capabilities)
                            Logger.d(TAG, "✅ [优先] 使用activeNetwork ($typeName, VALIDATED): $activeNetwork")
                            val client = createOkHttpClientForNetwork(activeNetwork)
                            internetNetwork = activeNetwork
                            internetOkHttpClient = client
                            return Pair(activeNetwork, client)
                        } else {
                            Logger.d(TAG, "⚠️ activeNetwork是E-Paper，跳过")
                        }
                    } else {
                        Logger.d(TAG, "⚠️ activeNetwork无VALIDATED能力")
                    }
                }
            } else {
                Logger.d(TAG, "⚠️ activeNetwork无VALIDATED能力")
            }
        }
        
        Logger.d(TAG, "🔍 [阶段1] 查找已验证的网络（VALIDATED）...")
        
        // validatedNetworks keeps each network's capabilities alongside it, so the ranking below
        // needs no second lookup. dormantCellularNetworks holds cellular networks that have
        // INTERNET but lack VALIDATED and may come up once traffic is sent.
        val validatedNetworks = mutableListOf<Pair<Network, NetworkCapabilities>>()
        val dormantCellularNetworks = mutableListOf<Network>()
        
        connectivityManager.allNetworks.forEach { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null) {
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                
                // The clauses are tried in order, so a network lands in at most one list. An
                // unvalidated Wi‑Fi or Ethernet network lands in neither.
                when {
                    // 已验证的网络（WiFi或移动网络）
                    // 跳过E-Paper热点，避免POST请求到达热点但无响应
                    hasInternet && hasValidated && !isEPaperWiFi(network, connectivityManager) -> {
                        validatedNetworks.add(network to capabilities)
                        val typeName = getNetworkTypeName(capabilities)
                        Logger.d(TAG, "  📶 发现已验证网络: $network ($typeName, VALIDATED)")
                    }
                    // 休眠的移动网络（有INTERNET但未VALIDATED）
                    hasInternet && !hasValidated && isCellular -> {
                        dormantCellularNetworks.add(network)
                        Logger.d(TAG, "  😴 发现休眠移动网络: $network (CELLULAR, 无VALIDATED)")
                    }
                }
            }
        }
        
        // 优先使用已验证的网络
        if (validatedNetworks.isNotEmpty()) {
            // 按优先级排序：WiFi > 移动 > 以太网 > 其他
            val sortedNetworks = validatedNetworks.sortedByDescending { (_, netCaps) ->
                when {
                    // Higher scores come first. Example: a validated cellular network listed
                    // before a validated Wi‑Fi scores 2 against 3, so the Wi‑Fi is chosen.
                    // sortedByDescending is stable, so two Wi‑Fi networks keep their allNetworks
                    // order.
                    netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3  // WiFi优先
                    netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2  // 移动次之
                    netCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1  // 以太网再次
                    else -> 0
                }
            }
            
            // first() cannot fail because the list was checked to be non-empty. If
            // createOkHttpClientForNetwork throws here, the exception leaves this method and
            // nothing is cached.
            val (network, caps) = sortedNetworks.first()
            val typeName = getNetworkTypeName(caps)
            Logger.d(TAG, "✅ [阶段1] 选择已验证的最优网络 ($typeName): $network")
            val client = createOkHttpClientForNetwork(network)
            internetNetwork = network
            internetOkHttpClient = client
            return Pair(network, client)
        }
        
        // ========== 阶段2：未找到已验证网络，尝试唤醒休眠的移动网络 ==========
        Logger.d(TAG, "🔍 [阶段2] 未找到已验证网络，尝试唤醒休眠的移动网络...")
        
        if (dormantCellularNetworks.isNotEmpty()) {
            Logger.d(TAG, "  📱 发现 ${dormantCellularNetworks.size} 个休眠的移动网络，开始唤醒测试...")
            
            // Candidates are probed one after another, each probe bounded by a 5-second connect
            // timeout and a 5-second read timeout, so every failing candidate can add roughly ten
            // seconds of blocking. The first one that answers is cached and returned.
            dormantCellularNetworks.forEachIndexed { index, network ->
                Logger.d(TAG, "  🔥 [移动网络${index + 1}] 尝试唤醒: $network")
                
                // 测试这个网络：直接用网络连接百度来验证
                // 如果百度能连上并返回响应，说明这个网络是活的
                val testSuccess = wakeUpAndTestCellularNetwork(network)
                
                if (testSuccess) {
                    Logger.d(TAG, "  ✅ [移动网络${index + 1}] 唤醒成功！")
                    
                    // 创建OkHttpClient并缓存
                    val client = createOkHttpClientForNetwork(network)
                    internetNetwork = network
                    internetOkHttpClient = client
                    
                    return Pair(network, client)
                } else {
                    Logger.w(TAG, "  ❌ [移动网络${index + 1}] 唤醒失败，继续测试下一个...")
                }
            }
            
            Logger.w(TAG, "  ❌ 所有休眠移动网络唤醒失败")
        } else {
            Logger.w(TAG, "  ⚠️ 未发现休眠的移动网络")
        }
        
        // ========== 失败：没有可用网络 ==========
        Logger.w(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.w(TAG, "📊 网络查找统计:")
        // The summary reads allNetworks and activeNetwork again, so its totals can differ from
        // what the phases above saw if networks changed in the meantime.
        Logger.w(TAG, "  • 总网络数: ${connectivityManager.allNetworks.size}")
        Logger.w(TAG, "  • 已验证网络: ${validatedNetworks.size}")
        Logger.w(TAG, "  • 休眠移动网络: ${dormantCellularNetworks.size}")
        Logger.w(TAG, "  • activeNetwork: ${connectivityManager.activeNetwork}")
        Logger.w(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.w(TAG, "❌ 未找到任何可用的互联网网络")
        
        // (null, null) means no usable network was found, and callers check both halves.
        return Pair(null, null)
    }
    


    /**
     * 唤醒并测试移动网络
     * 
     * 直接使用移动网络去连百度，如果能连上就说明网络是活的
     * 不创建完整的OkHttpClient，只做简单的连接测试
     * 
     * @return 测试成功返回true，失败返回false
     */
    internal fun wakeUpAndTestCellularNetwork(network: Network): Boolean {
        // openConnection on the Network routes this one connection over that network without
        // binding the process. Success requires reading one body byte from a fixed HTTPS address.
        // read() returns -1 only for an empty body, and for an HTTP error status
        // HttpURLConnection.getInputStream throws IOException, which ends in false.
        return try {
            Logger.d(TAG, "    🔥 强制激活移动网络...")
            
            // 用移动网络去连百度，直接验证网络是否可用
            // 连上百度 = 网络真实可用
            val url = URL("https://www.baidu.com")
            val connection = network.openConnection(url)
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()
            
            // 读一点响应，确认真的连上了
            val inputStream = connection.getInputStream()
            val firstByte = inputStream.use { it.read() }
            
            if (firstByte != -1) {
                Logger.d(TAG, "    ✅ 移动网络已激活并验证可用")
                true
            } else {
                Logger.w(TAG, "    ❌ 移动网络响应异常")
                false
            }
            
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first; the
            // three handlers differ only in their log text.
            Logger.e(TAG, "    ❌ 移动网络连接超时: ${e.message}")
            false
        } catch (e: IOException) {
            Logger.e(TAG, "    ❌ 移动网络IO异常: ${e.message}")
            false
        } catch (e: Exception) {
            Logger.e(TAG, "    ❌ 移动网络唤醒失败: ${e.message}")
            false
        }
    }




    /**
     * 获取网络类型名称（用于日志）
     */
    internal fun getNetworkTypeName(caps: NetworkCapabilities): String {
        // The first matching transport wins, so a network that reports both VPN and Wi‑Fi is
        // labelled Wi‑Fi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动网络"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "蓝牙"
            else -> "其他"
        }
    }

    /**
     * 检查URL是否为局域网设备
     * 
     * 规则：包含【192.168.3】或【10.0.0】
     */
    private fun isLocalDeviceRequest(url: String): Boolean {
        val localPrefixes = listOf("192.168.3.", "10.0.0.")
        return localPrefixes.any { url.contains(it) }
    }

    /**
     * 检查网络是否是E-Paper WiFi热点（IP段匹配或AP模式）
     * 
     * 深度检测：
     * 1. 特征: WiFi transport + INTERNET + NOT VALIDATED (AP模式判断)
     * 2. 兜底: IP地址段 192.168.3.*
     * 
     * @return true if this is E-Paper WiFi
     */
    internal fun isEPaperWiFi(network: Network, cm: ConnectivityManager): Boolean {
        // Two independent rules. First, any Wi‑Fi network with INTERNET but not VALIDATED returns
        // true whatever its address; the address loop in that branch only logs. Second, any other
        // network, of any transport, with an address starting "192.168.3." returns true. A Wi‑Fi
        // still being validated or held behind a captive portal is therefore treated as the
        // hotspot. Missing capabilities and any exception give false.
        return try {
            val capabilities = cm.getNetworkCapabilities(network)
            if (capabilities == null) {
                Logger.w(TAG, "⚠️ 无法获取网络能力")
                return false
            }
            
            // 特征1: WiFi + Internet但NOT VALIDATED = 极大概率是AP模式
            val isWiFi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            
            if (isWiFi && hasInternet && !isValidated) {
                Logger.d(TAG, "🔍 检测到E-Paper WiFi (WiFi+INTERNET但未VALIDATED)")
                
                // 深度验证：检查IP段确认
                val linkProperties = cm.getLinkProperties(network)
                if (linkProperties != null) {
                    linkProperties.linkAddresses.forEach { linkAddress ->
                        val ip = linkAddress.address.hostAddress ?: ""
                        if (ip.startsWith("192.168.3.")) {
                            Logger.d(TAG, "✅ 确认E-Paper WiFi (IP: $ip)")
                        }
                    }
                }
                return true  // 已知特征，直接判定为E-Paper
            }
            
            // 特征2: 兜底检查 - IP段匹配
            val linkProperties = cm.getLinkProperties(network)
            if (linkProperties != null) {
                linkProperties.linkAddresses.forEach { linkAddress ->
                    val ip = linkAddress.address.hostAddress ?: ""
                    if (ip.startsWith("192.168.3.")) {
                        Logger.d(TAG, "🔍 检测到E-Paper WiFi (IP段: $ip)")
                        // Because forEach is inline, this return exits isEPaperWiFi itself, not
                        // just the lambda, so the first matching address ends the check.
                        return true
                    }
                }
            }
            
            false
        } catch (e: Exception) {
            Logger.e(TAG, "检查E-Paper WiFi异常", e)
            false
        }
    }
    
    /**
     * 更新网络缓存（如果新网络更优）- 常驻网络版本
     */
    internal fun updateCacheIfBetter(network: Network, caps: NetworkCapabilities, cm: ConnectivityManager) {
        if (isEPaperWiFi(network, cm)) {
            Logger.w(TAG, "⚠️ [常驻网络] 禁止缓存E-Paper WiFi（AP模式）: $network")
            return
        }
        
        val currentCaps = internetNetwork?.let { cm.getNetworkCapabilities(it) }
        
        // Rules are checked top to bottom. Replace when nothing is cached, when the cached network
        // fails isNetworkValid, when a Wi‑Fi candidate meets a cached cellular network, or when a
        // validated candidate meets an unvalidated cache. Example: cached cellular plus new Wi‑Fi
        // means the third rule fires. Cached Wi‑Fi plus new cellular matches no rule, and the
        // cache stays.
        val shouldUpdate = when {
            // 当前没有常驻网络：插入
            internetNetwork == null -> true
            
            // 缓存本身无效：更新
            !isNetworkValid(internetNetwork!!) -> true
            
            // 当前是移动网络，新网络是WiFi：更新
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            currentCaps != null &&
            currentCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            
            // 当前未VALIDATED，新网络已VALIDATED：更新
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            currentCaps != null &&
            !currentCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> true
            
            else -> false
        }
        
        if (shouldUpdate) {
            val typeName = getNetworkTypeName(caps)
            
            internetNetwork = network
            // The Retrofit caches are not reset here, so an existing cachedRetrofit keeps calling
            // through its earlier client until something else clears it.
            internetOkHttpClient = createOkHttpClientForNetwork(network)
            
            Logger.d(TAG, "✅ [常驻网络] 已更新缓存: $network ($typeName)")
        } else {
            Logger.d(TAG, "⏸️ [常驻网络] 当前缓存更优，保持不变")
        }
    }

    /**
     * 清除缓存（区域切换时调用）
     */
    fun clearCache() {
        Logger.d(TAG, "🧹 清除 NetworkManager 缓存（区域切换）")
        // Runs clearNetworkCache on a new IO-dispatcher scope and returns immediately. A request
        // started right after clearCache may still see the old Retrofit and client.
        CoroutineScope(Dispatchers.IO).launch {
            clearNetworkCache()
        }
    }

    /**
     * 清除网络缓存
     */
    fun clearNetworkCache() {
        Logger.w(TAG, "🧹 强制清除网络缓存")
        
        try {
            // Idle pooled connections are closed before the references are dropped, so sockets
            // tied to a network that has gone away do not linger. A failure here does not stop the
            // fields below from being reset.
            internetOkHttpClient?.connectionPool?.evictAll()
            fallbackOkHttpClient?.connectionPool?.evictAll()
            fallbackAuthOkHttpClient?.connectionPool?.evictAll()
        } catch (e: Exception) {
            Logger.e(TAG, "清理连接池失败", e)
        }
        
        // The Retrofit caches are cleared together with the network because each Retrofit holds
        // the client built for the old network. Registered callbacks and any process binding are
        // not touched here.
        cachedRetrofit = null
        cachedAuthRetrofit = null
        internetNetwork = null
        internetOkHttpClient = null
        
        fallbackOkHttpClient = null
        fallbackAuthOkHttpClient = null
    }

    /**
     * 创建绑定到指定网络的OkHttpClient
     */
    private fun createOkHttpClientForNetwork(network: Network): OkHttpClient {
        // Throws IllegalStateException for any network isEPaperWiFi flags and for any network
        // owning a 192.168.3. address. It then decides whether to pin sockets to the network: an
        // active validated network keeps the default factory; cellular is pinned outright when the
        // hotspot is active, or after a HEAD probe and a bind test otherwise; other transports
        // need the bind test. Doubt falls back to the default factory, and the interceptors are
        // added either way.
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        
        // 检查1：禁止绑定到E-Paper WiFi
        if (cm != null) {
            if (isEPaperWiFi(network, cm)) {
                val ip = cm.getLinkProperties(network)?.linkAddresses?.firstOrNull()?.address?.hostAddress ?: "unknown"
                Logger.e(TAG, "❌ 禁止绑定到E-Paper WiFi（AP模式）: $network (IP: $ip)")
                Logger.e(TAG, "💡 云端请求不能使用192.168.3.x网段的网络，请使用移动网络或其他WiFi")
                throw IllegalStateException("禁止绑定到E-Paper WiFi（AP模式，IP: $ip）。云端请求必须使用有互联网的网络。")
            }
        }
        
        // 检查2：禁止绑定到192.168.3.x网段
        if (cm != null) {
            val linkProperties = cm.getLinkProperties(network)
            if (linkProperties != null) {
                linkProperties.linkAddresses.forEach { linkAddress ->
                    val ip = linkAddress.address.hostAddress ?: ""
                    if (ip.startsWith("192.168.3.")) {
                        Logger.e(TAG, "❌ 禁止绑定到192.168.3.x网段: $network (IP: $ip)")
                        Logger.e(TAG, "💡 云端请求不能使用E-Paper设备网段，请使用移动网络或其他WiFi")
                        throw IllegalStateException("禁止绑定到E-Paper设备网段（IP: $ip）。云端请求必须使用有互联网的网络。")
                    }
                }
            }
        }
        
        // 30-second connect and write timeouts with a 120-second read timeout, so slow responses
        // have time to finish. The pool keeps up to 5 idle connections for 5 minutes each.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        
        
        if (cm != null) {
            try {
                val allNetworks = cm.getAllNetworks()
                if (allNetworks.contains(network)) {
                    val capabilities = cm.getNetworkCapabilities(network)
                    if (capabilities?.hasCapability(
                            android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
                        ) == true) {
                        
                        val isCellular = capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                        val isValidated = capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        val activeNetwork = cm.activeNetwork
                        
                        // When this network is already the validated system default, unpinned
                        // sockets go to it anyway, so no socket factory is set.
                        if (activeNetwork == network && isValidated) {
                            Logger.d(TAG, "✅ 当前网络已是activeNetwork且已验证，无需强制绑定，让系统自动选择")
                        } else if (isCellular) {
                            // AP模式检测：检查是否是E-Paper WiFi
                            val isEPaper = if (activeNetwork != null) {
                                // 使用统一的方法检测E-Paper WiFi
                                isEPaperWiFi(activeNetwork, cm)
                            } else {
                                false
                            }
                            
                            // Here the active network is the hotspot, so the default factory would
                            // reach it. The cellular factory is pinned without a probe, and a
                            // failure throws instead of falling back.
                            if (isEPaper) {
                                // AP模式下：即使移动网络ping失败，也强制绑定
                                Logger.d(TAG, "🔥 AP模式下，强制绑定到移动网络（即使ping失败）")
                                try {
                                    val socketFactory = network.socketFactory
                                    clientBuilder.socketFactory(socketFactory)
                                    Logger.d(TAG, "✅ 成功绑定到移动网络: $network（AP模式强制绑定）")
                                } catch (e: Exception) {
                                    Logger.e(TAG, "❌ 绑定移动网络失败 (${e.javaClass.simpleName}: ${e.message})，但AP模式下必须绑定，重试...", e)
                                    // AP模式下绑定失败则抛出异常
                                    throw IllegalStateException("AP模式下无法绑定到移动网络，请检查移动数据是否开启")
                                }
                            } else {
                                // 非AP模式：先测试网络连通性（ping baidu）
                                Logger.d(TAG, "📱 检测到移动网络，先ping baidu验证可用性...")
                                // The probe comes first. If it fails, the client is still built,
                                // but with the default factory, so its requests follow the system
                                // default network.
                                val isReachable = testNetworkConnectivityWithPing(network)
                                
                                if (!isReachable) {
                                    Logger.w(TAG, "⚠️ 移动网络ping baidu失败，使用默认SocketFactory")
                                } else {
                                    Logger.d(TAG, "✅ 移动网络ping baidu成功，尝试绑定...")
                                    // 先测试socket绑定是否可用
                                    val socketWorking = tryBindNetworkSocket(network)
                                    
                                    if (socketWorking) {
                                        try {
                                            val socketFactory = network.socketFactory
                                            clientBuilder.socketFactory(socketFactory)
                                            Logger.d(TAG, "✅ 成功绑定到移动网络: $network")
                                        } catch (e: SocketException) {
                                            // EPERM错误：socket绑定权限不足或网络已失效
                                            if (e.message?.contains("EPERM") == true || e.message?.contains("Operation not permitted") == true) {
                                                Logger.e(TAG, "❌ 移动网络绑定失败 (EPERM): $network，网络可能已失效，清除缓存")
                                                // 如果绑定失败，且当前network是internetNetwork，清除缓存
                                                if (internetNetwork == network) {
                                                    clearNetworkCache()
                                                }
                                                throw IllegalStateException("移动网络已失效，请重新获取网络: ${e.message}", e)
                                            } else {
                                                Logger.w(TAG, "⚠️ 绑定移动网络失败 (${e.javaClass.simpleName}: ${e.message})，使用默认SocketFactory")
                                            }
                                        } catch (e: Exception) {
                                            Logger.w(TAG, "⚠️ 绑定移动网络失败 (${e.javaClass.simpleName}: ${e.message})，使用默认SocketFactory")
                                        }
                                    } else {
                                        Logger.w(TAG, "⚠️ 移动网络socket绑定测试失败，使用默认SocketFactory")
                                    }
                                }
                            }
                        } else {
                            // 非移动网络：直接测试socket绑定
                            val socketWorking = tryBindNetworkSocket(network)
                            if (socketWorking) {
                                try {
                                    val socketFactory = network.socketFactory
                                    clientBuilder.socketFactory(socketFactory)
                                    Logger.d(TAG, "✅ 成功绑定到网络: $network")
                                } catch (e: SocketException) {
                                    if (e.message?.contains("EPERM") == true || e.message?.contains("Operation not permitted") == true) {
                                        Logger.e(TAG, "❌ 网络绑定失败 (EPERM): $network，网络可能已失效，清除缓存")
                                        if (internetNetwork == network) {
                                            clearNetworkCache()
                                        }
                                        throw IllegalStateException("网络已失效，请重新获取网络: ${e.message}", e)
                                    } else {
                                        Logger.w(TAG, "⚠️ 绑定网络失败 (${e.javaClass.simpleName}: ${e.message})，使用默认SocketFactory")
                                    }
                                } catch (e: Exception) {
                                    Logger.w(TAG, "⚠️ 绑定网络失败 (${e.javaClass.simpleName}: ${e.message})，使用默认SocketFactory")
                                }
                            } else {
                                Logger.w(TAG, "⚠️ WiFi网络socket绑定测试失败，使用默认SocketFactory")
                            }
                        }
                    } else {
                        Logger.w(TAG, "⚠️ 网络无INTERNET能力，使用默认SocketFactory: $network")
                    }
                } else {
                    Logger.w(TAG, "⚠️ 网络 $network 不在allNetworks列表中，使用默认SocketFactory")
                }
            } catch (e: Exception) {
                Logger.w(TAG, "⚠️ 验证网络时发生异常，使用默认SocketFactory: ${e.message}")
            }
        } else if (appContext != null) {
            Logger.w(TAG, "⚠️ ConnectivityManager为空，使用默认SocketFactory")
        } else {
            Logger.w(TAG, "⚠️ Context为空，使用默认SocketFactory")
        }

        // OkHttp runs application interceptors in the order they are added: auth, language, device
        // type, request log, then quota. The auth interceptor and the two context-based ones are
        // skipped when their dependency is null at build time.
        authManager?.let { auth ->
            clientBuilder.addInterceptor(AuthInterceptor(auth))
        }

        // Reads the field once into a local that shadows the property, so both checks below see
        // the same value.
        val appContext = this.appContext
        if (appContext != null) {
            clientBuilder.addInterceptor(LanguageInterceptor(appContext))
        }
        if (appContext != null) {
            clientBuilder.addInterceptor(DeviceTypeInterceptor(appContext))
        }

        clientBuilder.addInterceptor(RequestLogInterceptor())
        clientBuilder.addInterceptor(QuotaInterceptor())

        return clientBuilder.build()
    }

    /**
     * 测试网络连通性（通过ping baidu）
     * @return true 如果可以访问baidu，false 否则
     */
    private fun testNetworkConnectivityWithPing(network: Network): Boolean {
        // Sends HEAD over the given network with 5-second timeouts. Reachable means a status from
        // 200 to 399, so 204 or 302 passes while 404 or 503 fails. HttpURLConnection follows
        // same-protocol redirects by default, so a redirect may report its target's status.
        return try {
            Logger.d(TAG, "🔍 开始ping baidu.com验证网络连通性...")
            val url = URL("https://www.baidu.com")
            val connection = network.openConnection(url) as HttpURLConnection
            val responseCode: Int
            try {
                connection.connectTimeout = 5000 // 5秒超时
                connection.readTimeout = 5000
                connection.requestMethod = "HEAD" // 只请求头部

                connection.connect()
                responseCode = connection.responseCode
            } finally {
                // Runs even when connect or responseCode throws; the exception then reaches the
                // handlers below, which map it to false.
                connection.disconnect()
            }
            
            val reachable = responseCode in 200..399
            Logger.d(TAG, "📊 ping baidu结果: responseCode=$responseCode, reachable=$reachable")
            reachable
        } catch (e: java.net.SocketTimeoutException) {
            Logger.w(TAG, "⏱️ ping baidu超时: ${e.message}")
            false
        } catch (e: java.io.IOException) {
            Logger.w(TAG, "📡 ping baidu IO异常: ${e.message}")
            false
        } catch (e: Exception) {
            Logger.w(TAG, "❌ ping baidu失败: ${e.message}")
            false
        }
    }
    
    /**
     * 尝试测试网络socket绑定权限
     * @return true 如果绑定测试成功，false 如果权限不足或失败
     */
    private fun tryBindNetworkSocket(network: Network): Boolean {
        // Binds a fresh, unconnected socket to the network and closes it through use. Any
        // exception, not only the EPERM SocketException named in the log, gives false. Nothing is
        // sent, so this tests only whether the app may use the network, not whether the network
        // reaches the internet.
        return try {
            Socket().use { testSocket ->
                network.bindSocket(testSocket)
            }
            Logger.d(TAG, "✅ 网络socket绑定测试成功: $network")
            true
        } catch (e: SocketException) {
            // EPERM错误：权限不足或网络已失效
            Logger.w(TAG, "⚠️ 网络socket绑定测试失败 (EPERM): $network, ${e.message}")
            false
        } catch (e: Exception) {
            Logger.w(TAG, "⚠️ 网络socket绑定测试异常: $network, ${e.message}")
            false
        }
    }


    /**
     * Returns a client for API calls or throws IllegalStateException. It uses what
     * getInternetNetworkAndClient found unless that is an unvalidated E-Paper network. Otherwise
     * it undoes a process binding to the hotspot and, if the hotspot is the default network, uses
     * it when validated or requests a held cellular network; anything else throws.
     * getInternetNetworkAndClient can itself throw before any of this runs.
     */
    private fun createOkHttpClient(): OkHttpClient {
        // 获取有互联网的网络
        var (network, client) = getInternetNetworkAndClient()
        
        if (network != null && client != null) {
            // 验证该网络是否是E-Paper WiFi或已验证的WiFi
            val context = appContext
            // Without a context the E-Paper check cannot run, so the client that was found is
            // returned as is.
            if (context == null) {
                Logger.d("NetworkManager", "✅ API使用有互联网的Network: $network")
                return client
            }
            
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 如果不是E-Paper WiFi，直接使用
            if (!isEPaperWiFi(network, connectivityManager)) {
                Logger.d("NetworkManager", "✅ API使用有互联网的Network: $network")
                return client
            }
            
            // 是E-Paper WiFi，检查是否已验证
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Logger.d("NetworkManager", "✅ API使用已验证的WiFi: $network")
                return client
            }
            
            // E-Paper WiFi未验证，清除缓存并重新查找
            Logger.e("NetworkManager", "❌ 缓存的网络是E-Paper WiFi且未验证，清除缓存并重新查找")
            clearNetworkCache()
        }
        
        // 检查当前是否连接到AP模式下的E-Paper WiFi
        val context = appContext
        if (context != null) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 检查进程绑定的网络（可能绑定到AP模式的WiFi）
            val boundNetwork = connectivityManager.boundNetworkForProcess
            // A process still bound to the hotspot would send even unpinned sockets there. The
            // binding manager is asked to unbind, and the caches are cleared before the default
            // network is examined.
            if (boundNetwork != null && isEPaperWiFi(boundNetwork, connectivityManager)) {
                Logger.e("NetworkManager", "❌ 检测到进程绑定到E-Paper WiFi（AP模式），强制解除绑定")
                networkBindingManager?.unbindNetwork()
                clearNetworkCache()
            }
            
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null && isEPaperWiFi(activeNetwork, connectivityManager)) {
                // 检查这个E-Paper WiFi是否已经验证（可以访问互联网）
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    Logger.d("NetworkManager", "✅ 当前 WiFi 已通过互联网验证，允许使用（API）: $activeNetwork")
                    return createOkHttpClientForNetwork(activeNetwork)
                }
                
                // 当前连接的是AP模式的WiFi（未验证），需要使用移动数据常驻请求
                Logger.w("NetworkManager", "⚠️ 当前active network是E-Paper WiFi且未验证（API）")
                Logger.d("NetworkManager", "🔥 检测到AP网络，启动移动网络常驻请求...")
                
                // Blocks for up to 2 seconds off the main thread and returns false on it. On
                // success the fresh cellular client is returned directly, without rerunning the
                // search.
                val cellularRequested = requestAndHoldCellularNetworkForAPMode(context)
                if (cellularRequested && internetNetwork != null && internetOkHttpClient != null) {
                    Logger.d("NetworkManager", "✅ 使用AP模式下的移动网络（API）: $internetNetwork")
                    
                    // 清除Retrofit缓存，确保使用最新的移动网络OkHttpClient
                    cachedRetrofit = null
                    cachedAuthRetrofit = null
                    Logger.d("NetworkManager", "🧹 已清除Retrofit缓存，下次调用将使用新的移动网络OkHttpClient")
                    
                    return internetOkHttpClient!!
                }
                
                Logger.e("NetworkManager", "❌ AP模式移动网络请求失败，无法访问云端API")
                Logger.e("NetworkManager", "💡 请确保已开启移动数据")
                throw IllegalStateException("当前连接到E-Paper WiFi且无法获取移动网络。请开启移动数据。")
            }
        }

        // Reached when nothing usable was found and the default network is not the hotspot, or
        // when there is no context at all.
        Logger.e("NetworkManager", "❌ 未找到可用的互联网连接（API），终止本次请求")
        throw IllegalStateException("当前无可用的互联网连接，请检查移动数据或Wi‑Fi。")
    }

    /**
     * Follows the same steps as createOkHttpClient and differs only in log text and exception
     * messages. A change to the selection rules in one has to be made in the other to keep API and
     * auth traffic on the same network.
     */
    private fun createAuthOkHttpClient(): OkHttpClient {
        // 获取有互联网的网络
        var (network, client) = getInternetNetworkAndClient()
        
        if (network != null && client != null) {
            // 验证该网络是否是E-Paper WiFi或已验证的WiFi
            val context = appContext
            if (context == null) {
                Logger.d("NetworkManager", "✅ Auth使用有互联网的Network: $network")
                return client
            }
            
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 如果不是E-Paper WiFi，直接使用
            if (!isEPaperWiFi(network, connectivityManager)) {
                Logger.d("NetworkManager", "✅ Auth使用有互联网的Network: $network")
                return client
            }
            
            // 是E-Paper WiFi，检查是否已验证
            // 如果已验证，允许使用
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Logger.d("NetworkManager", "✅ Auth使用已验证的WiFi（允许登录）: $network")
                return client
            }
            
            // E-Paper WiFi未验证，清除缓存并重新查找
            Logger.e("NetworkManager", "❌ 缓存的网络是E-Paper WiFi且未验证，清除缓存并重新查找")
            clearNetworkCache()
        }
        
        // 检查当前是否连接到AP模式下的E-Paper WiFi
        val context = appContext
        if (context != null) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 检查进程绑定的网络（可能绑定到AP模式的WiFi）
            val boundNetwork = connectivityManager.boundNetworkForProcess
            if (boundNetwork != null && isEPaperWiFi(boundNetwork, connectivityManager)) {
                Logger.e("NetworkManager", "❌ 检测到进程绑定到E-Paper WiFi（AP模式），强制解除绑定")
                networkBindingManager?.unbindNetwork()
                clearNetworkCache()
            }
            
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null && isEPaperWiFi(activeNetwork, connectivityManager)) {
                // 检查这个E-Paper WiFi是否已经验证（可以访问互联网），已验证则允许使用
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    Logger.d("NetworkManager", "✅ 当前 WiFi 已通过互联网验证，允许登录（Auth）: $activeNetwork")
                    return createOkHttpClientForNetwork(activeNetwork)
                }
                
                // 当前连接的是AP模式的WiFi（未验证），需要使用移动数据常驻请求
                Logger.w("NetworkManager", "⚠️ 当前active network是E-Paper WiFi且未验证（Auth）")
                Logger.d("NetworkManager", "🔥 检测到AP网络，启动移动网络常驻请求...")
                
                // Same blocking behaviour as in createOkHttpClient: on the main thread it returns
                // false, which leads to the exception below.
                val cellularRequested = requestAndHoldCellularNetworkForAPMode(context)
                if (cellularRequested && internetNetwork != null && internetOkHttpClient != null) {
                    Logger.d("NetworkManager", "✅ 使用AP模式下的移动网络（Auth）: $internetNetwork")
                    
                    // 清除Retrofit缓存，确保使用最新的移动网络OkHttpClient
                    cachedRetrofit = null
                    cachedAuthRetrofit = null
                    Logger.d("NetworkManager", "🧹 已清除Retrofit缓存，下次调用将使用新的移动网络OkHttpClient")
                    
                    return internetOkHttpClient!!
                }
                
                Logger.e("NetworkManager", "❌ AP模式移动网络请求失败，无法访问云端API（Auth）")
                Logger.e("NetworkManager", "💡 请开启移动数据或连接到有互联网的WiFi")
                throw IllegalStateException("当前连接到E-Paper WiFi，无法登录。请开启移动数据。")
            }
        }

        Logger.e("NetworkManager", "❌ 未找到可用的互联网连接（Auth），终止本次请求")
        throw IllegalStateException("当前无可用的互联网连接，请检查移动数据或Wi‑Fi。")
    }

    private fun createGson(): Gson {
        return GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(CategoryRes::class.java, CategoryResDeserializer())
            .create()
    }

    /**
     * Inspects the default network before the cache is consulted. A validated E-Paper network only
     * drops the cached auth Retrofit. An unvalidated one clears every cache and, off the main
     * thread, tries SmartNetworkSelector and then the held AP-mode request, throwing
     * IllegalStateException if both fail. On the main thread nothing is requested, and building
     * continues over whatever network remains.
     */
    private fun getAuthRetrofit(): Retrofit {
        // 如果当前是E-Paper WiFi环境，确保使用移动网络连接
        val context = appContext
        if (context != null) {
            // 检查当前WiFi是否已验证（优先使用已验证的WiFi）
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = cm?.activeNetwork
            if (activeNetwork != null && cm != null && isEPaperWiFi(activeNetwork, cm)) {
                // 检查WiFi是否已经验证（可以访问外网）
                val capabilities = cm.getNetworkCapabilities(activeNetwork)
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    Logger.d("NetworkManager", "✅ 当前WiFi已验证，Auth Retrofit 将使用该网络")
                    // 当前WiFi已验证，不需要使用移动网络，清除Retrofit缓存
                    cachedAuthRetrofit = null
                    // 继续执行后续逻辑，创建新的Retrofit实例
                } else {
                    // 当前WiFi未验证，使用移动网络
                    Logger.d("NetworkManager", "🔥 检测到AP网络且未验证，强制清除所有缓存（包括OkHttpClient和Retrofit）")
                    clearNetworkCache()
                    cachedAuthRetrofit = null
                    
                    // 如果不在主线程，尝试请求移动网络；在主线程则跳过请求
                    if (!Looper.getMainLooper().isCurrentThread) {
                        // 不在主线程，可以安全地请求移动网络
                        Logger.d("NetworkManager", "🔥 先尝试通过SmartNetworkSelector快速获取移动网络（Auth）...")
                        val cellularNetwork = SmartNetworkSelector.requestCellularNetwork(context)
                        
                        // A network from SmartNetworkSelector is bound process-wide and then
                        // cached with its own client. If building that client throws, the cache
                        // stays empty and the held request below is tried instead.
                        if (cellularNetwork != null) {
                            Logger.d("NetworkManager", "✅ SmartNetworkSelector已获取移动网络（Auth）: $cellularNetwork")
                            
                            // 绑定进程上的默认网络到移动网络（确保所有OkHttpClient请求都使用移动网络）
                            try {
                                cm.bindProcessToNetwork(cellularNetwork)
                                Logger.d("NetworkManager", "✅ 已绑定进程到移动网络（Auth）: $cellularNetwork")
                            } catch (e: Exception) {
                                Logger.w("NetworkManager", "⚠️ 绑定进程到移动网络失败（Auth）: ${e.message}")
                            }
                            
                            // 尝试创建OkHttpClient并缓存
                            try {
                                val newOkHttpClient = createOkHttpClientForNetwork(cellularNetwork)
                                internetNetwork = cellularNetwork
                                internetOkHttpClient = newOkHttpClient
                                Logger.d("NetworkManager", "✅ 已缓存移动网络和OkHttpClient（Auth）")
                            } catch (e: Exception) {
                                Logger.e("NetworkManager", "❌ 创建移动网络OkHttpClient失败（Auth）: ${e.message}", e)
                            }
                        }
                        
                        // 如果OkHttpClient没有立即创建成功，使用requestAndHoldCellularNetworkForAPMode
                        if (internetNetwork == null || internetOkHttpClient == null) {
                            Logger.d("NetworkManager", "🔥 使用requestAndHoldCellularNetworkForAPMode请求移动网络（Auth）...")
                            try {
                                val cellularRequested = requestAndHoldCellularNetworkForAPMode(context)
                                if (!cellularRequested || internetNetwork == null || internetOkHttpClient == null) {
                                    Logger.e("NetworkManager", "❌ 无法获取移动网络，无法创建Auth Retrofit实例")
                                    throw IllegalStateException("AP模式下无法获取移动网络。请开启移动数据。")
                                }
                                Logger.d("NetworkManager", "✅ 已获取移动网络，创建新的Auth Retrofit实例")
                                // 继续执行后续逻辑，创建新的Retrofit实例
                            } catch (e: Exception) {
                                Logger.e("NetworkManager", "❌ 请求移动网络失败（Auth）: ${e.message}", e)
                                throw IllegalStateException("AP模式下无法获取移动网络。请开启移动数据。", e)
                            }
                        } else {
                            Logger.d("NetworkManager", "✅ 使用SmartNetworkSelector获取的移动网络，创建新的Auth Retrofit实例")
                        }
                    } else {
                        // 在主线程，跳过请求移动网络（避免ANR）
                        Logger.w("NetworkManager", "⚠️ getAuthRetrofit 在主线程调用，跳过请求移动网络以避免 ANR，使用当前网络")
                    }
                }
            }
        }
        
        // 有缓存的Retrofit实例则直接使用
        var retrofit = cachedAuthRetrofit
        // Also reached on the main thread after clearNetworkCache has emptied the cache;
        // createAuthOkHttpClient then runs its own search and may throw.
        if (retrofit != null) {
            return retrofit
        }
        
        // 创建新的Retrofit实例，使用当前的OkHttpClient（可能是移动网络）
        val baseUrl = getBaseUrl()
        Logger.d("NetworkManager", "创建 Auth Retrofit，BaseUrl: $baseUrl")
        // The result is cached only after a successful build. If createAuthOkHttpClient throws,
        // the exception propagates and the next call tries again.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createAuthOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()
        cachedAuthRetrofit = retrofit
        return retrofit!!
    }


    /**
     * 获取 Retrofit 实例（延迟初始化）
     * 
     * 当前网络为未验证的电纸热点时：在子线程中先获取移动网络，获取失败会抛出IllegalStateException；
     * 在主线程中调用则跳过请求移动网络，直接使用当前网络
     */
    private fun getRetrofit(): Retrofit {
        // 动态检测当前网络状态
        appContext?.let { context ->
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Same default-network check as getAuthRetrofit, but it resets cachedRetrofit instead
            // of cachedAuthRetrofit. The check runs on every call, before the cache is consulted.
            val activeNetwork = connectivityManager?.activeNetwork
            
            if (activeNetwork != null && connectivityManager != null) {
                val isEPaperWiFiActive = isEPaperWiFi(activeNetwork, connectivityManager)
                
                if (isEPaperWiFiActive) {
                    // 检测当前活动网络是否已通过验证
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    val isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                    
                    // A validated hotspot only drops the cache, so every call in that state builds
                    // a new Retrofit through createOkHttpClient.
                    if (isValidated) {
                        // 当前Wi-Fi已验证，直接使用，无需强制切Cellular
                        Logger.d("NetworkManager", "✅ 当前WiFi已验证，Retrofit 将使用该网络")
                        // 清除Retrofit缓存以确保使用正确的OkHttpClient
                        cachedRetrofit = null
                        // 不创建绑定到Cellular的客户端，使用默认客户端（绑定到活动网络）
                    } else {
                        Logger.d("NetworkManager", "🔥 检测到AP网络且未验证，强制清除所有缓存（包括OkHttpClient和Retrofit）")
                    
                        // 1. 清除网络缓存
                        clearNetworkCache()

                        // 2. 清除Retrofit缓存
                        cachedRetrofit = null

                        // 3. 在非主线程中获取新的移动网络
                        if (!Looper.getMainLooper().isCurrentThread) {
                            Logger.d("NetworkManager", "🔥 先尝试通过SmartNetworkSelector快速获取移动网络...")

                            // 优先使用SmartNetworkSelector
                            val cellularNetwork = SmartNetworkSelector.requestCellularNetwork(context)

                            if (cellularNetwork != null) {
                                Logger.d("NetworkManager", "✅ SmartNetworkSelector已获取移动网络: $cellularNetwork")

                                // 立即绑定进程到移动网络
                                try {
                                    connectivityManager.bindProcessToNetwork(cellularNetwork)
                                    Logger.d("NetworkManager", "✅ 已绑定进程到移动网络: $cellularNetwork")
                                } catch (e: Exception) {
                                    Logger.w("NetworkManager", "⚠️ 绑定进程到移动网络失败: ${e.message}")
                                }

                                // 立即创建绑定到Cellular的OkHttpClient，成功后再缓存网络和客户端
                                try {
                                    val client = createOkHttpClientForNetwork(cellularNetwork)
                                    internetNetwork = cellularNetwork
                                    internetOkHttpClient = client
                                    Logger.d("NetworkManager", "✅ 已缓存移动网络和OkHttpClient")
                                } catch (e: Exception) {
                                    Logger.e("NetworkManager", "❌ 创建移动网络OkHttpClient失败: ${e.message}", e)
                                }
                            }

                            // The SmartNetworkSelector result is accepted only if both halves of
                            // the pair are now set. When the client could not be built, control
                            // falls through to the blocking held request.
                            if (internetNetwork != null && internetOkHttpClient != null) {
                                Logger.d("NetworkManager", "✅ 使用SmartNetworkSelector获取的移动网络，创建新的Retrofit实例")
                            } else {
                                // SmartNetworkSelector未能提供网络，改用持久化请求
                                Logger.d("NetworkManager", "🔥 使用requestAndHoldCellularNetworkForAPMode请求移动网络...")
                                try {
                                    val requested = requestAndHoldCellularNetworkForAPMode(context)
                                    if (requested && internetNetwork != null && internetOkHttpClient != null) {
                                        Logger.d("NetworkManager", "✅ 已获取移动网络，创建新的Retrofit实例")
                                    } else {
                                        Logger.e("NetworkManager", "❌ 无法获取移动网络，无法创建Retrofit实例")
                                        throw IllegalStateException("AP模式下无法获取移动网络。请开启移动数据。")
                                    }
                                } catch (e: Exception) {
                                    Logger.e("NetworkManager", "❌ 请求移动网络失败: ${e.message}", e)
                                    throw IllegalStateException("AP模式下无法获取移动网络。请开启移动数据。", e)
                                }
                            }
                        } else {
                            // 主线程：跳过请求移动网络，使用当前网络
                            Logger.w("NetworkManager", "⚠️ getRetrofit 在主线程调用，跳过请求移动网络以避免 ANR，使用当前网络")
                        }
                    }
                }
            }
        }
        
        // 如果缓存存在，直接返回
        cachedRetrofit?.let { return it }
        
        val baseUrl = getBaseUrl()
        Logger.d("NetworkManager", "创建 Retrofit，BaseUrl: $baseUrl")
        
        // Built with createOkHttpClient, which throws IllegalStateException when no network
        // qualifies; nothing is cached in that case.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()
            .also { cachedRetrofit = it }
    }
    
    /**
     * 获取 AuthApiService 实例
     */
    fun getAuthApiService(): AuthApiService {
        return getAuthRetrofit().create(AuthApiService::class.java)
    }
    
    /**
     * 获取 ApiService 实例
     */
    fun getApiService(): ApiService {
        return getRetrofit().create(ApiService::class.java)
    }
    
    /**
     * 获取 Retrofit 所用的 OkHttpClient 实例
     */
    fun getOkHttpClient(): OkHttpClient {
        // 确保Retrofit实例已创建，它会根据当前网络选择正确的OkHttpClient
        // getRetrofit 内部已处理网络切换逻辑
        val retrofit = getRetrofit()
        // callFactory() returns the client passed to Retrofit.Builder.client. In both builders
        // that is an OkHttpClient, so the cast holds.
        return retrofit.callFactory() as OkHttpClient
    }
    
    /**
     * 准备网络用于API请求
     * 在发送API请求前调用此方法，确保网络优先级正确
     */
    suspend fun prepareNetworkForApiRequest(): Boolean {
        // Delegates to the binding manager and returns false without doing anything before
        // initialize.
        return networkBindingManager?.prepareNetworkForApiRequest() ?: false
    }
    
    /**
     * 准备网络用于文件推送
     * 在推送文件前调用此方法，确保网络优先级正确
     */
    suspend fun prepareNetworkForFilePush(): Boolean {
        return networkBindingManager?.prepareNetworkForFilePush() ?: false
    }
    
    /**
     * 智能网络准备：根据设备IP决策
     * 设备IP属于E-paper热点网段时准备文件推送网络；否则解除网络绑定，使用当前网络
     */
    suspend fun prepareNetworkForSmartPush(deviceIP: String): Boolean {
        Logger.d("NetworkManager", "智能推送网络准备 - 设备IP: $deviceIP")
        
        return if (deviceIP.startsWith("192.168.3.")) {
            // E-paper直连模式：执行热点重连
            Logger.d("NetworkManager", "检测到E-paper直连模式，检查热点连接")
            prepareNetworkForFilePush()
        } else {
            // 网络扫描模式：断开绑定，使用当前网络
            Logger.d("NetworkManager", "检测到网络扫描模式，使用当前网络")
            networkBindingManager?.unbindNetwork()
            true // 网络扫描模式无需特殊准备
        }
    }
    
    /**
     * 获取当前网络状态信息
     */
    fun getCurrentNetworkStatus(): String {
        return networkBindingManager?.getCurrentNetworkStatus() ?: "网络管理器未初始化"
    }
    
    /**
     * 清理网络绑定资源
     */
    fun cleanupNetworkBinding() {
        networkBindingManager?.unbindNetwork()
    }
    
    /**
     * 通知热点断开连接，重置网络状态
     * 当E-Paper热点断开时调用
     */
    fun notifyHotspotDisconnected() {
        // Order: unbind, clear the caches, then unregister the held AP-mode cellular callback, so
        // the next request searches from scratch instead of reusing the cellular network chosen
        // for the hotspot. apModeCellularCallback keeps its reference; only the active flag is
        // reset.
        Logger.d("NetworkManager", "📴 检测到E-Paper热点断开，开始重置网络状态")
        
        // 清理网络绑定
        cleanupNetworkBinding()
        
        // 清理网络缓存，强制重新获取网络连接
        clearNetworkCache()
        
        // 安全检查：如果AP模式持久化请求还在活跃状态，确保清理
        if (isAPModeCellularRequestActive && apModeCellularCallback != null) {
            try {
                val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(apModeCellularCallback!!)
                Logger.d("NetworkManager", "✅ 已注销AP模式移动网络回调")
            } catch (e: Exception) {
                Logger.w("NetworkManager", "注销AP模式移动网络回调失败: ${e.message}")
            }
            isAPModeCellularRequestActive = false
        }
    }
    
    /**
     * 获取错误消息字符串
     * 如果提供了Context，会尝试使用资源字符串；否则使用默认字符串
     */
    fun getErrorMessage(exception: Throwable): String {
        // HTTP errors carry their status code and, when present, the error body. Connect, timeout
        // and DNS failures are matched by type before any message is read. Everything else falls
        // to substring heuristics on the exception message. Resource strings are used when a
        // context exists, and the literal defaults otherwise.
        return when (exception) {
            is HttpException -> {
                // 获取错误响应体，这通常包含具体的错误信息
                val code = exception.code()
                val response = exception.response()
                val errorBody = response?.errorBody()
                // string() reads the whole error body and closes it, so this exception's body
                // cannot be read again afterwards.
                val errorBodyString = errorBody?.string() ?: ""
                
                // 只在 debug 构建中记录原始错误信息
                val isDebugBuild = try {
                    // With no context this counts as debuggable, so the raw body is kept. An
                    // exception while reading the flags counts as a release build, so the body is
                    // filtered.
                    appContext?.applicationInfo?.let { (it.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 } ?: true
                } catch (e: Exception) {
                    false
                }
                
                // 如果错误体存在，使用过滤后的版本（保护用户隐私）
                val filteredErrorBody = if (!isDebugBuild && errorBodyString.isNotBlank()) {
                    // 过滤掉可能包含的敏感信息
                    SensitiveInfoFilter.filterSensitiveInfo(errorBodyString)
                } else {
                    errorBodyString
                }
                
                // 返回更详细的错误消息
                val message = if (filteredErrorBody.isNotBlank()) {
                    // 如果有错误响应体，提取它
                    appContext?.getString(R.string.common_http_error_with_body, code, filteredErrorBody)
                        ?: "请求失败 ($code): $filteredErrorBody"
                } else {
                    // 使用资源字符串（格式化）
                    appContext?.getString(R.string.common_http_error, code)
                        ?: "请求失败 ($code)"
                }
                
                // 记录错误响应体（包含code和body），供Logcat查看
                // 格式: "code=500, body={...}" 或 "code=401, body=..."
                Logger.e("NetworkManager", "HTTP错误: code=$code, body=$filteredErrorBody")
                message
            }
            is ConnectException -> {
                Logger.e("NetworkManager", "连接失败: ${exception.message}")
                "无法连接到服务器，请检查网络连接或稍后重试"
            }
            is SocketTimeoutException -> {
                Logger.e("NetworkManager", "连接超时: ${exception.message}")
                "连接超时，请检查网络状况后重试"
            }
            is UnknownHostException -> {
                Logger.e("NetworkManager", "域名解析失败: ${exception.message}")
                "网络连接异常，请检查网络设置"
            }
            else -> {
                Logger.e("NetworkManager", "网络异常: ${exception.message}")
                
                // 检查是否是网络连接错误（包含IP地址，或包含"Failed to connect"）
                val msg = (exception.message ?: "")
                if (msg.matches(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*".toRegex()) || 
                    msg.contains("Failed to connect", ignoreCase = true) || 
                    msg.contains("failed to connect", ignoreCase = true)) {
                    appContext?.getString(R.string.network_error_server_failed) 
                        ?: "连接服务器失败，请检查网络连接或稍后重试"
                } else if (msg.contains("timeout", ignoreCase = true)) {
                    appContext?.getString(R.string.network_error_timeout_retry)
                        ?: "连接超时，请检查网络状况后重试"
                } else if (msg.contains("network", ignoreCase = true)) {
                    // 其他网络相关错误
                    appContext?.getString(R.string.network_error_abnormal)
                        ?: "网络连接异常，请检查网络设置"
                } else {
                    // 其他异常，返回通用错误信息
                    appContext?.getString(R.string.network_error_request_failed)
                        ?: "网络请求失败，请稍后重试"
                }
            }
        }
    }

    /**
     * 检查服务器是否可达
     */
    fun isServerReachable(): Boolean {
        // A blocking HEAD request to the base URL through createOkHttpClient. Any exception,
        // including that builder's IllegalStateException when no network qualifies, gives false.
        // Only 2xx statuses count, so a server answering 404 or 405 to HEAD on the base path is
        // reported unreachable.
        return try {
            val request = Request.Builder()
                .url(getBaseUrl())
                .head()  // 使用HEAD请求快速测试
                .build()
            val response = createOkHttpClient().newCall(request).execute()
            val success = response.isSuccessful
            response.close()
            success
        } catch (e: Exception) {
            Logger.w(TAG, "服务器不可达: ${e.message}")
            false
        }
    }
    
    // ========== 文件下载 ==========
    
    /**
     * 下载文件
     * 支持本地和云端URL的自动网络切换
     * 
     * ⚠️ 警告：此方法会将整个文件加载到内存，仅适用于小文件（<50MB）
     * 对于大文件，请使用 downloadFileToFile() 方法
     * 
     * @param fileUrl 文件的完整URL
     * @param onProgress 可选的进度回调 (downloadedBytes, totalBytes, speedBytesPerSec)
     * @return 文件的字节数组，失败（包括内存不足）返回null
     * 
     * @see downloadFileToFile
     */
    suspend fun downloadFile(fileUrl: String, onProgress: ((Long, Long, Long) -> Unit)? = null): ByteArray? {
        return try {
            Logger.d(TAG, "开始下载文件: $fileUrl")
            
            // Local URLs skip network preparation and rely on whatever binding is already in
            // place.
            val isLocalRequest = isLocalDeviceRequest(fileUrl)
            
            if (isLocalRequest) {
                Logger.d(TAG, "本地设备文件下载，准备本地网络")
            } else {
                Logger.d(TAG, "云端文件下载，准备云端网络")
                prepareNetworkForApiRequest()
            }
            
            // Only an EPERM SocketException triggers a retry: caches are cleared, the network is
            // prepared again, and downloadFileResponse2 is called once. Any other exception, or a
            // failure during the retry, reaches the outer catch and returns null.
            val response = try {
                withContext(Dispatchers.IO) {
                    downloadFileResponse(fileUrl)
                }
            } catch (e: SocketException) {
                if (e.message?.contains("EPERM") == true || e.message?.contains("Operation not permitted") == true) {
                    Logger.e(TAG, "❌ 下载文件时网络绑定失败 (EPERM)，清除缓存并重新获取网络")
                    clearNetworkCache()
                    prepareNetworkForApiRequest()
                    withContext(Dispatchers.IO) {
                        downloadFileResponse2(fileUrl)
                    }
                } else {
                    throw e
                }
            }
            
            if (!response.isSuccessful) {
                Logger.e(TAG, "下载失败: ${response.code()} - ${response.message()}")
                return null
            }
            
            val body = response.body()
            if (body == null) {
                Logger.e(TAG, "响应体为空")
                return null
            }
            
            // contentLength() is -1 when the server sends no length. That value passes both size
            // checks, is passed to onProgress as the total, and never equals downloadedBytes, so
            // no completion-triggered report fires.
            val contentLength = body.contentLength()
            Logger.d(TAG, "文件总大小: $contentLength 字节")
            
            // ✅ OOM防护：检查文件大小
            val maxSafeSize = 52428800L  // 50MB安全限制
            // 52,428,800 is 50 × 1024 × 1024. Example: a body announcing 60 MiB is closed and null
            // is returned before anything is read.
            if (contentLength > maxSafeSize) {
                Logger.e(TAG, "❌ 文件过大 (${contentLength / 1024 / 1024}MB)，超过限制 (${maxSafeSize / 1024 / 1024}MB)，请使用 downloadFileToFile()")
                body.close()
                return null
            }
            
            // 警告大文件
            if (contentLength > 10 * 1024 * 1024) {  // >10MB
                Logger.w(TAG, "⚠️ 文件较大 (${contentLength / 1024 / 1024}MB)，建议使用 downloadFileToFile() 避免OOM")
            }
            
            // 分块读取到内存缓冲区
            val inputStream = body.byteStream()
            val buffer = ByteArray(8192)  // 8KB缓冲区
            var downloadedBytes = 0L
            
            val outputStream = ByteArrayOutputStream()
            var bytesRead: Int
            var lastProgressTime = SystemClock.elapsedRealtime()
            var lastProgressBytes = 0L
            val progressInterval = 1024 * 1024L  // 1MB报告一次进度
            
            try {
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead
                
                // 进度回调
                if (onProgress != null && (downloadedBytes - lastProgressBytes >= progressInterval || downloadedBytes == contentLength)) {
                    val currentTime = SystemClock.elapsedRealtime()
                    val timeDiff = currentTime - lastProgressTime
                    val speed = if (timeDiff > 0) {
                        ((downloadedBytes - lastProgressBytes) * 1000) / timeDiff
                    } else 0L
                    
                    if (timeDiff >= 200 || downloadedBytes == contentLength) {  // 每200ms或完成时更新
                        onProgress(downloadedBytes, contentLength, speed)
                        lastProgressTime = currentTime
                        lastProgressBytes = downloadedBytes
                    }
                }
            }
            
            } finally {
                // Only the network stream needs closing; ByteArrayOutputStream holds no external
                // resource.
                inputStream.close()
            }
            val result = outputStream.toByteArray()
            
            Logger.d(TAG, "文件下载完成，共 ${result.size} 字节")
            result
            
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to turn
            // into null.
            Logger.e(TAG, "❌ 下载文件OOM异常（内存不足），建议使用 downloadFileToFile()", e)
            System.gc()
            null
        } catch (e: Exception) {
            Logger.e(TAG, "下载文件异常: ${e.message}", e)
            null
        }
    }

    // 文件下载最大限制：500MB
    private const val MAX_DOWNLOAD_FILE_SIZE = 500L * 1024 * 1024

    /**
     * 文件流式下载方法（用于大文件）
     *
     * @param fileUrl 文件URL
     * @param outputFile 输出文件
     * @param onProgress 进度回调 (当前已下载字节, 总字节数, 下载速度(字节/秒))
     * @return 下载是否成功
     */
    suspend fun downloadFileToFile(
        fileUrl: String,
        outputFile: File,
        onProgress: ((Long, Long, Long) -> Unit)? = null
    ): Boolean {
        // Declared outside the try so that the OOM handler and the finally block can close
        // whatever was opened before a failure.
        var response: Response<ResponseBody>? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        
        try {
            Logger.d(TAG, "开始流式下载文件: $fileUrl -> ${outputFile.absolutePath}")
            
            // 判断使用本地网络还是云端网络
            if (isLocalDeviceRequest(fileUrl)) {
                Logger.d(TAG, "本地设备文件下载，准备本地网络")
            } else {
                Logger.d(TAG, "云端文件下载，准备云端网络")
            
                prepareNetworkForApiRequest()
            }

            // 发送请求
            try {
                // apiService runs getRetrofit on every read, so the retry after clearNetworkCache
                // goes through a freshly built Retrofit and client.
                response = withContext(Dispatchers.IO) {
                    apiService.downloadFile(fileUrl)
                }
            } catch (e: SocketException) {
                if (e.message?.contains("EPERM") == true || e.message?.contains("Operation not permitted") == true) {
                    Logger.e(TAG, "❌ 下载文件时网络绑定失败 (EPERM)，清除缓存并重新获取网络")
                    clearNetworkCache()
                    // 重新准备网络连接
                    prepareNetworkForApiRequest()
                    // 重试请求
                    response = withContext(Dispatchers.IO) {
                        apiService.downloadFile(fileUrl)
                    }
                } else {
                    Logger.e(TAG, "下载文件异常 (SocketException): ${e.message}", e)
                    return false
                }
            } catch (e: Exception) {
                // A non-socket failure of the first request returns false at once; the finally
                // block still runs but has nothing opened to close.
                Logger.e(TAG, "下载文件异常: ${e.message}", e)
                return false
            }
            
            // 检查响应
            if (response == null) {
                Logger.e(TAG, "下载响应为null")
                return false
            }
            
            if (!response.isSuccessful) {
                Logger.e(TAG, "下载失败: ${response.code()} - ${response.message()}")
                response.body()?.close()
                return false
            }
            
            val responseBody = response.body()
            if (responseBody == null) {
                Logger.e(TAG, "响应体为空")
                return false
            }
            
            // 检查文件大小
            val totalBytes = responseBody.contentLength()
            Logger.d(TAG, "文件总大小: $totalBytes 字节")

            // 检查文件是否过大
            if (totalBytes > MAX_DOWNLOAD_FILE_SIZE) {
                Logger.e(
                    TAG,
                    "文件过大 (${totalBytes / (1024 * 1024)}MB)，超过限制 (${MAX_DOWNLOAD_FILE_SIZE / (1024 * 1024)}MB)，拒绝下载"
                )
                responseBody.close()
                return false
            }

            // 确保输出目录存在
            outputFile.parentFile?.mkdirs()
            
            // 开始流式下载
            inputStream = responseBody.byteStream()
            // FileOutputStream truncates an existing file, so an earlier download at this path is
            // overwritten from the start.
            outputStream = FileOutputStream(outputFile)
            
            val buffer = ByteArray(8192)
            var bytesRead: Int
            var totalBytesRead: Long = 0
            var lastProgressTime = SystemClock.elapsedRealtime()
            var lastProgressBytes: Long = 0
            
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead

                // 报告进度
                onProgress?.let {
                    // Checked after every read, reporting once at least 50 ms have passed or when
                    // the byte count equals the total. Example: a check after 24,576 bytes and 60
                    // ms reports 24,576 × 1000 / 60 = 409,600 B/s, then resets both baselines.
                    val currentTime = SystemClock.elapsedRealtime()
                    val timeDiff = currentTime - lastProgressTime
                    val bytesDiff = totalBytesRead - lastProgressBytes
                    
                    // 计算下载速度
                    val bytesPerSecond = if (timeDiff > 0) {
                        (bytesDiff * 1000) / timeDiff
                    } else {
                        0L
                    }
                    
                    // 每50ms报告一次进度，或者下载完成时报告
                    if (timeDiff >= 50 || totalBytesRead == totalBytes) {
                        it.invoke(totalBytesRead, totalBytes, bytesPerSecond)
                        lastProgressTime = currentTime
                        lastProgressBytes = totalBytesRead
                    }
                }
            }
            
            // 确保所有数据都写入文件
            outputStream.flush()
            
            Logger.d(TAG, "文件流式下载完成，共 $totalBytesRead 字节")
            return true
            
        } catch (e: OutOfMemoryError) {
            // Streams and the response are closed and the partial file removed here as well. The
            // finally block closes them again, which has no effect on a stream that is already
            // closed.
            Logger.e(TAG, "❌ 下载文件OOM异常（内存不足）", e)
            
            // 释放资源并清理不完整的文件
            try {
                inputStream?.close()
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时关闭输入流异常: ${cleanupException.message}")
            }
            try {
                outputStream?.close()
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时关闭输出流异常: ${cleanupException.message}")
            }
            try {
                response?.body()?.close()
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时关闭响应异常: ${cleanupException.message}")
            }
            try {
                if (outputFile.exists()) {
                    outputFile.delete()
                }
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时删除不完整文件失败: ${cleanupException.message}")
            }
            
            // 提示垃圾回收
            System.gc()
            return false
        } catch (e: Exception) {
            // outputFile is deleted whenever it exists, including when the failure came before
            // this call opened it, for example when the EPERM retry request throws.
            Logger.e(TAG, "流式下载文件异常: ${e.message}", e)
            
            // 清理不完整的文件
            try {
                if (outputFile.exists()) {
                    outputFile.delete()
                }
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "删除不完整文件失败: ${cleanupException.message}")
            }
            
            return false
        } finally {
            // 确保资源被关闭
            try {
                // Runs on every exit, including the successful return true, so the file stream is
                // closed after the flush above.
                inputStream?.close()
            } catch (e: Exception) {
                Logger.w(TAG, "关闭输入流异常: ${e.message}")
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
                Logger.w(TAG, "关闭输出流异常: ${e.message}")
            }
            try {
                response?.body()?.close()
            } catch (e: Exception) {
                Logger.w(TAG, "关闭响应体异常: ${e.message}")
            }
        }
    }
}
