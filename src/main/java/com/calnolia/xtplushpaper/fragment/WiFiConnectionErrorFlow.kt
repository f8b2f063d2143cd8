/*
 * Shows the error from a failed WiFi connection in the settings dialog, keeps it visible for three
 * seconds, then dismisses the dialog.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R
import kotlinx.coroutines.delay

/**
 * WiFi连接处理 - 连接失败的错误处理
 */

internal suspend fun DeviceSystemSettingsFragment.handleWiFiConnectionError(e: Exception) {
    // 异常
    val errorMsg = e.message ?: getString(R.string.empty_string)
    showWiFiConnectionStatus(getString(R.string.dialog_system_settings_wifi_status_connect_error, errorMsg), true)
    delay(3000)
    wifiConnectionDialog?.dismiss()
}
