/*
 * Sends a new nickname for one device to the server and reports the outcome with a toast.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.BoundDevice

/**
     * 重命名设备
     *
     */
    internal suspend fun DeviceBindingFragment.renameDevice(device: BoundDevice, newName: String) {
        authManager.updateDeviceBinding(
            deviceId = device.deviceId,
            nickname = newName,
            selected = null
        ).onSuccess {
            // Both isAdded checks skip the UI work once the fragment is detached, since getString
            // needs an attached context.
            if (isAdded) {
                showToast(getString(R.string.device_bind_rename_success))
                loadDeviceList()
            }
        }.onFailure { e ->
            if (isAdded) {
                // Uses the load-failed string when the error has no message.
                showToast(e.message ?: getString(R.string.device_bind_load_failed))
            }
        }
}
