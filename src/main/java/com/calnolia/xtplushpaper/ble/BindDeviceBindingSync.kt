/*
 * Sends the binding update for the device's ID through AuthManager, then clears its bound-devices
 * cache, with any error only logged.
 */
package com.calnolia.xtplushpaper.ble

import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun bindDeviceBindingSync(
        authMgr: AuthManager,
        device: BoundDevice,
        fragment: BleWiFiPasswordFragment
) {
    // The cache is cleared only if the update returns normally; any thrown error is caught here,
    // logged as a warning, and not rethrown.
    runCatching {
        authMgr.updateDeviceBinding(device.deviceId, null, true)
        authMgr.clearBoundDevicesCache()
    }
            .onFailure { e ->
                Logger.w(fragment.tag, "同步选中状态到服务端失败: ${e.message}")
            }
}
