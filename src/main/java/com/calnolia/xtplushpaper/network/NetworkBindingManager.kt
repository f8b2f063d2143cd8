/*
 * Chooses which Android network the whole process routes its sockets through. For cloud API calls
 * it finds an internet-capable network, refuses any with a 192.168.3.x address, binds the process
 * to it with bindProcessToNetwork, and confirms reachability with an HTTP HEAD or socket probe to
 * PING_HOST, unbinding if the probe fails. For file pushes it either keeps default routing or
 * binds the process to the E-Paper hotspot network. The binding is process-wide state held by
 * ConnectivityManager, so each prepare, poll or quick-bind call replaces what the previous call
 * set, and unbindNetwork restores default routing.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 网络绑定管理器
 * 确保API请求走互联网网络，文件推送走E-paper热点
 */
class NetworkBindingManager(val context: Context) {

    companion object {
        private const val TAG = "NetworkBindingManager"
        private const val POLLING_INTERVAL = 2000L // 轮询间隔2秒
        /**
         * Paired with POLLING_INTERVAL, ten attempts give nine 2 s waits between rounds, which is
         * 18 s of pure delay on top of the time spent in lookups and probes.
         */
        private const val MAX_POLLING_ATTEMPTS = 10 // 最大轮询次数
        private const val PING_HOST = "baidu.com"
        /**
         * Milliseconds. Used as both connect and read timeout for the HTTP probe and as the
         * connect timeout for the socket fallback, so one failing probe can wait about 5 s at each
         * of those stages.
         */
        private const val PING_TIMEOUT = 5000

        // E-paper热点WiFi配置
        private val EPAPER_WIFI_SSID = "E-Paper"
        private val EPAPER_WIFI_PASSWORD = "12345678"

        // E-paper热点可能的SSID变体
        private val EPAPER_SSID_VARIANTS = listOf(
            "E-Paper",
            "E-Papar"
        )
    }

