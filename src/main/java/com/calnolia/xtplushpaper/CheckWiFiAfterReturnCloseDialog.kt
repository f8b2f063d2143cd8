/*
 * Dismisses the stored WiFi-failure dialog only while it is visible, clears its reference, then
 * shows a toast saying the E-Paper task is paused.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun MainActivity.closeWiFiFailureDialogForUnconnectedEPaper() {
    // A dialog that is stored but hidden is left as is, reference included.
    val dialog = currentWiFiFailureDialog ?: return

    if (dialog.isShowing) {
        Logger.d(activityTag, "✅ 关闭WiFi连接失败弹窗（用户未连接E-Paper WiFi）")
        dialog.dismiss()
        currentWiFiFailureDialog = null

        // 显示暂停任务的 Toast 提示
        showToast(getString(R.string.main_wifi_task_paused, "E-Paper"))
    }
}
