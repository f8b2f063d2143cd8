package com.calnolia.xtplushpaper.wifi

/**
 * WiFi配置参数
 */
data class WiFiConfig(
    val ssid: String,
    val password: String = "",
    val isCurrentConnection: Boolean = false
)
