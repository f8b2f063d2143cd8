/*
 * Sets the loading status to the WiFi-preparing message with the value 2.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 更新WiFi准备中状态
 */
internal fun AskReadFragment.updateWifiPreparing() {
    // Returns before any resource lookup when the fragment is not added.
    if (!isAdded) return
    val msg = getStringSafe(R.string.ask_read_status_wifi_preparing) ?: return
    updateLoadingStatus(msg, 2)
}
