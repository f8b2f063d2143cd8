/*
 * Updates the binding and clears the device cache on the IO dispatcher, then reloads the device
 * list back on the caller's context.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.data.BoundDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 执行BLE綁定流程
 */
internal suspend fun DeviceBindingFragment.performBleBindingRefresh(device: BoundDevice) {
    withContext(Dispatchers.IO) {
        updateBindingAndRefreshCache(device)
    }
    // Skips the reload when the fragment was detached during the IO work.
    if (isAdded) {
        loadDeviceList()
    }
}
