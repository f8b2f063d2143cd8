/*
 * Picks which Android network a request should use. Device URLs are recognised by substring
 * patterns, and networks are told apart by transport, capability flags and whether any link
 * address starts with "192.168.3.". selectInternetNetwork keeps the active network if it is
 * validated, or is cellular and passes a live HEAD probe. Otherwise it asks the system for
 * cellular through requestCellularNetwork, then scans allNetworks for cellular and after that for
 * Wi‑Fi. selectDeviceNetwork does the opposite scan. The object keeps no mutable state, and the
 * blocking calls must run off the main thread.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import com.calnolia.xtplushpaper.utils.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 智能网络选择器
 * 根据API地址自动选择合适的网络
 *
 * 核心原则：
 * 1. 设备API（192.168.3.3 等）→ 必须使用E-Paper热点WiFi
 * 2. 这个热点（无互联网）→ 使用移动网络
 */
object SmartNetworkSelector {

    /**
     * Log tag passed to every Logger call in this object.
     */
    private const val TAG = "SmartNetworkSelector"

    // ==================== 网络策略配置 ====================

    private val DEVICE_API_PATTERNS = listOf(
        "192.168.3.3",
        "192.168.3.",
        "reader.example",
        "device.local",
        "e-paper.local",
        "e-paper1.local"
    )

    private val INTERNET_API_PATTERNS = listOf(
        "203.0.113.48",
        ".com",
        ".cn",
        ".net",
        ".org",
        ".io"
    )

    // ==================== 核心网络选择方法 ====================

    /**
     * 判断API是否为设备API
     */
    fun isDeviceApi(url: String): Boolean {
        return DEVICE_API_PATTERNS.any { pattern ->
            url.contains(pattern, ignoreCase = true)
        }
    }

    /**
     * 判断URL是否为互联网API
     */
    fun isInternetApi(url: String): Boolean {
        return INTERNET_API_PATTERNS.any { pattern ->
            url.contains(pattern, ignoreCase = true)
        }
    }

    // ==================== WiFi热点判断方法 ====================

    /**
     * 判断当前网络是否可以正常访问互联网
     * 优先检查进程绑定的网络；移动网络无 VALIDATED 标志时做实际连通性测试
     */
    fun isCurrentNetworkInternetCapable(context: Context): Boolean {
        // Any exception from the system service or the probe is reported as "not capable" rather
        // than thrown.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // The process binding comes first because sockets opened without an explicit network
            // follow the bound network. The check therefore reflects where traffic will actually
            // go.
            val boundNetwork = connectivityManager.boundNetworkForProcess
            val activeNetwork = boundNetwork ?: connectivityManager.activeNetwork

            if (activeNetwork == null) {
                Logger.d(TAG, "❌ 没有可用的网络")
                return false
            }

            // This can be null when the network disconnects between the two calls; that case
            // counts as not capable.
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

            if (capabilities == null) {
                return false
            }

            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

            // The label is used only for logging. A bound network is labelled as bound even when
            // it is also cellular.
            val networkType = when {
                boundNetwork != null -> "进程绑定网络"
                isCellular -> "移动网络"
                else -> if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) "WiFi网络" else "未知网络"
            }

            Logger.d(TAG, "检查网络: $networkType, hasInternet=$hasInternet, validated=$validated, isCellular=$isCellular")

            // 基础条件：必须有互联网能力
            if (!hasInternet) {
                // Without the INTERNET capability, neither validation nor a probe is attempted.
                Logger.d(TAG, "❌ $networkType 无互联网能力")
                return false
            }

            // VALIDATED 标志判断
            if (validated) {
                // VALIDATED means the system's own reachability check already passed, so no extra
                // request is made.
                Logger.d(TAG, "✅ $networkType 有VALIDATED标志，可以访问互联网")
                return true
            }

            // 移动网络无 VALIDATED 标志时，使用实际连通性测试作为补充判断
            if (isCellular) {
                Logger.d(TAG, "🔥 $networkType 无VALIDATED标志，尝试实际测试连通性...")
                // Only cellular networks get the live probe. It can block for several seconds (3 s
                // connect plus 3 s read), so this path must not run on the main thread.
                val actuallyReachable = testNetworkConnectivity(activeNetwork)
                Logger.d(TAG, "🔥 $networkType 连通性测试结果: $actuallyReachable")
                return actuallyReachable
            }

