/*
 * Logs the WiFi failure, shows the failed status, then closes the connection dialog three seconds
 * later.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.delay

internal suspend fun DeviceSystemSettingsFragment.showConnectFailure() {
    Logger.e(fragmentTag, "WiFi连接失败")
    showWiFiConnectionStatus(getString(R.string.dialog_system_settings_wifi_status_connect_failed), true)

    // 3秒后关闭弹窗
    delay(3000L)
    // If the coroutine is cancelled during the delay, this dismiss never runs.
    wifiConnectionDialog?.dismiss()
}
