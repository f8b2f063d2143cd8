package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.AuthApiService
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.SensitiveInfoFilter
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkManager {
    
    /**
     * While this is null, getRetrofit skips network detection and getErrorMessage falls back to
     * built-in text.
     */
    private var appContext: Context? = null
    
    // 网络绑定管理器
    private var networkBindingManager: NetworkBindingManager? = null
    
    // 缓存Retrofit实例，避免重复创建
    @Volatile
    private var cachedRetrofit: Retrofit? = null
    
    // 缓存的手机网络及其OkHttpClient
    internal var internetNetwork: Network? = null
    /**
     * This is assigned together with internetNetwork and only after the client was built
     * successfully.
     */
    private var internetOkHttpClient: OkHttpClient? = null
    
    // AP模式下持久化请求移动网络的回调
    private var apModeCellularCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * This is read by notifyHotspotDisconnected to decide whether the AP-mode callback still needs
     * unregistering.
     */
    @Volatile
    private var isAPModeCellularRequestActive = false
    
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
            val activeNetwork = connectivityManager?.activeNetwork
            
            // With no active network or no ConnectivityManager, detection is skipped and the
            // cached Retrofit, if any, is returned.
            if (activeNetwork != null && connectivityManager != null) {
                val isEPaperWiFiActive = isEPaperWiFi(activeNetwork, connectivityManager)
                
                if (isEPaperWiFiActive) {
                    // 检测当前活动网络是否已通过验证
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    // Null capabilities count as not validated.
                    val isValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                    
                    // Both branches clear cachedRetrofit, so while the active network is the
                    // e-paper Wi-Fi a new Retrofit is built on every call.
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
                            // Off the main thread this call may block while a cellular network is
                            // requested, and it throws IllegalStateException if none is obtained.
                            Logger.d("NetworkManager", "🔥 先尝试通过SmartNetworkSelector快速获取移动网络...")

                            // 优先使用SmartNetworkSelector
                            val cellularNetwork = SmartNetworkSelector.requestCellularNetwork(context)

                            if (cellularNetwork != null) {
                                Logger.d("NetworkManager", "✅ SmartNetworkSelector已获取移动网络: $cellularNetwork")

                                // 立即绑定进程到移动网络
                                try {
                                    // A failed bind is only logged, and the client is still built
                                    // for that network.
                                    connectivityManager.bindProcessToNetwork(cellularNetwork)
                                    Logger.d("NetworkManager", "✅ 已绑定进程到移动网络: $cellularNetwork")
                                } catch (e: Exception) {
                                    Logger.w("NetworkManager", "⚠️ 绑定进程到移动网络失败: ${e.message}")
                                }

                                // 立即创建绑定到Cellular的OkHttpClient，成功后再缓存网络和客户端
                                try {
                                    // The network and its client are cached only after the client
                                    // is built, so both fields are set together or neither is set.
                                    val client = createOkHttpClientForNetwork(cellularNetwork)
                                    internetNetwork = cellularNetwork
                                    internetOkHttpClient = client
                                    Logger.d("NetworkManager", "✅ 已缓存移动网络和OkHttpClient")
                                } catch (e: Exception) {
                                    Logger.e("NetworkManager", "❌ 创建移动网络OkHttpClient失败: ${e.message}", e)
                                }
                            }

                            // This checks the cached fields rather than the local result. The
                            // fallback below succeeds only if the call returns true and both
                            // fields are set afterwards.
                            if (internetNetwork != null && internetOkHttpClient != null) {
                                Logger.d("NetworkManager", "✅ 使用SmartNetworkSelector获取的移动网络，创建新的Retrofit实例")
                            } else {
                                // SmartNetworkSelector未能提供网络，改用持久化请求
                                Logger.d("NetworkManager", "🔥 使用requestAndHoldCellularNetworkForAPMode请求移动网络...")
                                // The throw below is caught by this same catch and rethrown
                                // wrapped, so a failed request surfaces as an
                                // IllegalStateException whose cause is another
                                // IllegalStateException, and it is logged twice.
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
        
        // This is reached only on a cache miss, so the result of getBaseUrl is fixed until the
        // cache is cleared.
        val baseUrl = getBaseUrl()
        Logger.d("NetworkManager", "创建 Retrofit，BaseUrl: $baseUrl")
        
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
        // This path does not go through getRetrofit, so it skips the e-paper network check.
        return getAuthRetrofit().create(AuthApiService::class.java)
    }
    
    /**
     * 获取 ApiService 实例
     */
    fun getApiService(): ApiService {
        // Each call builds a new service proxy and runs the network check in getRetrofit.
        return getRetrofit().create(ApiService::class.java)
    }
    
    /**
     * 获取 Retrofit 所用的 OkHttpClient 实例
     */
    fun getOkHttpClient(): OkHttpClient {
        // 确保Retrofit实例已创建，它会根据当前网络选择正确的OkHttpClient
        // getRetrofit 内部已处理网络切换逻辑
        val retrofit = getRetrofit()
        // The cast holds because the Retrofit in use gets its call factory from an OkHttpClient.
        return retrofit.callFactory() as OkHttpClient
    }
    
    /**
     * 准备网络用于API请求
     * 在发送API请求前调用此方法，确保网络优先级正确
     */
    suspend fun prepareNetworkForApiRequest(): Boolean {
        // This returns false when the binding manager is not initialized.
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
            // This returns true even when the binding manager is not initialized.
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
        Logger.d("NetworkManager", "📴 检测到E-Paper热点断开，开始重置网络状态")
        
        // 清理网络绑定
        cleanupNetworkBinding()
        
        // 清理网络缓存，强制重新获取网络连接
        clearNetworkCache()
        
        // 安全检查：如果AP模式持久化请求还在活跃状态，确保清理
        if (isAPModeCellularRequestActive && apModeCellularCallback != null) {
            try {
                val cm = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // Not null here because of the check above.
                cm?.unregisterNetworkCallback(apModeCellularCallback!!)
                Logger.d("NetworkManager", "✅ 已注销AP模式移动网络回调")
            } catch (e: Exception) {
                Logger.w("NetworkManager", "注销AP模式移动网络回调失败: ${e.message}")
            }
            // The flag is cleared even if unregistering threw. The callback reference is kept.
            isAPModeCellularRequestActive = false
        }
    }
    
    /**
     * 获取错误消息字符串
     * 如果提供了Context，会尝试使用资源字符串；否则使用默认字符串
     */
    fun getErrorMessage(exception: Throwable): String {
        return when (exception) {
            is HttpException -> {
                // 获取错误响应体，这通常包含具体的错误信息
                val code = exception.code()
                val response = exception.response()
                val errorBody = response?.errorBody()
                // A response body can be read only once, so reading it here leaves nothing for any
                // later reader of this exception.
                val errorBodyString = errorBody?.string() ?: ""
                
                // 只在 debug 构建中记录原始错误信息
                val isDebugBuild = try {
                    // With no context this counts as debug and logs the raw body. If the flag
                    // lookup throws, the body is filtered.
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
                // These three branches return fixed text whatever appContext is, unlike the
                // fallback branch.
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
}
