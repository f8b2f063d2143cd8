/*
 * Outcome of a Wi-Fi connection attempt: success with an optional Network, or an error message.
 */
package com.calnolia.xtplushpaper.wifi

import android.net.Network

/**
 * WiFi连接结果
 */
sealed class WiFiConnectionResult {
    data class Success(val network: Network?) : WiFiConnectionResult()
    data class Error(val message: String) : WiFiConnectionResult()
}
