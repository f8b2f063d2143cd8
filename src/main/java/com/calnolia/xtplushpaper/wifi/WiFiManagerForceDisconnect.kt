/*
 * Asks the system WiFi service to drop the current connection; any exception is logged instead of
 * thrown.
 */
package com.calnolia.xtplushpaper.wifi

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 手动断开WiFi
 */
internal fun WiFiManager.forceDisconnectWiFi() {
    try {
        @Suppress("DEPRECATION")
        wifiManager.disconnect()
        Logger.d(tag, "✅ [Suspend] 已调用wifiManager.disconnect()")
    } catch (e: Exception) {
        Logger.e(tag, "[Suspend] 手动断开WiFi失败", e)
    }
}
