/*
 * Holds one snapshot of device storage, SD card, WiFi, language and update-time values, and turns
 * them into Chinese display strings. Each describe method reads only the constructor fields,
 * except getLastUpdateTimeFormatted, which also reads the system clock.
 * getStorageStatusDescription builds on getStorageUsagePercentage, so both always agree on the
 * same usage figure.
 */
package com.calnolia.xtplushpaper.model

import java.util.Locale

/**
 * 系统信息模型
 * 用于显示设备存储信息和系统状态
 */
data class SystemInfo(
    /**
     * 文件系统类型
     */
    val fileSystemType: String,

    /**
     * 文件系统状态是否正常
     */
    val fileSystemOk: Boolean,

    /**
     * 总存储空间（字节）
     */
    val totalBytes: Long,

    /**
     * 已使用空间（字节）
     */
    val usedBytes: Long,

    /**
     * 可用空间（字节）
     */
    val freeBytes: Long,

    /**
     * 设备ID
     */
    val deviceId: String,

    /**
     * SD卡是否启用
     */
    val sdCardEnabled: Boolean,

    /**
     * SD卡频率（MHz）
     */
    val sdCardFrequency: Int,

    /**
     * 长按时间
     */
    val longPressTime: Int,

    /**
     * 系统语言
     */
    val language: String,

    /**
     * WiFi SSID
     */
    val wifiSSID: String,

    /**
     * WiFi IP地址
     */
    val wifiIP: String,

    /**
     * 信息更新时间戳
     */
    val lastUpdateTime: Long
) {
    /**
     * 获取格式化的存储空间大小
     */
    fun formatStorageSize(bytes: Long): String {
        return when {
            // Thresholds use binary units, for example 1,572,864 bytes is under 1024³ but at least
            // 1024², so it prints "1.5 MB"; String.format without a Locale uses the default locale
            // for the decimal mark.
            bytes >= 1024 * 1024 * 1024 -> String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    /**
     * 获取存储使用率百分比
     */
    fun getStorageUsagePercentage(): Float {
        // A zero or negative total gives 0 instead of dividing by zero; the result is not clamped,
        // so usedBytes above totalBytes gives more than 100.
        return if (totalBytes > 0) {
            (usedBytes.toFloat() / totalBytes.toFloat()) * 100f
        } else {
            0f
        }
    }

    /**
     * 获取存储状态描述
     */
    fun getStorageStatusDescription(): String {
        val usage = getStorageUsagePercentage()
        // Branches are tested top-down, so 75% falls in the 70 band and anything from 90 up in the
        // first.
        return when {
            usage >= 90f -> "存储空间不足"
            usage >= 70f -> "存储空间紧张"
            usage >= 50f -> "存储空间适中"
            else -> "存储空间充足"
        }
    }

    /**
     * 获取SD卡状态描述
     */
    fun getSDCardStatusDescription(): String {
        return if (sdCardEnabled) {
            "SD卡已启用 (${sdCardFrequency}MHz)"
        } else {
            "SD卡未启用"
        }
    }

    /**
     * 获取WiFi状态描述
     */
    fun getWiFiStatusDescription(): String {
        // An empty SSID and the literal "未连接" placeholder both count as disconnected.
        return if (wifiSSID != "未连接" && wifiSSID.isNotEmpty()) {
            "$wifiSSID ($wifiIP)"
        } else {
            "未连接WiFi"
        }
    }

    /**
     * 获取语言显示名称
     */
    fun getLanguageDisplayName(): String {
        // Upper-casing with Locale.ROOT makes the match case-insensitive, so "zh-cn" also matches;
        // unknown codes come back as given.
        return when (language.uppercase(Locale.ROOT)) {
            "ZH-CN" -> "简体中文"
            "EN" -> "English"
            "JA" -> "日本語"
            else -> language
        }
    }

    /**
     * 获取最后更新时间的格式化字符串
     */
    fun getLastUpdateTimeFormatted(): String {
        val currentTime = System.currentTimeMillis()
        // Integer division truncates, for example an update 125 seconds ago gives 125 and shows
        // "2分钟前更新"; a timestamp in the future gives a negative value and lands in the first
        // branch.
        val diffSeconds = (currentTime - lastUpdateTime) / 1000

        return when {
            diffSeconds < 60 -> "刚刚更新"
            diffSeconds < 3600 -> "${diffSeconds / 60}分钟前更新"
            diffSeconds < 86400 -> "${diffSeconds / 3600}小时前更新"
            else -> "${diffSeconds / 86400}天前更新"
        }
    }

    /**
     * 获取文件系统状态描述
     */
    fun getFileSystemStatusDescription(): String {
        return if (fileSystemOk) {
            "文件系统正常"
        } else {
            "文件系统异常"
        }
    }
}
