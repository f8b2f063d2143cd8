package com.calnolia.xtplushpaper.data

/**
 * 坐标上报请求
 */
data class DeviceLocationRequest(
    val device_id: String,          // 设备ID
    val lat: String,               // 纬度
    val lon: String                // 经度
)
