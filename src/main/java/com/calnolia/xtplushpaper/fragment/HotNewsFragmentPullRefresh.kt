/*
 * Reloads RSS with the true flag for pull-to-refresh; if that throws, logs it and calls once more.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun HotNewsFragment.pullRefreshRss() {
    try {
        Logger.d("HotNewsFragment", "📰 下拉刷新RSS（自动使用有互联网的Network：移动网络优先）")
        loadRssNews(true)
    } catch (e: Exception) {
        // A second failure is not caught and reaches the caller.
        Logger.e("HotNewsFragment", "下拉刷新异常", e)
        // 即使出错也尝试加载
        loadRssNews(true)
    }
}
