package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.utils.Logger
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Singleton holding the cloud HTTP clients; the checks below keep cloud traffic off the E-Paper
 * device network (192.168.3.x) that the phone may be joined to.
 */
object NetworkManager {
    
    private const val TAG = "NetworkManager"

    private var appContext: Context? = null
    private var authManager: AuthManager? = null
    
    private var internetNetwork: Network? = null
    private var internetOkHttpClient: OkHttpClient? = null
    private var fallbackOkHttpClient: OkHttpClient? = null
    private var fallbackAuthOkHttpClient: OkHttpClient? = null
    
    @Volatile
    private var cachedRetrofit: Retrofit? = null
    @Volatile
    private var cachedAuthRetrofit: Retrofit? = null
    

    /**
     * 清除网络缓存
     */
    fun clearNetworkCache() {
        Logger.w(TAG, "🧹 强制清除网络缓存")
        
        try {
            // Idle pooled sockets may be bound to a network that is gone, so the pools are emptied
            // before the references are dropped.
            internetOkHttpClient?.connectionPool?.evictAll()
            fallbackOkHttpClient?.connectionPool?.evictAll()
            fallbackAuthOkHttpClient?.connectionPool?.evictAll()
        } catch (e: Exception) {
            Logger.e(TAG, "清理连接池失败", e)
        }
        
        // The Retrofit caches are cleared with the clients so the next caller rebuilds on a fresh
        // client rather than reusing one built on the old network.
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
        // This is null when appContext is null or the service has another type; both block checks
        // and all binding below are then skipped.
        val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        
        // 检查1：禁止绑定到E-Paper WiFi
        if (cm != null) {
            if (isEPaperWiFi(network, cm)) {
                // Only the first link address is logged, or "unknown" when the link has none.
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
                // Any address on the link in 192.168.3.x rejects the whole network, even if
                // another address on it is outside that range.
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
        
        // Reads may take up to 120 s, much longer than connect and write. The pool keeps at most 5
        // idle connections for 5 minutes.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        
        
        if (cm != null) {
            try {
                val allNetworks = cm.getAllNetworks()
                // A network missing from getAllNetworks is treated as stale and is not bound; the
                // client uses the default routing instead.
                if (allNetworks.contains(network)) {
                    val capabilities = cm.getNetworkCapabilities(network)
                    if (capabilities?.hasCapability(
                            android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
                        ) == true) {
                        
                        val isCellular = capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                        val isValidated = capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        val activeNetwork = cm.activeNetwork
                        
                        // The system already routes default traffic to an active, validated
                        // network, so no socket factory is set.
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
                            
                            // If the active network is the E-Paper WiFi, default routing would
                            // reach the device instead of the internet, so cellular is bound
                            // without the reachability probe.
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
                                // Blocking network call on the calling thread: up to 5 s to
                                // connect plus 5 s to read.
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

        // OkHttp runs application interceptors in the order added, so the log and quota
        // interceptors see the request after auth, language and device-type handling.
        authManager?.let { auth ->
            clientBuilder.addInterceptor(AuthInterceptor(auth))
        }

        // Copied into a local val so the null checks smart-cast; a mutable property cannot be
        // smart-cast.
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
        return try {
            Logger.d(TAG, "🔍 开始ping baidu.com验证网络连通性...")
            val url = URL("https://www.baidu.com")
            val connection = network.openConnection(url) as HttpURLConnection
            connection.connectTimeout = 5000 // 5秒超时
            connection.readTimeout = 5000
            // HEAD fetches only the headers, so no page body is downloaded.
            connection.requestMethod = "HEAD" // 只请求头部
            
            connection.connect()
            val responseCode = connection.responseCode
            connection.disconnect()
            
            // Any 2xx or 3xx counts as reachable; e.g. 200 or 302 gives true, 404 gives false.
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
        return try {
            val testSocket = Socket()
            // Fails when the network cannot be bound, e.g. when it is no longer connected.
            network.bindSocket(testSocket)
            testSocket.close()
            Logger.d(TAG, "✅ 网络socket绑定测试成功: $network")
            true
        } catch (e: SocketException) {
            // EPERM错误：权限不足或网络已失效
            Logger.w(TAG, "⚠️ 网络socket绑定测试失败 (EPERM): $network, ${e.message}")
            // Every SocketException lands here, not only EPERM, and is counted as a failed bind.
            false
        } catch (e: Exception) {
            Logger.w(TAG, "⚠️ 网络socket绑定测试异常: $network, ${e.message}")
            false
        }
    }

}
