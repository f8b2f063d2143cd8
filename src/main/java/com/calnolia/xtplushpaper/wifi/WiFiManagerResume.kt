/*
 * Tells the task queue singleton to resume tasks paused because WiFi dropped; any exception is
 * logged and swallowed, so the caller carries on.
 */
package com.calnolia.xtplushpaper.wifi

import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * WiFi 可用时恢复热点暂停任务
 */
internal fun WiFiManager.resumeWiFiPausedTasksOnAvailable() {
    // 恢复因WiFi断开而暂停的任务
    try {
        TaskQueueManager.getInstance(context).resumeWiFiPausedTasks()
    } catch (e: Exception) {
        Logger.e(tag, "恢复热点暂停任务失败", e)
    }
}
