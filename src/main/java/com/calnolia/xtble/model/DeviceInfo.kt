package com.calnolia.xtble.model

/**
 * 设备信息数据类。
 */
data class DeviceInfo(
    val manufacturer: String? = null,
    val firmwareVersion: String? = null,
    val modelNumber: String? = null,
    val serialNumber: String? = null,
    val hardwareRevision: String? = null,
    val softwareRevision: String? = null,
    val deviceId: String? = null
)
