/*
 * After a WiFi connection succeeds, shows a status message, moves the step indicator, then saves
 * or loads system settings depending on isSaving before closing the dialog.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.delay

/**
 * WiFi连接处理 - 连接成功后的处理逻辑
 */

internal suspend fun DeviceSystemSettingsFragment.handleWiFiConnectionSuccess(isSaving: Boolean) {
    // 连接成功
    Logger.d(fragmentTag, "WiFi连接成功")
    val successMsg = if (isSaving) {
        getString(R.string.dialog_system_settings_wifi_status_success_saving)
    } else {
        getString(R.string.dialog_system_settings_wifi_status_success_loading)
    }
    showWiFiConnectionStatus(successMsg)

    updateStepIndicator(1)

    // 继续保存或加载
    if (isSaving) {
        Logger.d(fragmentTag, "WiFi连接成功，开始保存系统设置")
        saveSystemSettings()
    } else {
        Logger.d(fragmentTag, "WiFi连接成功，开始加载系统设置")
        loadSystemSettings()
    }

    // 延迟关闭弹窗
    delay(2000)
    // Step 2 appears two seconds after the save or load call returns, and the dialog closes one
    // second later, so three seconds in all.
    updateStepIndicator(2)
    delay(1000)
    wifiConnectionDialog?.dismiss()
}
