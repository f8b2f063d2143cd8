/*
 * Refreshes the bound-device list, bypassing any cache, and writes a summary into the fragment's
 * status view. Three devices, for instance, are formatted into device_bind_count, while an empty
 * or null list shows the no-device text.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.utils.Logger

internal class AppSettingsFragmentUpdateDeviceBindingDisplay1(
    private val authManager: AuthManager,
    private val fragment: AppSettingsFragment
) {
    suspend operator fun invoke() {
        try {
            val result = authManager.getBoundDevices(forceRefresh = true)
            if (result.isSuccess) {
                val devices = result.getOrNull() ?: emptyList()
                if (fragment.isAdded) {
                    val displayText = if (devices.isNotEmpty()) {
                        fragment.getString(R.string.device_bind_count, devices.size)
                    } else {
                        fragment.getString(R.string.device_bind_no_device)
                    }
                    fragment.tvDeviceBindingStatus.text = displayText
                }
            }
            // This check runs independently of the success branch, so a failed result shows the
            // load-failed text. An exception thrown by the call itself is only logged and leaves
            // the text unchanged.
            if (result.exceptionOrNull() != null && fragment.isAdded) {
                fragment.tvDeviceBindingStatus.text = fragment.getStringSafe(R.string.device_bind_load_failed)
            }
        } catch (e: Exception) {
            Logger.e(fragment.getFragmentTag(), "更新设备绑定显示异常", e)
        }
    }
}
