/*
 * Process-wide holder of the base URL for reaching the device, switched between a LAN host name
 * and a fixed hotspot IP. useLanEndpoint and useHotspotEndpoint each set the mode, the URL and the
 * sniffed IP together. The resolver from createLanDns reads lastResolvedIp on every lookup, so it
 * follows later switches. isHotspotMode decides only from the current WiFi network and never
 * changes the stored mode.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiManager
import java.net.InetAddress
import okhttp3.Dns

/**
 * 设备端点提供者
 * 
 * 用于动态切换设备访问地址（LAN模式 vs 热点模式）
 * 支持通过 mDNS 域名或 IP 地址访问设备接口
 */
object DeviceEndpointProvider {
    private const val TAG = "DeviceEndpointProvider"
    
    // 连接模式枚举
    enum class ConnectionMode {
        LAN,      // LAN模式：通过mDNS域名访问
        HOTSPOT   // 热点模式：通过固定IP访问
    }
    
    // 当前连接模式（默认为热点模式）
    @Volatile
    private var currentMode: ConnectionMode = ConnectionMode.HOTSPOT
    
    // 热点模式Base URL：设备固定IP；系统属性 xtplushpaper.device.ip 可把它指向别处（如本机上的阅读器替身）
    private val hotspotBaseUrl = "http://" + (System.getProperty("xtplushpaper.device.ip") ?: DeviceConfig.DEVICE_IP)

    // 当前Base URL（默认热点模式）
    @Volatile
    private var currentBaseUrl: String = hotspotBaseUrl
    
    // 最后一次解析的IP地址（用于DNS缓存）
    @Volatile
    var lastResolvedIp: String? = null
        /**
         * Only the two switch methods write this, so it is non-null only while in LAN mode.
         */
        private set
    
    /**
     * 切换到LAN模式
     * @param resolvedIp 通过mDNS解析到的IP地址
     */
    fun useLanEndpoint(resolvedIp: String) {
        currentMode = ConnectionMode.LAN
        // The URL keeps the host name rather than the IP; the resolver from createLanDns maps it
        // to resolvedIp, so requests still carry the host name.
        currentBaseUrl = "http://e-paper.local"
        lastResolvedIp = resolvedIp
        Logger.i(TAG, "✨ 切换到LAN模式，BaseUrl=$currentBaseUrl (域名), 嗅探IP=$resolvedIp")
    }
    
    /**
     * 切换到热点模式
     */
    fun useHotspotEndpoint() {
        currentMode = ConnectionMode.HOTSPOT
        currentBaseUrl = hotspotBaseUrl
        lastResolvedIp = null
        Logger.i(TAG, "📶 切换到热点模式，BaseUrl=$currentBaseUrl")
    }
    
    /**
     * 判断当前是否为热点模式
     * 
     * 使用WiFiManager检测当前连接的SSID是否为"E-Paper"
     * 
     * @param context Android Context
     * @return true 表示热点模式，false 表示云端/LAN模式
     */
    fun isHotspotMode(context: Context): Boolean {
        // 使用 WiFiManager 检测当前连接的 SSID 是否为 "E-Paper"
        val wifiManager = WiFiManager.getInstance(context)
        // The result comes only from the WiFi check; nothing here compares it with currentMode.
        val isConnectedToEPaper = wifiManager.isConnectedToPushNetwork()
        
        if (isConnectedToEPaper) {
            Logger.d(TAG, "✅ 检测到已连接 E-Paper WiFi（SSID=E-Paper，判定为热点模式）")
            return true
        }
        
        Logger.d(TAG, "⚠️ 未连接 E-Paper WiFi（判定为云端/LAN模式）")
        return false
    }
    
    /**
     * 获取当前Base URL
     * 
     * @return 当前配置的Base URL
     */
    fun getBaseUrl(): String {
        return currentBaseUrl
    }
    
    /**
     * 获取当前连接模式
     * 
     * @return 当前连接模式
     */
    fun getConnectionMode(): ConnectionMode {
        return currentMode
    }
    
    /**
     * 创建LAN模式的DNS解析器
     * 用于将 e-paper.local 解析到嗅探到的IP（热缓存）
     * 
     * @return DNS解析器
     */
    fun createLanDns(): Dns {
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // Copied into a local so the null check and the use see the same value even if a
                // mode switch runs meanwhile.
                val resolvedIp = lastResolvedIp
                // 如果连接的是 e-paper.local，优先使用嗅探到的IP
                if (hostname == "e-paper.local" && resolvedIp != null) {
                    Logger.d(TAG, "🔍 DNS解析: $hostname -> $resolvedIp (使用嗅探IP)")
                    // getByName on an IP literal parses it directly, without a network lookup.
                    return listOf(InetAddress.getByName(resolvedIp))
                }
                // 其他域名交给系统默认解析
                return Dns.SYSTEM.lookup(hostname)
            }
        }
    }
}
