/*
 * Asks authManager for bound devices and returns true for a non-empty list, false otherwise, or
 * null when the lookup throws.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 检查是否有绑定设备
 * @return 是否有绑定设备，null 表示检查失败
 */
suspend fun LoginActivity.checkBoundDeviceOnCreate(): Boolean? {
    return try {
        val result = authManager.getBoundDevices()
        // A failed Result and an empty list both give false.
        result.getOrNull()?.isNotEmpty() == true
    } catch (e: Exception) {
        Logger.e(activityTag, "检查绑定设备状态异常: ${e.message}", e)
        null
    }
}
