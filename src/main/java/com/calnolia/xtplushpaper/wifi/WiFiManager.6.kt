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
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Lint's permission check is turned off for the whole class, so the Wi-Fi and connectivity calls
 * below rely on the app holding the needed runtime permissions before any method here runs.
 */
@SuppressLint("MissingPermission")
class WiFiManager private constructor(private val context: Context) {

    private val tag = "WiFiManager"
    /**
     * The application context is used because this object lives in a process-wide singleton and
     * must not hold on to an Activity.
     */
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    
    // 自动断开定时器
    private var autoDisconnectHandler: Handler? = null
    
    // 当前连接的 E-Paper 网络
    @Volatile
    private var currentWifiNetwork: Network? = null
    
    // 当前的 OkHttpClient（在网络可用时创建，设备请求使用）
    @Volatile
    private var deviceOkHttpClient: OkHttpClient? = null
    
    // 当前的网络请求回调（用于生命周期管理）
    @Volatile
    private var currentNetworkCallback: ConnectivityManager.NetworkCallback? = null
    
    // 标记是否正在请求网络，防止重复请求弹窗
    @Volatile
    private var isRequestingNetwork: Boolean = false
    
    // 记录最后一次requestNetwork的时间，用于控制重试间隔
    @Volatile
    private var lastRequestNetworkTime: Long = 0L

