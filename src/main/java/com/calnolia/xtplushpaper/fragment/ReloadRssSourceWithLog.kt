/*
 * Reloads the RSS news list; when the fragment is not attached, it logs a warning and skips the
 * reload.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun HotNewsFragment.reloadRssSourceWithLog() {
    if (!isAdded) {
        Logger.w("HotNewsFragment", "Fragment\u672a\u9644\u7740\uff0c\u53d6\u6d88\u91cd\u65b0\u52a0\u8f7dRSS")
        return
    }
    loadRssNews()
}
