package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

// Shows the connection error for a few seconds, then closes the dialog.
internal suspend fun DeviceSystemSettingsFragment.wiFiConnectionErrorFlow(e: Exception) {
    // With no safe message, the empty-string resource fills the placeholder.
    val errorText = getSafeErrorMessage(e) ?: getString(R.string.empty_string)
    val errorMessage = getString(
        R.string.dialog_system_settings_wifi_status_connect_error,
        errorText
    )
    showWiFiConnectionStatus(errorMessage, true)

    // The error stays visible 3 seconds.
    kotlinx.coroutines.delay(3000)
    wifiConnectionDialog?.dismiss()
}
