/*
 * Marks a bound device as selected on the server, then clears the cached bound-device list, and
 * returns any failure as a Result.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 同步设备选中状态到服务端
 */
internal suspend fun MainActivity.syncDeviceBindingSelection(device: BoundDevice): Result<Unit> {
    return runCatching {
        // IP 传 null，只更新选中状态
        authManager.updateDeviceBinding(
            device.deviceId,
            null,
            true
        )
        // Reached only if the update call returns without throwing; otherwise the cache is kept
        // and the error is logged.
        authManager.clearBoundDevicesCache()
    }.onFailure { e ->
        Logger.e(activityTag, "同步选中状态到服务端失败: ${e.message}")
    }
}
