/*
 * Reloads RSS with default arguments; if that throws, logs it and calls once more.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun HotNewsFragment.retryRss() {
    try {
        Logger.d("HotNewsFragment", "📰 重试加载RSS（自动使用有互联网的Network：移动网络优先）")
        loadRssNews()
    } catch (e: Exception) {
        // The second call's exception is not caught here.
        Logger.e("HotNewsFragment", "重试加载异常", e)
        // 即使出错也尝试加载一次
        loadRssNews()
    }
}
