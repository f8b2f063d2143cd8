/*
 * Suspends while passing the SSID and password to DeviceAPI and returns its Result unchanged.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.api.DeviceAPI

internal suspend fun DeviceSystemSettingsFragment.sendWiFiConfig(deviceAPI: DeviceAPI, ssid: String, password: String): Result<Boolean> {
    return deviceAPI.sendWiFiConfig(ssid, password)
}
