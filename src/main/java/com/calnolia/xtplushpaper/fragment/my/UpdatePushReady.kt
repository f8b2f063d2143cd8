/*
 * Sets the loading status to the push-ready message, with the same value 2 as the WiFi updates.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 更新推送准备中状态
 */
internal fun AskReadFragment.updatePushReady() {
    if (!isAdded) return
    val msg = getStringSafe(R.string.ask_read_status_push_ready) ?: return
    updateLoadingStatus(msg, 2)
}
