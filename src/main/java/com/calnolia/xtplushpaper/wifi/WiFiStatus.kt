package com.calnolia.xtplushpaper.wifi

/**
 * FAILED marks a failed attempt, separate from simply being DISCONNECTED.
 */
enum class WiFiStatus {
    DISCONNECTED,  // 未连接
    CONNECTING,    // 连接中
    CONNECTED,     // 已连接
    FAILED         // 连接失败
}
