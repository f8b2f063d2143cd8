/*
 * Tells the server that the fragment's current selectedDeviceId is the selected device.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 同步选中狀態到服務端
 *
 * 失败结果只会被记录，不会向上抛出。
 */
internal suspend fun DeviceBindingFragment.syncSelectedState() {
    // Call only once selectedDeviceId is set; when it is null, the !! operator throws
    // NullPointerException before any request is sent.
    authManager.updateDeviceBinding(
        deviceId = selectedDeviceId!!,
        nickname = null,
        selected = true
    ).onFailure { exception ->
        Logger.w(fragmentTag, "同步选中状态到服务端失败: ${exception.message}")
    }
}
