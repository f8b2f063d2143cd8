package com.calnolia.xtplushpaper.model

/**
 * 设备文件系统项目
 * 表示设备上的文件或文件夹
 */
data class DeviceFileItem(
    val name: String,
    val path: String,
    val size: Long,
    val isDirectory: Boolean,
    val lastModified: Long = 0L
)
