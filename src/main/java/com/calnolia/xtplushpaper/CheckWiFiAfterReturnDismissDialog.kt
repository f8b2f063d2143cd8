/*
 * Dismisses the stored WiFi-failure dialog only while it is showing, then clears the reference;
 * unlike the E-Paper variant, no toast follows.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun MainActivity.dismissWiFiFailureDialogIfShowing() {
    val dialog = currentWiFiFailureDialog ?: return

    if (dialog.isShowing) {
        Logger.d(activityTag, "✅ 自动关闭WiFi连接失败弹窗")
        dialog.dismiss()
        currentWiFiFailureDialog = null
    }
}
