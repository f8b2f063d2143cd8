package com.calnolia.xtble.model

/**
 * WiFi 网络信息数据类。
 */
data class WiFiNetwork(
    val ssid: String,
    val rssi: Int? = null,
    val encrypted: Boolean = true
)