            // 其他网络类型：无 VALIDATED 标志则认为不可用
            Logger.d(TAG, "❌ $networkType 无VALIDATED标志且非移动网络，认为不可用")
            // For example, Wi‑Fi with INTERNET but without VALIDATED, such as a hotspot with no
            // upstream, lands here and returns false.
            false

        } catch (e: Exception) {
            Logger.e(TAG, "检查网络能力异常", e)
            false
        }
    }

    /**
     * 测试网络是否实际连通互联网
     *
     * @param network 要测试的网络
     * @return true 表示网络可以访问互联网
     */
    private fun testNetworkConnectivity(network: Network): Boolean {
        // Sends a real request through the given network to decide reachability when the
        // capability flags are inconclusive.
        return try {
            // 尝试连接到百度
            val url = URL("https://www.baidu.com")
            // Opening through Network routes this one connection over that network, whatever the
            // process binding is.
            val connection = network.openConnection(url) as HttpURLConnection
            val responseCode: Int
            try {
                connection.connectTimeout = 3000  // 3秒超时
                connection.readTimeout = 3000
                // HEAD fetches only headers, so the probe costs little data and time.
                connection.requestMethod = "HEAD"  // 只获取头信息，不下载内容
                connection.connect()

                // 检查响应码（200-399 都算成功）
                responseCode = connection.responseCode
            } finally {
                // When connect or responseCode throws, the connection is still disconnected and
                // the catch returns false.
                connection.disconnect()
            }

            // Redirects count as reachable because some server answered. For example, 301 gives
            // true, while 404 or 503 gives false.
            val reachable = responseCode in 200..399
            Logger.d(TAG, "🔥 移动网络连通性测试: responseCode=$responseCode, reachable=$reachable")
            reachable

        } catch (e: Exception) {
            // Timeouts, DNS failures and TLS errors all end here and yield false.
            Logger.w(TAG, "🔥 移动网络连通性测试失败: ${e.message}")
            // 网络超时/异常意味着无法访问互联网
            false
        }
    }

    /**
     * 判断当前网络是否是E-Paper热点（无互联网）
     * 热点特征：WiFi网络，有IP 192.168.3.x，且没有已验证的互联网连接
     */
    fun isCurrentNetworkDeviceHotspot(context: Context): Boolean {
        // Exceptions are reported as "not the hotspot".
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, or no capabilities for it, the answer is false without
            // logging.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

            // 首先必须是WiFi网络
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // Only Wi‑Fi can be the device hotspot; cellular or Ethernet returns false here.
                Logger.d(TAG, "❌ 当前网络不是WiFi")
                return false
            }

            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            // 当前WiFi有已验证的互联网能力，不是E-Paper热点
            if (hasInternet && validated) {
                // A validated Wi‑Fi is never treated as the hotspot, even if its address starts
                // with 192.168.3.
                Logger.d(TAG, "✅ 当前WiFi有互联网连接，不是E-Paper热点")
                return false
            }

            // 检查IP是否是192.168.3.x（E-Paper特征）
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            if (linkProperties != null) {
                val hasDeviceIp = linkProperties.linkAddresses.any { linkAddress ->
                    linkAddress.address.hostAddress?.startsWith("192.168.3.") == true
                }

                if (hasDeviceIp) {
                    // The matching address is looked up a second time only to include it in the
                    // log line.
                    val deviceIp = linkProperties.linkAddresses
                        .find { it.address.hostAddress?.startsWith("192.168.3.") == true }
                        ?.address?.hostAddress

                    Logger.d(TAG, "✅ 当前已连接到E-Paper热点: $deviceIp （无互联网）")
                    return true
                }

                Logger.d(TAG, "❌ 当前WiFi不是E-Paper热点（IP段不匹配）")
                return false
            }

            // Reached only when link properties are null.
            false
        } catch (e: Exception) {
            Logger.e(TAG, "检查设备热点异常", e)
            false
        }
    }

    /**
     * 选择合适的网络
     *
     * 始终优先选择可以访问互联网的网络
     * - 即使当前连接的是E-Paper热点，如果有移动网络，也优先使用移动网络
     *
     * 优先级：
     * 1. 当前网络可以访问互联网 → 使用当前网络
     * 2. 移动数据网络 → 使用（如果当前无互联网）
     * 3. 互联网WiFi → 使用
     * 4. 都没有 → 返回null
     */
    fun selectInternetNetwork(context: Context): Network? {
        // Exceptions anywhere in the selection return null, the same as finding nothing.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork = connectivityManager.activeNetwork

            // 首先检查当前网络，如果可以访问互联网，直接使用当前网络
            if (activeNetwork != null) {
                // 首先判断是否是E-Paper热点（192.168.3.x网段）
                val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
                // A null host address becomes an empty string, so it never matches the prefix.
                val isDeviceHotspot = linkProperties?.linkAddresses?.any { linkAddress ->
                    (linkAddress.address.hostAddress ?: "").startsWith("192.168.3.")
                } ?: false

                // This path rejects any network with a 192.168.3.x address before looking at its
                // flags. Unlike isCurrentNetworkDeviceHotspot, it rejects such a network even if
                // it is validated.
                if (isDeviceHotspot) {
                    Logger.w(TAG, "⚠️ 当前网络是E-Paper热点（AP模式），跳过，查找移动网络")
                    // 跳过当前网络，继续查找可用网络
                } else {
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                    if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        val isCellularNetwork = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

                        // Short-circuit order matters. A validated network returns at once, and
                        // the blocking probe runs only for unvalidated cellular.
                        if (validated || (isCellularNetwork && testNetworkConnectivity(activeNetwork))) {
                            Logger.d(TAG, "✅ 当前网络已可访问互联网，无需切换")
                            return activeNetwork
                        }
                    }
                }
            }

            // 当前网络无法访问互联网时，主动请求移动网络
            Logger.d(TAG, "🔥 主动请求移动网络...")
            // This blocks up to 1.5 s. On the main thread it returns null immediately, and
            // selection falls through to the scans below.
            val cellularNetwork = requestCellularNetwork(context)
            if (cellularNetwork != null) {
                Logger.d(TAG, "✅ 成功获取移动网络")
                return cellularNetwork
            }

            // One snapshot serves both passes, so each network is judged against the same list.
            val allNetworks = connectivityManager.allNetworks

            // 如果请求失败，尝试遍历所有网络
            for (network in allNetworks) {
                // Networks that have vanished since the snapshot return null capabilities and are
                // skipped.
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: continue

                // 检查是否是E-Paper热点（192.168.3.x网段）
                val linkProperties = connectivityManager.getLinkProperties(network)
                val isDeviceHotspot = linkProperties?.linkAddresses?.any { linkAddress ->
                    (linkAddress.address.hostAddress ?: "").startsWith("192.168.3.")
                } ?: false

                // 跳过E-Paper热点网络（AP模式）
                if (isDeviceHotspot) {
                    Logger.d(TAG, "⚠️ 跳过E-Paper热点网络（AP模式）")
                    continue
                }

                // 优先级1：移动数据网络
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // Here cellular needs only INTERNET; neither VALIDATED nor a probe is
                    // required, unlike on the active-network path.
                    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    if (hasInternet) {
                        Logger.d(TAG, "✅ 从allNetworks中找到移动数据网络")
                        return network
                    }
                }
            }

            // 优先级2：找互联网WiFi
            for (network in allNetworks) {
                // The second pass runs only after no cellular network was found, so cellular wins
                // whatever order allNetworks lists them in.
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: continue

                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val linkProperties = connectivityManager.getLinkProperties(network)
                    val isDeviceHotspot = linkProperties?.linkAddresses?.any { linkAddress ->
                        (linkAddress.address.hostAddress ?: "").startsWith("192.168.3.")
                    } ?: false

                    // The hotspot is skipped again because this pass works independently of the
                    // first.
                    if (isDeviceHotspot) {
                        continue
                    }

                    // Wi‑Fi is accepted with INTERNET alone, without VALIDATED.
                    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    if (hasInternet) {
                        Logger.d(TAG, "✅ 选择互联网WiFi")
                        return network
                    }
                }
            }

            // 如果都没有找到，返回null
            Logger.w(TAG, "⚠️ 未找到可用的互联网网络")
            // Null tells callers that neither cellular nor a usable Wi‑Fi exists right now.
            null
        } catch (e: Exception) {
            Logger.e(TAG, "选择互联网网络异常", e)
            null
        }
    }

    /**
     * 主动请求移动网络
     *
     * 若进程已绑定网络，先临时解除绑定，再通过 requestNetwork 请求移动网络并等待其就绪
     * @return Network 对象 或 null（如果超时或失败）
     */
    fun requestCellularNetwork(context: Context): Network? {
        // Only getSystemService runs outside a try; everything after it is caught inside
        // requestCellularNetworkInternal.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return requestCellularNetworkInternal(connectivityManager)
    }

    /**
     * 同步网络请求
     *
     * 最多阻塞等待 1.5 秒，网络一旦就绪立即返回；不能在主线程调用。
     */
    private fun requestCellularNetworkInternal(connectivityManager: ConnectivityManager): Network? {
        // 严禁在主线程调用此方法，因为包含 latch.await()
        if (Looper.getMainLooper().isCurrentThread) {
            // latch.await below would freeze the UI thread for up to 1.5 s, so the main thread
            // gets null instead.
            Logger.e(TAG, "❌ requestCellularNetworkInternal 在主线程调用，直接返回 null 以避免 ANR")
            return null
        }

        return try {
            // Clearing the process binding lets the default route leave the bound network before
            // the request is filed.
            if (connectivityManager.boundNetworkForProcess != null) {
                Logger.d(TAG, "🔥 临时解除网络绑定，激活移动网络...")
                connectivityManager.bindProcessToNetwork(null)

                // 每 50ms 检查一次，最多 3 次
                for (i in 0 until 3) {
                    // This polls at most three times with two 50 ms sleeps, about 100 ms in total.
                    // The request is filed whether or not cellular became active.
                    val linkProps = connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
                    if (linkProps != null && linkProps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Logger.d(TAG, "✅ 移动网络已激活（检查${i + 1}次）")
                        break
                    }
                    if (i < 2) {
                        // Interruption restores the flag and stops polling. latch.await then
                        // throws InterruptedException, the catch below logs it, and null is
                        // returned.
                        try { Thread.sleep(50) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
                    }
                }
            }

            // Cellular transport and INTERNET are both required, so Wi‑Fi can never satisfy this
            // request.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // The callback thread writes result before countDown. A completed await therefore sees
            // the written value.
            var result: Network? = null
            val latch = CountDownLatch(1)
            val callback = object : ConnectivityManager.NetworkCallback() {
                // The transport is checked again so that only a cellular network releases the
                // latch early.
                override fun onAvailable(network: Network) {
                    val cap = connectivityManager.getNetworkCapabilities(network)
                    if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Logger.d(TAG, "✅ 移动网络已可用: $network")
                        result = network
                        latch.countDown()
                    }
                }
                // This fires when the request's own 2000 ms timeout expires without a match.
                override fun onUnavailable() {
                    Logger.w(TAG, "⚠️ 移动网络不可用")
                    latch.countDown()
                }
            }

            try {
                // 已确认不在主线程，可以阻塞等待
                connectivityManager.requestNetwork(request, callback, 2000)
                // False means the wait timed out, and result stays null unless onAvailable already
                // ran.
                if (!latch.await(1500, TimeUnit.MILLISECONDS)) {
                    Logger.w(TAG, "⚠️ 等待移动网络超时，返回null让调用者稍后重试")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "请求移动网络失败: ${e.message}")
            } finally {
                try {
                    // Unregistering also releases the request, so the cellular network is not held
                    // past this call.
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (e: Exception) {
                    // Ignore unregister errors
                }
            }
            // This holds the cellular network from onAvailable, or null on timeout, unavailability
            // or an exception.
            result
        } catch (e: Exception) {
            Logger.e(TAG, "主动请求移动网络异常", e)
            null
        }
    }

    /**
     * E-Paper设备专用：选择设备网络
     * 始终使用E-Paper的AP热点网络
     * @return E-Paper热点网络，如果未找到则返回null
     */
    fun selectDeviceNetwork(context: Context): Network? {
        // Exceptions return null, the same as "not found".
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The scan returns the first match in allNetworks order.
            val allNetworks = connectivityManager.allNetworks

            // 查找有E-Paper网段IP（192.168.3.x）的WiFi网络
            for (network in allNetworks) {
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
                // Only Wi‑Fi networks are candidates; a cellular network with a matching address
                // is ignored.
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue

                // ⚠️ **关键**: 检查IP地址是否是192.168.3.x段
                val linkProperties = connectivityManager.getLinkProperties(network)
                if (linkProperties != null) {
                    // This uses the same prefix test as isCurrentNetworkDeviceHotspot, but with no
                    // VALIDATED check. A validated Wi‑Fi on 192.168.3.x is still returned here.
                    val hasDeviceIp = linkProperties.linkAddresses.any { linkAddress ->
                        linkAddress.address.hostAddress?.startsWith("192.168.3.") == true
                    }

                    if (hasDeviceIp) {
                        val deviceIp = linkProperties.linkAddresses
                            .find { it.address.hostAddress?.startsWith("192.168.3.") == true }
                            ?.address?.hostAddress
                        // The address is looked up again only for logging.
                        Logger.d(TAG, "✅ 找到E-Paper热点网络: $deviceIp")
                        return network
                    }
                }
            }

            // Null tells the caller the device hotspot is not among the current networks.
            Logger.w(TAG, "⚠️ 未找到E-Paper热点网络")
            null
        } catch (e: Exception) {
            Logger.e(TAG, "选择设备网络异常", e)
            null
        }
    }

    /**
     * 获取网络类型描述（用于调试）
     */
    fun getNetworkTypeDescription(context: Context, network: Network): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Missing capabilities, for example after a disconnect, give "Unknown".
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown"

            // Checks run in order, so a network reporting both cellular and Wi‑Fi transports is
            // labelled as mobile data.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
                else -> "其他"
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }
}
