/*
 * Sets the loading status to the WiFi-connected, pushing message with the value 2.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 更新WiFi已连接，推送中状态
 */
internal fun AskReadFragment.updateWifiConnectedPushing() {
    if (!isAdded) return
    // This one reads the string with getString, so there is no null result to check.
    val msg = getString(R.string.ask_read_status_wifi_connected_pushing)
    updateLoadingStatus(msg, 2)
}
