package com.calnolia.xtplushpaper.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.LanReachabilityChecker
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

class WiFiManager {

    companion object {
        /**
         * 获取单例（双重检查锁定，使用ApplicationContext创建）
         */
        fun getInstance(context: Context): WiFiManager {
            // The second null check inside the lock stops two threads that both saw null from
            // building two instances. Storing applicationContext keeps the singleton from holding
            // a short-lived context such as an Activity.
            return instance ?: synchronized(this) {
                instance ?: WiFiManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val tag: String
    private val context: Context
    
    private val connectivityManager: ConnectivityManager
    
    
    @Volatile
    var currentWifiNetwork: Network? = null
    
    @Volatile
    private var deviceOkHttpClient: OkHttpClient? = null
    
    @Volatile
    private var isLanReadyFlag: Boolean = false
    
    
    /**
     * LAN检测禁用状态（为true时，非强制检测将跳过DNS嗅探）
     */
    @Volatile
    private var isLanDetectionDisabled: Boolean = false
    
    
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
            Logger.d(tag, "🛑 LAN检测已禁用（用户点击了连接热点），跳过DNS嗅探（force=false）")
            return false
        }
        
        // 如果已连接到AP WiFi，跳过LAN检测
        if (!force && isConnectedToPushNetwork()) {
            Logger.d(tag, "✅ AP已连接，跳过LAN检测（避免连接冲突，force=false）")
            return false
        }
        
        Logger.d(tag, "🔍 执行LAN检测（实时嗅探）...")
            
            // 执行域名解析检测
            val result = if (customTimeoutMs != null) {
                Logger.d(tag, "⏱️ 使用自定义LAN检测超时: ${customTimeoutMs}ms")
                // The same limit is also passed to detect(). If withTimeout fires first, it throws
                // TimeoutCancellationException instead of producing a Failure, so the caller gets
                // an exception, not false.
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
                    
                    // The ready flag is raised only after the endpoint is switched and the new
                    // client is built.
                    isLanReadyFlag = true
                    UserActionTracker.trackAction("WiFi_LAN_Detect_Success", mapOf("resolvedIp" to result.resolvedIp))
                    return true
                }
                is LanReachabilityChecker.EndpointResult.Failure -> {
                    Logger.w(tag, "LAN检测失败: ${result.reason}")
                    isLanReadyFlag = false
                    UserActionTracker.trackAction("WiFi_LAN_Detect_Failed", mapOf("reason" to result.reason))
                }
            }
            
            // Failure falls through to here. Any earlier client stays in deviceOkHttpClient; only
            // the flag is cleared.
            return false
    }
    
    /**
     * 创建LAN模式专用的OkHttpClient（使用自定义DNS + Network.socketFactory）
     * 
     * 能获取到WiFi Network时绑定到该网络，确保流量走WiFi
     */
    private fun createLanModeOkHttpClient() {
        Logger.d(tag, "🛠️ 创建LAN模式OkHttpClient（使用自定义DNS + Network.socketFactory）...")
        
        // 使用保存的currentWifiNetwork，如果为null则尝试从ConnectivityManager获取
        var wifiNetwork = currentWifiNetwork
        
        // The ConnectivityManager lookup runs only when nothing is cached. A WiFi result is
        // cached, so later rebuilds reuse it without checking it again.
        if (wifiNetwork == null) {
            // 检查活跃网络是否为WiFi网络
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    wifiNetwork = activeNetwork
                    currentWifiNetwork = activeNetwork  // 缓存以便下次使用
                    Logger.d(tag, "✅ 从ConnectivityManager获取到WiFi Network: $wifiNetwork")
                } else {
                    Logger.w(tag, "⚠️ 活跃网络不是WiFi网络")
                }
            } else {
                Logger.w(tag, "⚠️ 无法获取活跃网络")
            }
        }
        
        // Each rebuild creates a fresh pool that keeps up to 5 idle connections for 5 minutes. No
        // connections are shared with the previous client.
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
            // Sockets from this factory are bound to the WiFi network, so requests go over WiFi
            // even when another network is the default.
            builder.socketFactory(wifiNetwork.socketFactory)
            Logger.d(tag, "✅ 已绑定到WiFi Network: $wifiNetwork")
        } else {
            Logger.w(tag, "⚠️ 无法获取WiFi Network，使用默认socketFactory（可能无法访问设备）")
        }
        
        deviceOkHttpClient = builder.build()
        
        Logger.d(tag, "✅ LAN模式OkHttpClient已创建（使用域名 + 自定义DNS + Network.socketFactory）")
    }
    
    /**
     * 检查并更新LAN模式OkHttpClient
     * 
     * 仅当处于LAN模式且已解析到设备IP时重新创建客户端
     */
    fun ensureLanModeOkHttpClient() {
        // The client is rebuilt only in LAN mode with a resolved IP. Otherwise the current client
        // is left unchanged.
        if (DeviceEndpointProvider.getConnectionMode() == DeviceEndpointProvider.ConnectionMode.LAN 
            && DeviceEndpointProvider.getLastResolvedIp() != null) {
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
        // Detection runs on the IO dispatcher so callers on the main thread are not blocked.
        return withContext(Dispatchers.IO) {
            Logger.d(tag, "🔍 尝试通过LAN连接设备...")
            
            // This is a non-forced check: it returns false without sniffing when detection is
            // disabled or the AP is connected.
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
        
        // onLanDetected is never invoked.
        Logger.d(tag, "🛑 后台LAN监控已禁用（不再执行持续检测）")
    }
    
}
