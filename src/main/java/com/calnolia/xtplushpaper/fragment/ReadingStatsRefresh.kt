/*
 * Recomputes reading stats from the given progress list, then reads the cache back to log today's
 * and this week's minutes, and finally shows a short toast.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.widget.Toast
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 根据阅读进度计算并显示阅读统计
 * 然后记录缓存中的统计数据并提示用户已更新
 */
internal suspend fun ImportFragment.refreshReadingStats(
    progressList: List<ReadingProgressItem>,
    ctx: Context,
)
{
    calculateAndDisplayStats(progressList)

    // The cache is read only after the calculation step, so the logged numbers are whatever it
    // holds once that step finishes.
    val cachedStats = readingStatsCache.getCacheStats()
    Logger.d(
        fragmentTag,
        "🔥 刷新后缓存数据: 今日=${cachedStats.todayMinutes}分, 本周=${cachedStats.weekMinutes}分"
    )

    Toast.makeText(ctx, getString(R.string.import_fragment_reading_stats_updated), Toast.LENGTH_SHORT).show()
}
