package com.calnolia.xtplushpaper.config

/**
 * 设备显示信息集中管理，便于所有组件复用
 */
data class DeviceProfile(
    val deviceType: String,
    val displayName: String,
    val width: Int,
    val height: Int
)
