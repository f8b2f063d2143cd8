/*
 * Marks a device as selected on the server, then clears the cached list of bound devices.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 更新設備綁定狀態
 */
internal suspend fun DeviceBindingFragment.updateBindingAndRefreshCache(device: BoundDevice): Result<Unit> {
    // runCatching turns an exception from either call into a failure Result, which is logged and
    // returned rather than thrown.
    return runCatching {
        authManager.updateDeviceBinding(deviceId = device.deviceId, nickname = null, selected = true)
        authManager.clearBoundDevicesCache()
    }.onFailure { exception ->
        Logger.w(fragmentTag, "同步选中状态到服务端失败: ${exception.message}")
    }
}
