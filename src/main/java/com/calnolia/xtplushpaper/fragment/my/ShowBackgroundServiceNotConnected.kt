/*
 * Ends a request with a background-service-not-connected error, restoring the submit button first.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 后台服务未连接错误
 */
internal fun AskReadFragment.showBackgroundServiceNotConnected() {
    if (!isAdded) return

    // ✅ 隐藏等待弹窗
    hideLoadingDialog()

    btnSubmit.isEnabled = true
    btnSubmit.alpha = 1.0f
    // A null message leaves the button restored and the dialog hidden, but shows no error.
    val msg = getStringSafe(R.string.ask_read_background_service_not_connected) ?: return
    showError(msg)
}
