package com.calnolia.xtplushpaper.utils

import android.content.Context
import android.net.wifi.WifiManager
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.DeviceConfig
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络诊断工具
 */
class NetworkDiagnostic(private val context: Context) {

    private val tag = "NetworkDiagnostic"
    /**
     * Resolved once from the application context and reused by every diagnostic call.
     */
    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * 获取完整的网络诊断信息
     */
    suspend fun getDiagnosticInfo(): NetworkDiagnosticResult = withContext(Dispatchers.IO) {
        val wifiInfo = wifiManager.connectionInfo
        // Android reports SSIDs wrapped in double quotes, so they are stripped before comparing
        // with "E-Paper". The value falls back to "未知" when there is no connection info.
        val currentSSID = wifiInfo?.ssid?.replace("\"", "") ?: "未知"
        // Missing connection info yields 0, which formats as 0.0.0.0.
        val ipInt = wifiInfo?.ipAddress ?: 0
        val currentIP = formatIpAddress(ipInt)

        Logger.d(tag, "开始网络诊断...")
        Logger.d(tag, "当前SSID: $currentSSID")
        Logger.d(tag, "当前IP: $currentIP")

        // 检查核心通信端口
        val canAccessDevice = testConnection("192.168.3.3", 80)

        // 检查SSID匹配
        val isTargetSSID = currentSSID == "E-Paper"

        // 生成诊断消息
        val diagnosticMessage = generateDiagnosticMessage(
            currentSSID = currentSSID,
            currentIP = currentIP,
            canAccessDevice = canAccessDevice
        )

        // isTargetNetwork comes from DeviceConfig's check of the formatted IP, independent of the
        // message's own prefix test.
        NetworkDiagnosticResult(
            currentSSID = currentSSID,
            currentIP = currentIP,
            isTargetSSID = isTargetSSID,
            isTargetNetwork = DeviceConfig.isInTargetNetwork(currentIP),
            canAccessTarget = canAccessDevice,
            diagnosticMessage = diagnosticMessage
        )
    }

    /**
     * 测试是否能连接到指定主机端口
     */
    private suspend fun testConnection(host: String, port: Int): Boolean = try {
        Logger.d(tag, "测试连接到 $host:$port")
        val socket = Socket()
        // use closes the socket even when connect throws, and connect gives up after 5000 ms.
        socket.use { it.connect(InetSocketAddress(host, port), 5000) }
        Logger.d(tag, "连接成功")
        true
    } catch (e: Exception) {
        Logger.e(tag, "连接失败: ${e.message}")
        false
    }

    /**
     * 生成诊断消息
     */
    private fun generateDiagnosticMessage(
        currentSSID: String,
        currentIP: String,
        canAccessDevice: Boolean
    ): String {
        val sb = StringBuilder()
        sb.appendLine(context.getString(R.string.network_diagnostic_result))
        sb.appendLine(context.getString(R.string.network_diagnostic_current_wifi, currentSSID))
        sb.appendLine(context.getString(R.string.network_diagnostic_current_ip, currentIP))

        // Only the first failing check is reported, in this order: wrong SSID, then an IP outside
        // 192.168.3., then an unreachable device.
        if (currentSSID != "E-Paper") {
            sb.appendLine(context.getString(R.string.network_diagnostic_not_connected, "E-Paper"))
            sb.appendLine(context.getString(R.string.network_diagnostic_please_connect, "E-Paper"))
        } else if (!currentIP.startsWith("192.168.3.")) {
            sb.appendLine(context.getString(R.string.network_diagnostic_ip_wrong))
            sb.appendLine(context.getString(R.string.network_diagnostic_ip_expected, currentIP))
        } else if (!canAccessDevice) {
            sb.appendLine(context.getString(R.string.network_diagnostic_cannot_connect))
            sb.appendLine(context.getString(R.string.network_diagnostic_check_device, "192.168.3.3"))
        } else {
            sb.appendLine(context.getString(R.string.network_diagnostic_connection_ok))
            sb.appendLine(context.getString(R.string.network_diagnostic_can_push))
        }

        return sb.toString()
    }

    /**
     * 格式化IP地址为点分十进制
     */
    private fun formatIpAddress(ipAddress: Int): String {
        // The first octet sits in the lowest byte, so bytes are emitted low to high. For example,
        // 0x0103A8C0 becomes 192.168.3.1.
        return "%d.%d.%d.%d".format(
            (ipAddress and 0xff),
            (ipAddress shr 8 and 0xff),
            (ipAddress shr 16 and 0xff),
            (ipAddress shr 24 and 0xff)
        )
    }
}
