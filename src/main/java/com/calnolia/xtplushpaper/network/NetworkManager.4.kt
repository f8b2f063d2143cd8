package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calnolia.xtplushpaper.data.CategoryRes
import com.calnolia.xtplushpaper.data.CategoryResDeserializer
import com.calnolia.xtplushpaper.utils.Logger
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkManager {
    /**
     * When this is null, every E-Paper and validation check is skipped.
     */
    private var appContext: Context? = null
    private var networkBindingManager: NetworkBindingManager? = null
    private var internetOkHttpClient: OkHttpClient? = null
    private var internetNetwork: Network? = null
    
    @Volatile
    private var cachedRetrofit: Retrofit? = null
    @Volatile
    private var cachedAuthRetrofit: Retrofit? = null

    /**
     * Picks an OkHttpClient for API calls. The order is: cached internet client, then the process
     * binding, then the active network. It throws IllegalStateException when no route to the
     * internet is found.
     */
    private fun createOkHttpClient(): OkHttpClient {
        // 获取有互联网的网络
        var (network, client) = getInternetNetworkAndClient()
        
        if (network != null && client != null) {
            // 验证该网络是否是E-Paper WiFi或已验证的WiFi
            val context = appContext
            // Without a context the cached client is returned as-is, with no E-Paper check.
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
            // After clearing, this does not return; it falls through to check the live network
            // state.
            clearNetworkCache()
        }
        
        // 检查当前是否连接到AP模式下的E-Paper WiFi
        val context = appContext
        if (context != null) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 检查进程绑定的网络（可能绑定到AP模式的WiFi）
            val boundNetwork = connectivityManager.boundNetworkForProcess
            // Undo a process binding to E-Paper WiFi so later requests are not pinned to the
            // device's AP network.
            if (boundNetwork != null && isEPaperWiFi(boundNetwork, connectivityManager)) {
                Logger.e("NetworkManager", "❌ 检测到进程绑定到E-Paper WiFi（AP模式），强制解除绑定")
                networkBindingManager?.unbindNetwork()
                clearNetworkCache()
            }
            
            val activeNetwork = connectivityManager.activeNetwork
            // A validated E-Paper WiFi gets a fresh client for that network instead of cellular.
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
                
                val cellularRequested = requestAndHoldCellularNetworkForAPMode(context)
                // Cellular is used only if the request succeeded and both cached fields are now
                // set.
                if (cellularRequested && internetNetwork != null && internetOkHttpClient != null) {
                    Logger.d("NetworkManager", "✅ 使用AP模式下的移动网络（API）: $internetNetwork")
                    
                    // 清除Retrofit缓存，确保使用最新的移动网络OkHttpClient
                    cachedRetrofit = null
                    // Both Retrofit caches are dropped so the next build of either one uses this
                    // cellular client.
                    cachedAuthRetrofit = null
                    Logger.d("NetworkManager", "🧹 已清除Retrofit缓存，下次调用将使用新的移动网络OkHttpClient")
                    
                    return internetOkHttpClient!!
                }
                
                Logger.e("NetworkManager", "❌ AP模式移动网络请求失败，无法访问云端API")
                Logger.e("NetworkManager", "💡 请确保已开启移动数据")
                throw IllegalStateException("当前连接到E-Paper WiFi且无法获取移动网络。请开启移动数据。")
            }
        }

        // Reached when nothing was cached and the active network is not E-Paper WiFi, or when
        // there is no context.
        Logger.e("NetworkManager", "❌ 未找到可用的互联网连接（API），终止本次请求")
        throw IllegalStateException("当前无可用的互联网连接，请检查移动数据或Wi‑Fi。")
    }

    /**
     * Same decision flow as createOkHttpClient, differing only in log and error text. A change to
     * one should be mirrored in the other.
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

    /**
     * HTML escaping is off, so characters such as < > & = are written literally in request JSON.
     * CategoryRes is parsed by its own deserializer.
     */
    private fun createGson(): Gson {
        return GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(CategoryRes::class.java, CategoryResDeserializer())
            .create()
    }

    /**
     * Builds or returns the Auth Retrofit. It first checks whether the active network is E-Paper
     * WiFi and, if it is unvalidated, tries to get cellular before building.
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
                        
                        if (cellularNetwork != null) {
                            Logger.d("NetworkManager", "✅ SmartNetworkSelector已获取移动网络（Auth）: $cellularNetwork")
                            
                            // 绑定进程上的默认网络到移动网络（确保所有OkHttpClient请求都使用移动网络）
                            try {
                                // A failed process binding is only logged. A client bound to this
                                // network is still created below.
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
                                    // This throw sits inside the try below, so it is caught there
                                    // and rethrown wrapped. Callers always get an
                                    // IllegalStateException with the same message, whichever step
                                    // failed.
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
        // The cached instance is reused only when no E-Paper branch above has cleared it.
        if (retrofit != null) {
            return retrofit
        }
        
        // 创建新的Retrofit实例，使用当前的OkHttpClient（可能是移动网络）
        val baseUrl = getBaseUrl()
        Logger.d("NetworkManager", "创建 Auth Retrofit，BaseUrl: $baseUrl")
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createAuthOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()
        cachedAuthRetrofit = retrofit
        return retrofit!!
    }

}