    private var epaperNetwork: Network? = null
    /**
     * Set by getInternetNetwork to whichever network it returns. It keeps its old value when that
     * call returns null or throws.
     */
    private var internetNetwork: Network? = null

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Obtained from the application context, because a WifiManager taken from an Activity context
     * can keep that Activity alive on older Android versions.
     */
    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * 查找互联网网络
     * 优先选择已验证的互联网网络，其次使用移动网络作为备选
     */
    suspend fun getInternetNetwork(): Network? = suspendCancellableCoroutine { continuation ->
        try {
            // The coroutine body runs synchronously. Every path below resumes the continuation
            // exactly once, so the call never actually stays suspended.
            val allNetworks = connectivityManager.allNetworks

            Logger.d(TAG, "扫描可用网络，总共 ${allNetworks.size} 个")

            // Only a cellular network with INTERNET can become the fallback. An unvalidated Wi-Fi
            // is never returned, even when it is the only network.
            var backupNetwork: Network? = null

            for (network in allNetworks) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                val networkInfo = connectivityManager.getNetworkInfo(network)

                capabilities?.let {
                    val hasInternet = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    val isCellular = it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    val isWifi = it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

                    Logger.d(TAG, "网络: ${networkInfo?.typeName}, 有互联网: $hasInternet, 已验证: $isValidated, 移动网络: $isCellular, WiFi: $isWifi")

                    // Example: for [cellular with INTERNET but not validated, Wi-Fi with INTERNET
                    // and VALIDATED], the Wi-Fi is returned at once. If that Wi-Fi is unvalidated,
                    // the loop finishes and the cellular network is returned. Among several
                    // validated networks, the first one in allNetworks wins.
                    when {
                        // 优先选择已验证的互联网网络
                        hasInternet && isValidated -> {
                            Logger.d(TAG, "找到已验证的互联网网络: ${networkInfo?.typeName}")
                            internetNetwork = network
                            continuation.resume(network)
                            // Leaves the lambda right after resuming, so the fallback code below
                            // cannot resume a second time.
                            return@suspendCancellableCoroutine
                        }

                        // 记录第一个移动网络作为备选
                        isCellular && hasInternet && backupNetwork == null -> {
                            Logger.d(TAG, "找到移动网络: ${networkInfo?.typeName}")
                            backupNetwork = network
                        }
                    }
                }
            }

            // 兜底：使用移动网络
            if (backupNetwork != null) {
                Logger.d(TAG, "使用移动网络作为备选")
                internetNetwork = backupNetwork
                continuation.resume(backupNetwork)
            } else {
                Logger.w(TAG, "未找到可用的互联网网络")
                continuation.resume(null)
            }

        } catch (e: Exception) {
            // Any exception, for example a missing network-state permission, is reported to the
            // caller as "no network".
            Logger.e(TAG, "获取互联网网络失败", e)
            continuation.resume(null)
        }
    }

    /**
     * 绑定到查找到的互联网网络（用于API请求）
     */
    fun bindNetworkForApiRequest(network: Network?): Boolean {
        return try {
            if (network != null) {
                // 检查是否是E-Paper WiFi网络（AP模式），禁止绑定
                val linkProperties = connectivityManager.getLinkProperties(network)
                // Collects the textual form of every link address, both IPv4 and IPv6, and uses an
                // empty list when the network has no link properties.
                val ipAddresses = linkProperties?.linkAddresses?.mapNotNull {
                    it.address.hostAddress
                } ?: emptyList()

                // 检查是否有192.168.3.x网段的IP（E-Paper AP模式特征）
                for (ip in ipAddresses) {
                    if (ip.startsWith("192.168.3.")) {
                        Logger.e(TAG, "❌ 禁止绑定到E-Paper WiFi（AP模式）: $network (IP: $ip)")
                        Logger.e(TAG, "💡 云端请求不能使用192.168.3.x网段的网络")
                        return false
                    }
                }

                // On success, every new socket of the process goes through this network until
                // unbindNetwork or another bind call changes it.
                if (!connectivityManager.bindProcessToNetwork(network)) {
                    Logger.e(TAG, "绑定网络失败")
                    return false
                }
                Logger.d(TAG, "已绑定网络用于API请求")

                true
            } else {
                // A null network returns false and leaves any existing binding untouched.
                Logger.w(TAG, "当前Android版本不支持网络绑定或网络为空")
                false
            }
        } catch (e: Exception) {
            Logger.e(TAG, "绑定网络失败", e)
            false
        }
    }

    /**
     * 解绑网络绑定
     */
    fun unbindNetwork() {
        try {
            // Passing null clears the process binding, so sockets follow the system default
            // network again.
            connectivityManager.bindProcessToNetwork(null)
            Logger.d(TAG, "已解除网络绑定")
        } catch (e: Exception) {
            Logger.e(TAG, "解除网络绑定失败", e)
        }
    }

    /**
     * 检查是否连接到E-paper热点
     * 简化版：检查当前WiFi SSID和IP地址
     */
    fun isConnectedToEpaperWifi(): Boolean {
        return try {
            Logger.d(TAG, "=== 开始检测E-paper热点连接 ===")

            // 方法1：检查WiFi连接信息
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null) {
                // WifiInfo reports a UTF-8 SSID wrapped in double quotes; they are removed before
                // comparing with EPAPER_SSID_VARIANTS.
                val ssid = connectionInfo.ssid?.replace("\"", "")
                val ipAddress = formatIpAddress(connectionInfo.ipAddress)

                Logger.d(TAG, "WiFi信息 - SSID: $ssid, IP: $ipAddress")

                // 检查SSID是否匹配
                val isEpaperSSID = ssid != null && EPAPER_SSID_VARIANTS.any {
                    ssid.equals(it, ignoreCase = true)
                }

                // 检查IP地址是否是E-paper热点网段 (192.168.3.x)
                val isEpaperIP = ipAddress.startsWith("192.168.3.")

                Logger.d(TAG, "SSID匹配: $isEpaperSSID, IP网段匹配: $isEpaperIP")

                // Either signal is enough: a matching SSID on any subnet, or any SSID whose
                // address lies in 192.168.3.x.
                if (isEpaperSSID || isEpaperIP) {
                    Logger.d(TAG, "✅ 通过WiFi信息检测到E-paper热点")
                    return true
                }
            }

            // 方法2：检查网络类型和能力（备用方案）
            val activeNetwork = connectivityManager.activeNetwork
            // When there is no active network or its capabilities are unavailable, capabilities is
            // null and the Wi-Fi check below is skipped.
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                Logger.d(TAG, "网络能力 - 有互联网声明: $hasInternet, 已验证: $isValidated")

                // 未验证互联网的WiFi视为可能的E-paper热点
                if (!isValidated) {
                    Logger.d(TAG, "✅ 通过网络能力检测到可能的E-paper热点（未验证互联网）")
                    return true
                }
            }

            Logger.d(TAG, "❌ 未检测到E-paper热点连接")
            false
        } catch (e: Exception) {
            Logger.e(TAG, "检查E-paper WiFi连接失败", e)
            false
        }
    }

    /**
     * 格式化IP地址（从Int）
     */
    private fun formatIpAddress(ipAddress: Int): String {
        if (ipAddress == 0) return "0.0.0.0"

        return String.format(
            "%d.%d.%d.%d",
            (ipAddress and 0xff),
            (ipAddress shr 8 and 0xff),
            (ipAddress shr 16 and 0xff),
            (ipAddress shr 24 and 0xff)
        )
    }

    /**
     * 测试网络连通性
     */
    suspend fun testNetworkConnectivity(): Boolean {
        return try {
            Logger.d(TAG, "开始测试网络连接: $PING_HOST")

            // 方法1：使用HttpURLConnection访问
            val url = java.net.URL("http://$PING_HOST")
            val connection = url.openConnection() as java.net.HttpURLConnection
            val responseCode: Int
            try {
                connection.connectTimeout = PING_TIMEOUT
                connection.readTimeout = PING_TIMEOUT
                connection.requestMethod = "HEAD"

                // Reading responseCode performs the connect and the request. A timeout or DNS
                // failure throws here and leads to the socket fallback.
                responseCode = connection.responseCode
            } finally {
                // Releases the connection even when reading responseCode throws.
                connection.disconnect()
            }

            // Redirects such as 301 count as reachable. A 404 or 500 returns false directly
            // without trying the socket path, which only runs after an exception.
            val success = responseCode in 200..399
            Logger.d(TAG, "HTTP连接测试结果: $success (响应码: $responseCode)")

            success
        } catch (e: Exception) {
            Logger.w(TAG, "HTTP连接测试失败，尝试Socket连接测试: ${e.message}")

            // 方法2：Socket直接连接测试（备用方案）
            try {
                val socket = java.net.Socket()
                // Resolves the host and opens a TCP connection to port 80 with the same timeout.
                // The name lookup itself is not bounded by PING_TIMEOUT, and use closes the socket
                // either way.
                socket.use { it.connect(java.net.InetSocketAddress(
                    java.net.InetAddress.getByName(PING_HOST),
                    80
                ), PING_TIMEOUT) }
                Logger.d(TAG, "Socket连接测试成功")
                true
            } catch (e2: Exception) {
                Logger.w(TAG, "Socket连接测试也失败: ${e2.message}")
                false
            }
        }
    }

    /**
     * 获取当前网络状态
     */
    fun getCurrentNetworkStatus(): String {
        return try {
            // The elvis returns exit the whole function from inside try, giving the "no
            // connection" or "info failed" strings.
            val network = connectivityManager.activeNetwork
                ?: return context.getString(R.string.network_status_no_connection)
            val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return context.getString(R.string.network_status_info_failed)

            // Order matters: a network reporting both Wi-Fi and cellular transports is described
            // as Wi-Fi.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    if (hasInternet && isValidated) {
                        context.getString(R.string.network_status_wifi_with_internet)
                    } else {
                        // Any Wi-Fi lacking INTERNET or VALIDATED gets the hotspot description,
                        // whether or not it is the E-Paper network.
                        context.getString(R.string.network_status_wifi_epaper_hotspot)
                    }
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> context.getString(R.string.network_status_cellular)
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> context.getString(R.string.network_status_ethernet)
                else -> context.getString(R.string.network_status_unknown_type)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "获取网络状态失败", e)
            context.getString(R.string.network_status_unknown)
        }
    }

    /**
     * 轮询查找并绑定到互联网网络
     * 实现：循环查找互联网网络，找到后进行连通性测试，失败则继续轮询
     */
    suspend fun pollAndBindToInternetNetwork(): Boolean {
        Logger.d(TAG, "=== 开始轮询绑定到互联网网络 ===")

        // Each round finds, binds and probes. Success returns with the binding kept in place,
        // while a failed probe unbinds before the next round.
        for (attempt in 1..MAX_POLLING_ATTEMPTS) {
            Logger.d(TAG, "轮询尝试 $attempt/$MAX_POLLING_ATTEMPTS")

            // 查找互联网网络
            val internetNetwork = getInternetNetwork()

            if (internetNetwork != null) {
                Logger.d(TAG, "找到互联网网络，尝试绑定...")

                // 先绑定网络
                val bindSuccess = bindNetworkForApiRequest(internetNetwork)

                if (bindSuccess) {
                    Logger.d(TAG, "网络绑定成功，测试连接...")

                    // 测试网络连通性
                    if (testNetworkConnectivity()) {
                        Logger.d(TAG, "✅ 网络连接测试成功，可以访问 $PING_HOST")
                        return true
                    } else {
                        Logger.w(TAG, "❌ 网络连接测试失败，继续轮询...")
                        unbindNetwork() // 解绑后继续轮询
                    }
                } else {
                    Logger.w(TAG, "❌ 网络绑定失败，继续轮询...")
                }
            } else {
                Logger.w(TAG, "❌ 未找到可用的互联网网络，继续轮询...")
            }

            // 等待后继续轮询
            if (attempt < MAX_POLLING_ATTEMPTS) {
                Logger.d(TAG, "等待 ${POLLING_INTERVAL}ms 后继续轮询...")
                kotlinx.coroutines.delay(POLLING_INTERVAL)
            }
        }

        Logger.e(TAG, "❌ 轮询失败，无法找到可用的互联网网络")
        return false
    }

    /**
     * 准备网络环境用于API请求
     * 先检测当前网络状态，然后绑定到选出的互联网网络并验证连通性
     */
    suspend fun prepareNetworkForApiRequest(): Boolean {
        Logger.d(TAG, "========== 🌐 准备API请求网络环境（优化版） ==========")

        // ========== 第一步：检测当前网络是否可用 ==========
        if (SmartNetworkSelector.isCurrentNetworkInternetCapable(context)) {
            Logger.d(TAG, "✅ 当前网络已可访问互联网，但仍需绑定到互联网网络以确保稳定性")
        } else {
            Logger.d(TAG, "⚠️ 当前网络无法访问互联网，查找可用网络...")
        }

        // 使用统一的网络选择器
        val network = SmartNetworkSelector.selectInternetNetwork(context)

        if (network != null) {
            val networkDesc = SmartNetworkSelector.getNetworkTypeDescription(context, network)
            Logger.d(TAG, "🔄 绑定到互联网网络: $networkDesc")

            // The 192.168.3.x refusal in bindNetworkForApiRequest still applies to whatever the
            // selector returns.
            if (bindNetworkForApiRequest(network)) {
                Logger.d(TAG, "✅ 网络绑定成功，验证连通性...")

                // 验证网络连通性
                if (testNetworkConnectivity()) {
                    Logger.d(TAG, "✅ 网络连通性验证成功")
                    Logger.d(TAG, "==================================")
                    return true
                } else {
                    Logger.w(TAG, "⚠️ 网络连通性验证失败，回退")
                    unbindNetwork()
                    Logger.d(TAG, "==================================")
                    return false
                }
            } else {
                // On bind failure the previous binding is left as it was; only the null-network
                // and failed-probe paths unbind.
                Logger.e(TAG, "❌ 网络绑定失败")
                Logger.d(TAG, "==================================")
                return false
            }
        } else {
            Logger.e(TAG, "❌ 未找到可用的互联网网络")
            Logger.d(TAG, "==================================")
            // 清除绑定
            unbindNetwork()
            return false
        }
    }

    /**
     * 详细输出当前网络状态信息
     */
    private fun logDetailedNetworkStatus() {
        try {
            Logger.d(TAG, "=== 详细网络状态信息 ===")

            // WiFi基本信息
            val networkStatus = getCurrentNetworkStatus()
            Logger.d(TAG, "网络状态描述: $networkStatus")

            // WiFi详细信息
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null) {
                // Falls back to "未知" when WifiInfo has no SSID.
                val ssid = connectionInfo.ssid?.replace("\"", "") ?: "未知"
                val ipAddress = formatIpAddress(connectionInfo.ipAddress)
                val networkId = connectionInfo.networkId
                val rssi = connectionInfo.rssi

                Logger.d(TAG, "WiFi详情:")
                Logger.d(TAG, "  - SSID: $ssid")
                Logger.d(TAG, "  - IP地址: $ipAddress")
                Logger.d(TAG, "  - 网络ID: $networkId")
                Logger.d(TAG, "  - 信号强度: ${rssi}dBm")
            } else {
                Logger.d(TAG, "WiFi信息: 未连接或无法获取")
            }

            // 网络连接信息
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                val networkInfo = connectivityManager.getNetworkInfo(activeNetwork)

                Logger.d(TAG, "活跃网络:")
                Logger.d(TAG, "  - 网络类型: ${networkInfo?.typeName}")
                Logger.d(TAG, "  - 连接状态: ${networkInfo?.state}")

                capabilities?.let {
                    val hasInternet = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    val isCellular = it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    val isWifi = it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

                    Logger.d(TAG, "  - 网络能力:")
                    Logger.d(TAG, "    * 有互联网声明: $hasInternet")
                    Logger.d(TAG, "    * 已验证互联网: $isValidated")
                    Logger.d(TAG, "    * 移动网络: $isCellular")
                    Logger.d(TAG, "    * WiFi网络: $isWifi")
                }
            } else {
                Logger.d(TAG, "活跃网络: 无")
            }

            // 所有可用网络列表
            val allNetworks = connectivityManager.allNetworks
            Logger.d(TAG, "所有可用网络 (${allNetworks.size}个):")

            allNetworks.forEachIndexed { index, network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                val networkInfo = connectivityManager.getNetworkInfo(network)

                // Networks whose capabilities are unavailable are skipped without any log line, so
                // printed indexes can have gaps.
                capabilities?.let { caps ->
                    val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    val isCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

                    Logger.d(TAG, "  网络${index + 1}: ${networkInfo?.typeName}")
                    Logger.d(TAG, "    - 互联网: $hasInternet, 已验证: $isValidated")
                    Logger.d(TAG, "    - 移动: $isCellular, WiFi: $isWifi")
                }
            }

            Logger.d(TAG, "=== 网络状态信息结束 ===")

        } catch (e: Exception) {
            // Failures are only logged; nothing is thrown to the caller.
            Logger.e(TAG, "输出网络状态信息失败", e)
        }
    }

    /**
     * 准备网络环境用于文件推送
     * 已连接E-Paper热点则直接返回，否则尝试绑定到设备热点网络
     */
    suspend fun prepareNetworkForFilePush(): Boolean {
        Logger.d(TAG, "========== 📤 准备文件推送网络环境（优化版） ==========")

        // 使用统一的网络选择器判断是否已连接E-Paper热点
        if (SmartNetworkSelector.isCurrentNetworkDeviceHotspot(context)) {
            Logger.d(TAG, "✅ 已连接到E-Paper热点，可以直接推送")
            Logger.d(TAG, "==================================")
            // 推送前解绑网络
            unbindNetwork()
            return true
        }

        Logger.w(TAG, "⚠️ 未连接到E-Paper热点")

        // 尝试绑定到设备热点网络
        var network = SmartNetworkSelector.selectDeviceNetwork(context)

        if (network != null) {
            Logger.d(TAG, "🔄 找到E-Paper热点网络，尝试绑定...")

            // 先解绑网络
            unbindNetwork()
            delay(200)

            // 绑定到设备热点网络
            try {
                // Binds directly through ConnectivityManager instead of bindNetworkForApiRequest,
                // whose 192.168.3.x refusal would reject the hotspot.
                if (connectivityManager.bindProcessToNetwork(network)) {
                    Logger.d(TAG, "✅ 已绑定到E-Paper热点网络")
                    Logger.d(TAG, "==================================")
                    return true
                }
                Logger.e(TAG, "❌ 绑定E-Paper热点失败")
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 绑定E-Paper热点失败", e)
            }
        }

        // Also reached when binding fails. In that case the process stays unbound, because the
        // earlier binding was already cleared.
        Logger.w(TAG, "❌ 未找到E-Paper热点，需要手动连接")
        Logger.d(TAG, "==================================")
        return false
    }

    /**
     * 快速绑定到互联网网络（简化版）
     */
    suspend fun quickBindToInternetNetwork(): Boolean {
        Logger.d(TAG, "=== 快速绑定到互联网网络 ===")

        // 快速轮询3次
        for (attempt in 1..3) {
            Logger.d(TAG, "快速尝试 $attempt/3")

            val internetNetwork = getInternetNetwork()
            // Short-circuit: a bind is only tried for a non-null network. A bind failure goes
            // straight to the wait without unbinding.
            if (internetNetwork != null && bindNetworkForApiRequest(internetNetwork)) {

                // 快速测试连通性
                if (testNetworkConnectivity()) {
                    Logger.d(TAG, "✅ 快速绑定成功")
                    return true
                } else {
                    unbindNetwork()
                }
            }

            if (attempt < 3) {
                kotlinx.coroutines.delay(1000) // 快速轮询，间隔1秒
            }
        }

        Logger.w(TAG, "❌ 快速绑定失败")
        return false
    }
}