    /**
     * 尝试连接到设备热点（单次尝试，不重试）
     * E-Paper 连接成功后返回 Success。
     */
    private suspend fun connectToWiFiHotspotOnce(): WiFiConnectionResult = suspendCancellableCoroutine { continuation ->
            Logger.d(tag, "========== 单次连接尝试 ==========")
            Logger.d(tag, "⏱️ 超时设置: 10000ms")
            
            // 检查是否已有正在进行的requestNetwork请求
            if (isRequestingNetwork) {
                // Only one requestNetwork may be outstanding. The flag is cleared only on an SSID
                // mismatch, onLost, onUnavailable, confirmed link properties, or cancellation.
                val timeSinceLastRequest = System.currentTimeMillis() - lastRequestNetworkTime
                Logger.w(tag, "⚠️ 已有requestNetwork正在进行中（${timeSinceLastRequest}ms前开始），跳过本次请求")
                Logger.d(tag, "💡 这可以避免系统弹窗频繁出现")
                continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_request_in_progress)))
                return@suspendCancellableCoroutine
            }
            
            // 检查距离上次请求的时间是否小于15秒
            val timeSinceLastRequest = System.currentTimeMillis() - lastRequestNetworkTime
           
            // Calls are throttled to one per 15,000 ms after the last request started. For
            // example, a request 6,000 ms ago gives waitTime 9,000, and the message shows 9
            // because the division is by whole seconds. A stored time of 0 (first call, or reset
            // after loss or unavailability) always passes.
            if (timeSinceLastRequest < 15_000) {
                val waitTime = 15_000 - timeSinceLastRequest
                Logger.w(tag, "⚠️ 距离上次requestNetwork仅${timeSinceLastRequest}ms，需等待${waitTime}ms")
                Logger.d(tag, "💡 最小间隔: 15000ms（避免弹窗频繁）")
                continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_request_too_frequent, waitTime / 1000)))
                return@suspendCancellableCoroutine
            }
            
            // 取消上一次的网络请求回调（如果存在）
            val previousCallback = currentNetworkCallback
            // Unregistering the old callback also releases its network request. The call throws if
            // that callback is no longer registered, so the error is only logged. The field itself
            // is overwritten further down, not cleared here.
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
            
            // NetworkRequest.Builder includes INTERNET by default. The hotspot offers no internet,
            // so without removing it the request would never match.
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // AP 无外网
                .setNetworkSpecifier(specifier)
                .build()
            
            Logger.d(tag, "✅ NetworkRequest已创建（包含可请求的能力）")
            
            // 回调注销状态与 requestNetwork 调用状态
            var callbackUnregistered = false
            // Both flags are shared by the callback and the cancellation handler.
            // requestNetworkCalled stops cancellation from unregistering a callback that was never
            // registered.
            var requestNetworkCalled = false
            
            // 等待 onLinkPropertiesChanged 中的 192.168.3.x IP 稳定
            var awaitingStableLinkProperties = false
            
            // 创建网络回调
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                // onAvailable never reports success. It records the network and arms
                // awaitingStableLinkProperties, and success is decided in onLinkPropertiesChanged
                // once an address is present. A different SSID (compared ignoring case) ends the
                // attempt with an error instead.
                override fun onAvailable(network: Network) {
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "📶 ✅ onAvailable() 被调用 @connectToWiFiHotspotOnce")
                    Logger.d(tag, "   Network: $network")
                    Logger.d(tag, "   线程: ${Thread.currentThread().name}")
                    
                    // 安全检查：验证连接的 WiFi SSID 是否匹配
                    val connectedSSID = getCurrentSSID()
                    Logger.d(tag, "🔐 安全检查: SSID = $connectedSSID")
                    
                    if (!connectedSSID.equals("E-Paper", ignoreCase = true) &&
                        !connectedSSID.equals("E-Paper", ignoreCase = true)) {
                        Logger.e(tag, "❌ SSID不匹配！期望: E-Paper, 实际: $connectedSSID")
                        Logger.e(tag, "⚠️ 这可能是恶意WiFi，拒绝连接")
                        isRequestingNetwork = false
                        if (continuation.isActive) {
                            Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                            continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_ssid_mismatch_detail, formatSsidDisplayName(connectedSSID), "E-Paper")))
                        }
                        return
                    }
                    
                    Logger.d(tag, "✅ SSID验证通过: $connectedSSID")
                    
                    // 保存 Network 对象
                    currentWifiNetwork = network
                    // This must be set before link-property callbacks arrive, because they only
                    // count updates whose network equals currentWifiNetwork.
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
                        // The client's sockets and DNS lookups are bound to the hotspot network,
                        // while the process default network stays unchanged for other traffic. If
                        // building fails, the error is only logged, and success can still be
                        // reported later, so callers must handle a missing client.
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
                
                // This callback is only logged. It changes no state and never resumes the
                // continuation.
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
                
                // A loss counts as ours when the network equals currentWifiNetwork. If that field
                // is already null, it also counts when the lost network still reports a
                // 192.168.3.x address. Any other loss is ignored.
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
                        // Link properties of a network that is already gone may be null, which
                        // counts as not ours.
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

                    if (!isEPaperNetwork && !networkWasCleared) {
                        Logger.w(tag, "⚠️ 这不是E-Paper WiFi断开，可能是其他WiFi（如互联网WiFi）断开")
                        Logger.w(tag, "💡 这是正常的网络切换过程，忽略此onLost事件")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        return  // 不是E-Paper WiFi断开，直接返回，不处理
                    }

                    // 如果Network对象被清空但检测到E-Paper IP，恢复currentWifiNetwork
                    if (networkWasCleared && currentWifiNetwork == null) {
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
                    // Resetting the time to 0 lets the next connect attempt skip the 15,000 ms
                    // throttle.
                    lastRequestNetworkTime = 0L
                    
                    // AP不断开模式：无需恢复绑定（从未修改绑定）
                    // 清理 Network 对象和 OkHttpClient
                    currentWifiNetwork = null
                    // Pooled connections were made through this network's socket factory, so they
                    // are evicted before the client is dropped.
                    deviceOkHttpClient?.connectionPool?.evictAll()
                    deviceOkHttpClient = null
                    Logger.d(tag, "✅ 已清理Network和OkHttpClient")
                    Logger.d(tag, "💡 无需解绑（未使用bindProcessToNetwork）")
                    
                    // After success the continuation is no longer active, so a later loss only
                    // clears state. Only a loss while still waiting produces the connection-lost
                    // error.
                    if (continuation.isActive && !callbackUnregistered) {
                        Logger.d(tag, "❌ 返回连接丢失错误")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        continuation.resume(WiFiConnectionResult.Error(context.getString(R.string.wifi_error_connection_lost)))
                    } else {
                        Logger.d(tag, "⚠️ Continuation不活跃，忽略")
                        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    }
                }
                
                // This runs when the 10,000 ms timeout passed to requestNetwork expires with no
                // matching network. Everything before the state reset below is diagnostics.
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
                        val wifiInfo = wifiManager.connectionInfo
                        if (wifiInfo != null) {
                            // The SSID is reported wrapped in double quotes, which are stripped
                            // here. For example, "\"E-Paper\"" becomes E-Paper before the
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
                    
                    isRequestingNetwork = false
                    // The time is cleared as well as the flag, so a retry after a timeout is not
                    // throttled.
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
                
                // Success needs three things at once: the update is for currentWifiNetwork, at
                // least one address starts with 192.168.3., and at least one DNS server is listed.
                // Updates for any other network are only logged.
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
                        // An address alone is not enough. An update with a 192.168.3.x address but
                        // no DNS server leaves the attempt waiting for a later update.
                        val hasValidIp = ipConfigured
                        val hasDns = linkProperties.dnsServers.isNotEmpty()
                        
                        if (hasValidIp && hasDns) {
                            Logger.i(tag, "   ✅ E-Paper WiFi配置完整（有效IP + DNS）")
                            
                            // 如果在等待稳定的LinkProperties，此时确认连接成功
                            if (awaitingStableLinkProperties) {
                                Logger.i(tag, "✅ 链路属性稳定且IP为192.168.3.x，确认已连接到E-Paper热点")
                                // The flag is cleared before resuming, so repeated link-property
                                // updates cannot resume the continuation a second time.
                                awaitingStableLinkProperties = false
                                isRequestingNetwork = false
                                if (continuation.isActive) {
                                    Logger.d(tag, "✅ 返回连接成功结果（基于LinkProperties确认）")
                                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                                    // The callback stays registered after success. This keeps the
                                    // requested network up and lets a later onLost clear state.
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
            lastRequestNetworkTime = System.currentTimeMillis()
            
            connectivityManager.requestNetwork(
                networkRequest,
                networkCallback,
                10000
            )
            // This is set only after requestNetwork returns. If it threw, cancellation will not
            // try to unregister.
            requestNetworkCalled = true
            
            Logger.d(tag, "✅ requestNetwork()已调用（内置超时: 10000ms）")
            Logger.d(tag, "========================================")
            
            // 取消时清理
            continuation.invokeOnCancellation {
                Logger.d(tag, "🚫 连接被取消")

                isRequestingNetwork = false

                // 只有在实际调用过 requestNetwork() 时才注销 NetworkCallback
                try {
                    // callbackUnregistered keeps the unregister call from running twice.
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

                currentNetworkCallback = null
                deviceOkHttpClient = null
            }
        }

    companion object {
        @Volatile
        private var instance: WiFiManager? = null
        
        fun getInstance(context: Context): WiFiManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                // Only the application context is kept, whatever context the caller passes in.
                instance ?: WiFiManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
