/*
 * Maps device type strings to display profiles with fixed resolutions, and looks up the profile
 * for the device currently selected in DeviceManager. Blank or unknown types give null, which
 * callers can replace with the default profile.
 */
package com.calnolia.xtplushpaper.config

import android.content.Context

import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * CalnoLia 设备显示规格定义：记录 deviceType 到分辨率的映射，集中管理以复用精确配置
 */
object DeviceDisplayConfig {

    private const val TAG = "DeviceDisplayConfig"

    private val profiles = mapOf(
        "ESP32C3" to DeviceProfile(
            deviceType = "ESP32C3",
            displayName = "X4",
            width = 480,
            height = 800
        ),
        "ESP32C3-X3" to DeviceProfile(
            deviceType = "ESP32C3-X3",
            displayName = "X3",
            width = 528,
            height = 792
        ),
        "ESP32C3-X4" to DeviceProfile(
            deviceType = "ESP32C3-X4",
            displayName = "X4二代",
            width = 480,
            height = 800
        )
    )

    fun getProfileFor(deviceType: String?): DeviceProfile? {
        if (deviceType.isNullOrBlank()) {
            return null
        }
        // Underscores become hyphens, so "ESP32C3_X3" finds the "ESP32C3-X3" entry; letter case
        // must still match exactly.
        val normalized = deviceType.replace('_', '-')
        return profiles[normalized]
    }

    fun getCurrentProfile(context: Context): DeviceProfile? {
        return try {
            val manager = DeviceManager.getInstance(context)
            val deviceType = manager.getSelectedDeviceType()
            val profile = getProfileFor(deviceType)
            if (profile == null && !deviceType.isNullOrBlank()) {
                Logger.w(TAG, "未知的 deviceType: $deviceType，使用默认分辨率")
            }
            profile
        } catch (e: Exception) {
            Logger.e(TAG, "获取当前设备显示配置失败", e)
            null
        }
    }

    fun getDefaultProfile(): DeviceProfile {
        // With the map as defined, the ESP32C3 entry is returned; the literal profile is used only
        // if that key were absent.
        return profiles["ESP32C3"] ?: DeviceProfile("DEFAULT", "X4", 480, 800)
    }
}
