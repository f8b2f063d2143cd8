package com.calnolia.xtplushpaper.manager

/**
 * Wi-Fi 连接失败监听器
 */
interface WiFiConnectionFailureListener {
    /**
     * 需要用户手动连接热点
     */
    fun onRequireHotspotConnection(taskId: String)

    /**
     * Wi-Fi 连接失败
     */
    fun onWiFiConnectionFailed(retryCount: Int)
}
