/*
 * Runs after a WiFi connection succeeds: it shows a success message, marks step 1, then saves or
 * loads the system settings according to isSaving, marks step 2 and closes the dialog, so it must
 * be called from a coroutine.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

// Reports the successful connection, then saves or loads the settings and closes the dialog.
internal suspend fun DeviceSystemSettingsFragment.wiFiConnectionSuccessFlow(isSaving: Boolean) {
    Logger.d(fragmentTag, "WiFi连接成功")

    val successMessage = if (isSaving) {
        getString(R.string.dialog_system_settings_wifi_status_success_saving)
    } else {
        getString(R.string.dialog_system_settings_wifi_status_success_loading)
    }
    showWiFiConnectionStatus(successMessage)

    updateStepIndicator(1)

    if (isSaving) {
        Logger.d(
            fragmentTag,
            "WiFi连接成功，开始保存系统设置"
        )
        saveSystemSettings()
    } else {
        Logger.d(
            fragmentTag,
            "WiFi连接成功，开始加载系统设置"
        )
        loadSystemSettings()
    }

    // Pauses 2000 ms so step 1 stays visible before advancing; step 2 then shows for 1000 ms.
    kotlinx.coroutines.delay(2000)

    updateStepIndicator(2)

    kotlinx.coroutines.delay(1000)
    // Safe call skips dismissing when no dialog is set.
    wifiConnectionDialog?.dismiss()
}
