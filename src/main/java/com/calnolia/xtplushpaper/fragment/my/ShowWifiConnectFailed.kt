/*
 * Ends a request with a WiFi-connection-failure error, hiding the loading dialog and re-enabling
 * the submit button.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * WiFi连接失败
 */
internal fun AskReadFragment.showWifiConnectFailed() {
    if (!isAdded) return

    // ✅ 隐藏等待弹窗
    hideLoadingDialog()

    btnSubmit.isEnabled = true
    btnSubmit.alpha = 1.0f
    val msg = getStringSafe(R.string.file_manager_wifi_connect_failed) ?: return
    showError(msg)
}
