/*
 * Recomputes reading stats from the given progress list, logs the cache's today and week minute
 * counts, then shows a success toast.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 刷新阅读统计的内部逻辑类。
 */
internal class ReadingStatsRefresh(
    private val fragment: ImportFragment,
    private val progressList: List<ReadingProgressItem>
) {

    suspend fun refresh() {
        fragment.calculateAndDisplayStats(progressList)

        // The cache is read after the calculation so the log shows its state once that call
        // returns.
        val updatedCache = fragment.readingStatsCache
        val updatedStats = updatedCache.getCacheStats()
        Logger.d(
            fragment.fragmentTag,
            "🔥 刷新后缓存数据: 今日=${updatedStats.todayMinutes}分, 本周=${updatedStats.weekMinutes}分"
        )

        fragment.showToast(fragment.getString(R.string.import_fragment_reading_stats_updated))
    }
}
