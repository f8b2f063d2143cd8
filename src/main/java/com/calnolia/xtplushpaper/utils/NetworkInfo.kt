package com.calnolia.xtplushpaper.utils

/**
 * 网络信息数据类
 */
data class NetworkInfo(
    val ssid: String,
    val localIP: String,
    val gatewayIP: String,
    val subnetMask: String
)
