package com.calnolia.xtplushpaper.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * WiFi网络管理器
 *
 * 核心功能：
 * - 通过WiFi连接Push/Hotspot网络
 * - 强制设备使用Push WiFi网络（绑定Network）
 * - 检查是否连接到Push网络
 *
 * @param context Application上下文，避免内存泄漏
 */
@SuppressLint("MissingPermission")
class WiFiManager(
    private val context: Context,
) {

    private val tag = "WiFiManager"

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager


    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * 当前已连接的Push WiFi网络（用于强制设备使用）
     */
    @Volatile
    private var currentWifiNetwork: Network? = null

    private var autoDisconnectHandler: Handler? = null


    // WiFi状态监听器
    private var wifiStateListener: ((Int) -> Unit)? = null

    @Volatile
    private var smartDisconnectJob: Job? = null

    /**
     * Volatile so a client set or cleared on one thread is seen by requests on another.
     */
    @Volatile
    private var deviceOkHttpClient: OkHttpClient? = null

    /**
     * 设置自动断开定时器
     * 自动断开机制已禁用：仅重建Handler并记录日志，不会实际断开
     */
    private fun scheduleAutoDisconnect(delayMs: Long) {
        // 清除旧的定时器
        autoDisconnectHandler?.removeCallbacksAndMessages(null)

        // No callback is posted; the new handler only lets later resets pass the check in
        // resetAutoDisconnectTimer.
        autoDisconnectHandler = Handler(Looper.getMainLooper())

        Logger.d(
            tag,
            "⏰ [自动断开] 已设置${delayMs / 1000}秒后自动断开E-Paper WiFi（可通过活动重置）"
        )
        Logger.d(tag, "💡 [自动断开] 已禁用自动断开机制，WiFi将保持连接直到用户手动断开")
    }

    /**
     * 重置自动断开定时器（当检测到活动时）
     */
    fun resetAutoDisconnectTimer() {
        // Resets only after a Network is set and a handler exists from an earlier schedule.
        if (currentWifiNetwork != null && autoDisconnectHandler != null) {
            Logger.d(tag, "🔄 [活动检测] 检测到网络活动，重置自动断开计时器")
            // 300000 ms is 300 s, logged as 300 seconds.
            scheduleAutoDisconnect(300000L)
        }
    }

    /**
     * 智能热点延迟断开（该机制已禁用，仅记录日志）
     */
    fun scheduleSmartHotspotDisconnect(reason: String? = null, delayMs: Long = 120_000L) {
        // A null reason adds nothing; reason "x" appends " (x)".
        val detail = reason?.let { " ($it)" }.orEmpty()
        Logger.d(tag, "💡 [智能断开] 已禁用智能断开机制，WiFi将保持连接直到用户手动断开$detail")
    }

    fun cancelSmartHotspotDisconnect(reason: String? = null) {
        // With no pending job there is nothing to cancel, so nothing is logged.
        if (smartDisconnectJob == null) return
        clearSmartDisconnectJob()
        val detail = reason?.let { " ($it)" }.orEmpty()
        Logger.d(tag, "🛑 [智能断开] 已取消延迟断开$detail")
    }

    private fun clearSmartDisconnectJob() {
        smartDisconnectJob?.cancel()
        smartDisconnectJob = null
    }

    fun setCurrentWiFiNetwork(network: Network?) {
        Logger.d(tag, "🔧 手动设置currentWifiNetwork: $network")
        currentWifiNetwork = network
        if (network != null) {
            // 创建或重新创建绑定到此Network的OkHttpClient
            createDeviceOkHttpClient(network)
            Logger.d(tag, "✅ 已为手动设置的Network创建DeviceOkHttpClient")
        } else {
            // 如果网络为空，清除缓存的客户端以避免引用失效的 Network
            deviceOkHttpClient = null
            Logger.d(tag, "✅ 已清除DeviceOkHttpClient")
        }
    }

    /**
     * 检查是否连接到热点模式（E-Paper WiFi）
     * 使用网络能力、IP地址和SSID判断
     *
     * 判断标准:
     * 1. 如果有互联网且网络已验证 → 云端模式连接
     * 2. 如果有互联网但未验证 + IP在192.168.3.* + SSID="E-Paper" → 热点模式
     * 3. 其他情况 → 非热点模式
     */
    fun isConnectedToPushNetwork(): Boolean {
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo == null) {
            Logger.d(tag, "❌ WiFi信息为空")
            return false
        }

        val ipAddress = wifiInfo.ipAddress
        val ipString = formatIpAddress(ipAddress)

        Logger.d(tag, "🔍 WiFi连接状态检查（热点模式仅认 SSID=E-Paper）:")
        Logger.d(tag, "   🌐 IP地址: $ipString")
        Logger.d(tag, "   📊 目标网段: 192.168.3.*")

        // 检查网络能力
        val (hasInternet, isValidated) = checkNetworkCapabilities()
        Logger.d(tag, "   📊 网络能力:")
        Logger.d(tag, "      - NET_CAPABILITY_INTERNET: $hasInternet")
        Logger.d(tag, "      - NET_CAPABILITY_VALIDATED: $isValidated")

        // A validated internet connection is treated as cloud mode and returns false before the IP
        // and SSID checks, so even an address in 192.168.3.* is never taken as the hotspot once
        // validated.
        if (hasInternet && isValidated) {
            Logger.d(tag, "✅ [规则1] 网络已验证（有互联网），判定为云端模式")
            return false
        }

        val isTargetNetwork = isInTargetNetwork(ipAddress)

        // Hotspot mode needs the internet capability without validation and a target-range IP; a
        // network lacking the internet capability falls through to rule 3.
        if (hasInternet && !isValidated && isTargetNetwork) {
            // Quotes and surrounding spaces are stripped before comparing, so a quoted "E-Paper"
            // still matches.
            val ssid = getCurrentSSID()?.replace("\"", "")?.trim()
            // The name must also differ from the location-permission label text, so that label is
            // never taken as a real SSID.
            if (ssid != null && ssid.equals("E-Paper", ignoreCase = true) &&
                ssid != context.getString(R.string.wifi_need_location_permission_label)
            ) {
                Logger.d(tag, "✅ [规则2] 网络未验证 + IP匹配 + SSID=$ssid，判定为热点模式（仅 E-Paper WiFi）")

                // 热点模式已连接，确保 currentWifiNetwork 可用
                ensureNetworkObjectAvailable()
                return true
            } else {
                val ssidDisplay = ssid ?: "无法获取"
                Logger.d(tag, "❌ [规则2] IP在目标网段但 SSID 非 E-Paper（当前: $ssidDisplay），不认定为热点模式")
            }
        }

        Logger.d(tag, "❌ [规则3] 其他情况，判定为非热点模式")
        Logger.d(tag, "   💡 IP匹配: $isTargetNetwork, 有互联网: $hasInternet, 已验证: $isValidated")

        return false
    }

    /**
     * 检查网络能力
     *
     * @return Pair(有互联网, 网络已验证)
     */
    private fun checkNetworkCapabilities(): Pair<Boolean, Boolean> {
        // Any failure here yields (false, false), which makes isConnectedToPushNetwork fall
        // through to rule 3.
        return try {
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                Logger.d(tag, "⚠️ 无法获取活跃网络")
                return Pair(false, false)
            }

            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities == null) {
                Logger.d(tag, "⚠️ 无法获取网络能力")
                return Pair(false, false)
            }

            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            Pair(hasInternet, isValidated)
        } catch (e: Exception) {
            Logger.e(tag, "检查网络能力异常", e)
            Pair(false, false)
        }
    }

    /**
     * 检查设备状态是否可达
     * 使用绑定到Network的OkHttpClient发送HTTP请求，确保请求通过正确的网络接口发送
     * @return 设备状态检查是否成功
     */
    private fun checkDeviceStatusReachable(): Boolean {
        // The specific exceptions are caught before IOException, their parent type, so each keeps
        // its own log message; every failure yields false.
        return try {
            // 通过HTTP请求检查设备可达性，使用固定IP 192.168.3.3
            val statusUrl = "http://192.168.3.3" + "/statusFast"
            Logger.d(tag, "   🔍 请求设备状态: $statusUrl (使用固定IP: 192.168.3.3, 端点: statusFast)")

            // 使用绑定到Network的OkHttpClient
            // 如果deviceOkHttpClient为空，尝试创建临时客户端
            val client = deviceOkHttpClient ?: run {
                val networkToUse = currentWifiNetwork ?: connectivityManager.activeNetwork
                if (networkToUse != null) {
                    Logger.d(tag, "   🔧 创建临时OkHttpClient（使用Network: $networkToUse）")
                    OkHttpClient.Builder()
                        .socketFactory(networkToUse.socketFactory) // 使用Network.socketFactory绑定WiFi接口
                        .connectTimeout(500, TimeUnit.SECONDS)
                        .readTimeout(500, TimeUnit.SECONDS)
                        .build()
                } else {
                    // With no Network at all, the request follows the system default route.
                    Logger.w(tag, "   ⚠️ 无法获取Network对象，使用默认OkHttpClient")
                    OkHttpClient.Builder()
                        .connectTimeout(500, TimeUnit.SECONDS)
                        .readTimeout(500, TimeUnit.SECONDS)
                        .build()
                }
            }

            val request = Request.Builder()
                .url(statusUrl)
                .get()
                .build()

            Logger.d(tag, "   📡 发送HTTP GET请求...")

            val response = client.newCall(request).execute()

            // Only the status is needed, so the body is never read; success means a 2xx code.
            val isSuccess = response.isSuccessful
            val responseCode = response.code
            // Closing releases the connection back to the client even though the body is unused.
            response.close()

            Logger.d(
                tag,
                "   📊 设备状态响应: ${if (isSuccess) "成功" else "失败"} (HTTP $responseCode)"
            )

            isSuccess
        } catch (e: SocketTimeoutException) {
            Logger.w(tag, "   ⏱️ 设备状态请求超时: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：设备未响应或网络延迟")
            false
        } catch (e: ConnectException) {
            Logger.w(tag, "   🔌 设备状态请求连接失败: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：设备未开启或IP地址错误")
            false
        } catch (e: UnknownHostException) {
            Logger.w(tag, "   🌐 设备状态请求主机未知: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：DNS解析失败或网络配置错误")
            false
        } catch (e: IOException) {
            Logger.w(tag, "   📡 设备状态请求IO异常: ${e.message ?: e.javaClass.simpleName}")
            Logger.w(tag, "   💡 可能原因：网络IO错误")
            false
        } catch (e: Exception) {
            Logger.e(tag, "   ❌ 设备状态请求失败: ${e.javaClass.simpleName}", e)
            Logger.w(tag, "   💡 异常消息: ${e.message ?: "无消息"}")
            false
        }
    }

}
