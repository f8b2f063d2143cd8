package com.calnolia.xtplushpaper.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Handler
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// This file shows part 7 of 9 of the WiFiManager class. This part handles disconnecting
// from the E-Paper hotspot, both immediately and as a suspending operation, and the
// cleanup that goes with it. Members declared in other parts and used here:
//   fun stopLanMonitoring()
//   fun enableLanDetection()
//   fun clearSmartDisconnectJob()
//   fun getCurrentSSID(): String?
//   private fun scheduleAutoDisconnect(delayMs: Long = 300000L)  (default: 5 minutes)
class WiFiManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: WiFiManager? = null

        fun getInstance(context: Context): WiFiManager {
            return instance ?: synchronized(this) {
                // Double-checked locking: instance is @Volatile, so a second caller sees the
                // finished object. Only the application context is kept, so the singleton never
                // holds an Activity.
                instance ?: WiFiManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // 保存WiFi Network引用
    @Volatile
    private var currentWifiNetwork: Network? = null

    // 保存NetworkCallback引用（用于注销）
    @Volatile
    private var currentNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * OkHttpClient实例（AP模式，用于设备通信）
     */
    @Volatile
    private var deviceOkHttpClient: OkHttpClient? = null

    private val tag = Config.getWiFiTag()
    private var autoDisconnectHandler: Handler? = null

    // 后台协程作用域（LAN监控及通知设备等后台任务）
    private val lanMonitorScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun disconnectWiFi() {
        try {
            Logger.d(tag, "断开WiFi连接")

            // 判断当前连接的是否是E-Paper WiFi
            val currentSSID = getCurrentSSID()
            // 使用== 运算符，编译器会自动生成对equals()的调用
            val isConnectedToDeviceAP = currentSSID == "E-Paper" ||
                                       currentSSID == "E-Paper" ||
                                       currentSSID?.equals("E-Paper", ignoreCase = true) == true ||
                                       currentSSID?.equals("E-Paper", ignoreCase = true) == true

            // On the E-Paper network this only logs. Everything below still runs, and the Wi-Fi
            // link itself is never dropped in this method.
            if (isConnectedToDeviceAP) {
                Logger.d(tag, "⚠️ 当前连接的是E-Paper WiFi ($currentSSID)，跳过断开操作")
                Logger.d(tag, "💡 只清理本地资源，不断开WiFi连接")
            }

            // 恢复自动LAN检测
            enableLanDetection()

            // A null token removes every pending callback, including any scheduled
            // auto-disconnect.
            autoDisconnectHandler?.removeCallbacksAndMessages(null)
            autoDisconnectHandler = null

            clearSmartDisconnectJob()
            stopLanMonitoring()

            // ✅ 清理OkHttp连接池和资源（但不断开WiFi）
            deviceOkHttpClient?.let { client ->
                client.connectionPool?.evictAll()
            }
            deviceOkHttpClient = null

            // ✅ 注销NetworkCallback
            currentNetworkCallback?.let { callback ->
                try {
                    // This throws if the callback was never registered. The error is caught so the
                    // rest of the cleanup continues, and the reference is cleared either way.
                    connectivityManager.unregisterNetworkCallback(callback)
                    Logger.d(tag, "✅ 已注销NetworkCallback")
                } catch (e: Exception) {
                    Logger.w(tag, "注销NetworkCallback失败: ${e.message}")
                }
                currentNetworkCallback = null
            }

            // ✅ 未使用bindProcessToNetwork，无需解绑系统级Network绑定
            Logger.d(tag, "💡 无需解绑（未使用bindProcessToNetwork）")

            // 清理Network引用（但不解绑）
            currentWifiNetwork = null

        } catch (e: Exception) {
            // Errors are logged, not rethrown; steps after the failing one are skipped.
            Logger.e(tag, "断开WiFi连接异常", e)
        }
    }

    /**
     * 主动断开与 E-Paper 热点的连接，通知设备切换到 AP 模式。
     */
    fun forceDisconnectFromHotspot(reason: String? = null) {
        // The reason is appended only when non-null, e.g. "timeout" becomes " (timeout)".
        Logger.d(tag, "🔌 准备主动断开E-Paper热点${reason?.let { " ($it)" } ?: ""}")
        try {
            clearSmartDisconnectJob()

            // 通知设备切换回 AP 模式（重启 AP）
            lanMonitorScope.launch {
                try {
                    val result = DeviceAPI.getInstance(context).restartAPMode(delaySeconds = 5)
                    if (result.isSuccess) {
                        Logger.d(tag, "✅ 设备AP重启命令已发送，将在${5}秒后重启AP")
                    } else {
                        Logger.w(tag, "⚠️ 设备AP重启命令发送失败: ${result.exceptionOrNull()?.message}")
                    }
                } catch (e: Exception) {
                    Logger.w(tag, "⚠️ 调用restartAPMode异常: ${e.message}")
                }
            }

            // 执行WiFi断开
            wifiManager.disconnect()
            Logger.d(tag, "✅ 已调用wifiManager.disconnect()")
        } catch (e: Exception) {
            Logger.e(tag, "手动断开WiFi失败", e)
        } finally {
            // Local cleanup runs even if disconnect() throws.
            disconnectWiFi()
        }
    }

    /**
     * 挂起版本的断开方法，用于协程中的阻塞等待
     */
    suspend fun forceDisconnectFromHotspotSuspend(reason: String? = null) {
        withContext(Dispatchers.IO) {
            Logger.d(tag, "🔌 [Suspend] 准备主动断开E-Paper热点${reason?.let { " ($it)" } ?: ""}")
            try {
                clearSmartDisconnectJob()

                // 通知设备切换回 AP 模式
                try {
                    val result = DeviceAPI.getInstance(context).restartAPMode(delaySeconds = 5)
                    if (result.isSuccess) {
                        Logger.d(tag, "✅ [Suspend] 设备AP重启命令已发送，将在${5}秒后重启AP")
                        // 调用restartAPMode后短暂延迟（500ms）
                        delay(500)
                    } else {
                        Logger.w(tag, "⚠️ [Suspend] 设备AP重启命令发送失败: ${result.exceptionOrNull()?.message}")
                        Logger.d(tag, "💡 继续断开手机端WiFi连接")
                    }
                } catch (e: Exception) {
                    Logger.w(tag, "⚠️ [Suspend] 调用restartAPMode异常: ${e.message}")
                    Logger.d(tag, "💡 继续断开手机端WiFi连接")
                }

                // 在主线程上执行断开并等待其完成
                withContext(Dispatchers.Main) {
                    disconnectWiFi()
                }
            } finally {
                // 无论成功、失败或取消，都执行清理
                disconnectWiFi()
            }
        }
    }

}
