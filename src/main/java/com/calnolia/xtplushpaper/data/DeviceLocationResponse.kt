package com.calnolia.xtplushpaper.data

/**
 * 坐标上报响应
 */
data class DeviceLocationResponse(
    val success: Boolean,
    val message: String?
)
