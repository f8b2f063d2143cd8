package com.calnolia.xtplushpaper.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import java.net.InetSocketAddress
import java.net.Socket
import okhttp3.OkHttpClient

class WiFiManager private constructor(context: Context) {
    companion object {
        @Volatile private var instance: WiFiManager? = null
        
        fun getInstance(context: Context): WiFiManager {
            // Double-checked locking with the @Volatile field lets only one instance be created
            // across threads. Holding only the application context keeps an Activity from being
            // retained by the singleton.
            return instance ?: synchronized(this) {
                instance ?: WiFiManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }
    
    private val context: Context = context.applicationContext
    private val tag = javaClass.simpleName
    private val wifiManager: WifiManager = this.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val connectivityManager: ConnectivityManager = this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // ✅ 缓存WiFi网络和设备OkHttpClient
    @Volatile var currentWifiNetwork: Network? = null
        private set
    @Volatile var deviceOkHttpClient: OkHttpClient? = null
        private set

    // 局域网是否就绪
    @Volatile private var isLanReadyFlag: Boolean = false
    
    fun getCurrentWiFiStatus(): WiFiStatus {
        return if (isConnectedToPushNetwork()) WiFiStatus.CONNECTED else WiFiStatus.DISCONNECTED
    }

    @Deprecated("不再使用bindProcessToNetwork，已通过socketFactory配置")
    fun forceBindToWiFiNetwork() {
        Logger.d(tag, "💡 forceBindToWiFiNetwork已废弃，无需绑定（使用socketFactory）")
    }
    
    fun verifyNetworkBinding(): String {
        return try {
            // This is null unless the process has been bound to a network.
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
            
            // Only VALIDATED decides the result; INTERNET is logged but does not affect it.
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
        Logger.d(tag, "🔧 检查Network对象可用性...")
        
        // An existing Network is kept as is. A new one is cached only when the active network uses
        // WiFi transport.
        if (currentWifiNetwork == null) {
            // ✅ 从ConnectivityManager获取当前网络
            val currentNetwork = connectivityManager.activeNetwork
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
            if (!checkLocationPermission()) {
                // Without the permission this returns the permission label text, not null, so
                // callers get a display string in place of an SSID.
                return context.getString(R.string.wifi_need_location_permission_label)
            }
            
            @Suppress("DEPRECATION")
            val ssid = wifiManager.connectionInfo?.ssid
            // The system wraps the SSID in double quotes and reports "<unknown ssid>" when it
            // cannot be read; both cases, and an empty name, end as null.
            ssid?.replace("\"", "")?.takeIf { it != "<unknown ssid>" && it.isNotEmpty() }
        } catch (e: Exception) {
            Logger.e(tag, "获取当前SSID失败", e)
            null
        }
    }

    private fun formatSsidDisplayName(rawSsid: String?): String {
        val permissionLabel = context.getString(R.string.wifi_need_location_permission_label)
        return when {
            rawSsid.isNullOrBlank() || rawSsid.equals("<unknown ssid>", ignoreCase = true) ->
                context.getString(R.string.wifi_unknown_ssid_label)
            // Both the localized label and the literal Chinese placeholder map to the current
            // label, so either text shows the same way.
            rawSsid == permissionLabel || rawSsid == "<需要位置权限>" ->
                permissionLabel
            else -> rawSsid
        }
    }
    
    suspend fun canAccessPushTarget(): Boolean {
        return try {
            Logger.d(tag, "测试连接到192.168.3.3...")
            val socket = Socket()
            val socketAddress = InetSocketAddress("192.168.3.3", 1166)
            // Connect waits at most 5000 ms; a timeout or any other exception is reported as
            // false.
            socket.connect(socketAddress, 5000)
            socket.close()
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
            val currentFrequency = currentWifi?.frequency ?: 0
            
            Logger.d(tag, "当前WiFi: $currentSSID, 频率: ${currentFrequency}MHz")
            
            // ✅ 检查当前连接的WiFi是否为2.4G
            if (currentSSID != null && currentSSID != "E-Paper") {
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
            val connectionInfo = (this.context.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .connectionInfo
            // A null connection info gives 0, so this reports false rather than failing.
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
            // Only the current connection can be listed; with no SSID or the "E-Paper" network the
            // list is empty.
            if (currentSSID != null && currentSSID != "E-Paper") {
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
        
        // An empty password is accepted as an open network; otherwise a WPA passphrase must be 8
        // to 63 characters.
        if (password.isNotEmpty() && (password.length < 8 || password.length > 63)) {
            Logger.w(tag, "WiFi密码长度不符合规范: ${password.length}")
            return false
        }
        
        return true
    }
    
    private fun isCurrentNetwork(ssid: String): Boolean {
        return getCurrentSSID() == ssid
    }
    
    private fun isInTargetNetwork(ipAddress: Int): Boolean {
        // 0 is the value used when no address is assigned, so it is never treated as inside the
        // target network.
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
        // 2.4 GHz channels lie between 2412 and 2484 MHz; an unknown frequency of 0 falls outside
        // and counts as not 2.4 GHz.
        return frequency in 2400..2500
    }
    
    /**
     * 获取缓存的WiFi网络
     */
    fun getCurrentWiFiNetwork(): Network? {
        return currentWifiNetwork
    }

    fun isLanReady(): Boolean {
        return isLanReadyFlag
    }
}
