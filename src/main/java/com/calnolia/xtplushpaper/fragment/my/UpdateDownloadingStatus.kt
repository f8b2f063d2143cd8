/*
 * Sets the loading status to the downloading message, passing the value 1 with it.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 更新下载中状态
 */
internal fun AskReadFragment.updateDownloadingStatus() {
    // Returns before any resource lookup when the fragment is not added.
    if (!isAdded) return
    val msg = getStringSafe(R.string.ask_read_status_downloading) ?: return
    updateLoadingStatus(msg, 1)
}
