/*
 * Checks whether a host answers and whether its HTTP status endpoint responds, and finds a local
 * IPv4 address. Both suspend checks run on the IO dispatcher and turn any exception into false, so
 * callers only ever get a yes or no. The address lookup runs on the caller's thread and falls back
 * to 0.0.0.0.
 */
package com.calnolia.xtplushpaper.utils

import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkTestUtil {

    private val TAG = "NetworkTestUtil"
    /**
     * Built once and reused by every HTTP check, so connecting and each read give up after 5
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    suspend fun testNetworkConnectivity(
        host: String = "192.168.3.3",
        port: Int = 80
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "测试网络连通性: $host:$port")

            val address = InetAddress.getByName(host)
            // Waits at most 5000 ms, so false means no reply in time; a name that cannot be
            // resolved throws above and ends in the catch instead.
            val result = address.isReachable(5000)

            Logger.d(TAG, "Ping结果: $result")
            result
        } catch (e: Exception) {
            Logger.e(TAG, "网络连通性测试失败", e)
            false
        }
    }

    suspend fun testHttpService(
        baseUrl: String = DeviceEndpointProvider.getBaseUrl()
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "测试HTTP服务: $baseUrl")

            val request = Request.Builder()
                .url("$baseUrl/status")
                .get()
                .build()

            // Any 2xx code counts as success, other codes return false without throwing, and use
            // closes the response once the block ends.
            client.newCall(request).execute().use { response ->
                val success = response.isSuccessful

                Logger.d(TAG, "HTTP服务测试结果: $success (状态码: ${response.code})")
                success
            }
        } catch (e: Exception) {
            Logger.e(TAG, "HTTP服务测试失败", e)
            false
        }
    }

    fun getCurrentIpAddress(): String {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order, so with several
            // interfaces up the pick follows the system's order.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        val host = addr.hostAddress
                        Logger.d(TAG, "发现IP地址: $host")
                        return host ?: "0.0.0.0"
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "获取IP地址失败", e)
        }
        // Reached when no address qualifies or enumeration throws.
        return "0.0.0.0"
    }
}
