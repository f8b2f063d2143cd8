/*
 * Returns the saved WiFi configurations from the WiFiManager instance obtained for the given
 * context.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context

import com.calnolia.xtplushpaper.wifi.WiFiConfig
import com.calnolia.xtplushpaper.wifi.WiFiManager

internal fun DeviceSystemSettingsFragment.loadSavedWiFiList(ctx: Context): List<WiFiConfig> {
    return WiFiManager.getInstance(ctx).getSavedWiFiList()
}
