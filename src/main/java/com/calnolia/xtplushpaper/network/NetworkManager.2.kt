package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.calnolia.xtplushpaper.utils.Logger
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

object NetworkManager {
    
    private const val TAG = "NetworkManager"

    private var appContext: Context? = null

    // 互联网通道 - 用于访问外部互联网地址
    private var internetNetwork: Network? = null
    
    // 互联网通道的OkHttpClient缓存
    private var internetOkHttpClient: OkHttpClient? = null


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
        // With no context set, the search is skipped and (null, null) is returned, even though the
        // cache check above has already run.
        val context = appContext ?: return Pair(null, null)
        
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        // 清除旧的缓存
        clearNetworkCache()
        
        // ========== WiFi-First策略：优先使用activeNetwork ==========
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities != null) {
                // 检查是否为E-Paper热点（192.168.3.x网段，AP模式）
                val isEPaperHotspot = isEPaperWiFi(activeNetwork, connectivityManager)
                if (isEPaperHotspot) {
                    // 有WiFi+INTERNET但未VALIDATED → AP模式
                    val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    // A matching hotspot that is not validated is the AP-mode case. A hotspot
                    // matched only by its 192.168.3.x address can be validated; it is skipped and
                    // falls through to the scan below.
                    if (!validated) {
                        Logger.d(TAG, "🔥 检测到E-Paper热点(192.168.3.x)，启动AP模式移动网络常驻请求...")
                        val success = requestAndHoldCellularNetworkForAPMode(context)
                        // Success alone is not enough. Both cached fields must also be set by the
                        // cellular request, and the pair returned is read from those fields.
                        if (success && internetNetwork != null && internetOkHttpClient != null) {
                            Logger.d(TAG, "✅ 使用AP模式下的移动网络: $internetNetwork")
                            return Pair(internetNetwork, internetOkHttpClient)
                        } else {
                            Logger.e(TAG, "❌ AP模式移动网络请求失败，无法访问云端")
                            // This branch throws instead of returning (null, null), so the stage 1
                            // and stage 2 scans never run in AP mode and callers must handle the
                            // exception.
                            throw IllegalStateException("AP模式下无法获取移动网络。请检查移动数据是否开启。")
                        }
                    } else {
                        Logger.d(TAG, "⚠️ activeNetwork是E-Paper，跳过")
                    }
                } else {
                    // 要求VALIDATED：Android系统确认网络真的能上网，才算合适的通道
                    val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    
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
        
        val validatedNetworks = mutableListOf<Pair<Network, NetworkCapabilities>>()
        val dormantCellularNetworks = mutableListOf<Network>()
        
        connectivityManager.allNetworks.forEach { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null) {
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                
                // Only the first matching branch applies. A network that is neither
                // validated-and-not-hotspot nor unvalidated cellular is ignored.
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
                    netCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3  // WiFi优先
                    netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2  // 移动次之
                    netCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1  // 以太网再次
                    else -> 0
                }
            }
            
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
            
            // Networks are tried in scan order and the first that answers wins. Each try can block
            // for the connect and read timeouts, about 10 s in the worst case.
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
        // allNetworks is queried again here, so this count can differ from the list that was
        // scanned.
        Logger.w(TAG, "  • 总网络数: ${connectivityManager.allNetworks.size}")
        Logger.w(TAG, "  • 已验证网络: ${validatedNetworks.size}")
        Logger.w(TAG, "  • 休眠移动网络: ${dormantCellularNetworks.size}")
        Logger.w(TAG, "  • activeNetwork: ${connectivityManager.activeNetwork}")
        Logger.w(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.w(TAG, "❌ 未找到任何可用的互联网网络")
        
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
    private fun wakeUpAndTestCellularNetwork(network: Network): Boolean {
        return try {
            Logger.d(TAG, "    🔥 强制激活移动网络...")
            
            // 用移动网络去连百度，直接验证网络是否可用
            // 连上百度 = 网络真实可用
            val url = URL("https://www.baidu.com")
            // Opening through the Network object binds this connection to that network instead of
            // the default route, which is what forces traffic onto cellular.
            val connection = network.openConnection(url)
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()
            
            // 读一点响应，确认真的连上了
            val inputStream = connection.getInputStream()
            // read() gives -1 only when the body ends before any byte arrives. A single byte is
            // enough to count the network as alive.
            val firstByte = inputStream.read()
            inputStream.close()
            
            if (firstByte != -1) {
                Logger.d(TAG, "    ✅ 移动网络已激活并验证可用")
                true
            } else {
                Logger.w(TAG, "    ❌ 移动网络响应异常")
                false
            }
            
        } catch (e: SocketTimeoutException) {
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
    private fun getNetworkTypeName(caps: NetworkCapabilities): String {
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
    private fun isEPaperWiFi(network: Network, cm: ConnectivityManager): Boolean {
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
                // Any WiFi network with INTERNET but not VALIDATED returns true here, whatever its
                // address. The IP loop above only logs.
                return true  // 已知特征，直接判定为E-Paper
            }
            
            // 特征2: 兜底检查 - IP段匹配
            val linkProperties = cm.getLinkProperties(network)
            if (linkProperties != null) {
                linkProperties.linkAddresses.forEach { linkAddress ->
                    val ip = linkAddress.address.hostAddress ?: ""
                    if (ip.startsWith("192.168.3.")) {
                        Logger.d(TAG, "🔍 检测到E-Paper WiFi (IP段: $ip)")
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
    private fun updateCacheIfBetter(network: Network, caps: NetworkCapabilities, cm: ConnectivityManager) {
        // A hotspot is never stored as the cached network here, whatever its capabilities.
        if (isEPaperWiFi(network, cm)) {
            Logger.w(TAG, "⚠️ [常驻网络] 禁止缓存E-Paper WiFi（AP模式）: $network")
            return
        }
        
        // If the cached network is gone, currentCaps is null and only the first two branches can
        // trigger an update.
        val currentCaps = internetNetwork?.let { cm.getNetworkCapabilities(it) }
        
        // The first true branch decides. For example, cached cellular plus a new WiFi network
        // updates even if the WiFi is not validated, while cached validated WiFi plus new
        // validated cellular keeps the cache.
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
        // Clearing runs later on the IO dispatcher and clearCache returns at once, so a lookup
        // made right after may still see the old pair.
        CoroutineScope(Dispatchers.IO).launch {
            clearNetworkCache()
        }
    }
}
