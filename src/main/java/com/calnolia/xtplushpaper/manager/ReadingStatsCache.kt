/*
 * Keeps raw reading-progress records as Gson JSON and precomputed reading-minute totals in a
 * private SharedPreferences file, and reads them back with freshness checks. Saving progress
 * stamps last_update_time, which drives the one-hour test in isCacheValid and the expiry warning
 * in getReadingProgress; stale progress is still returned. Saving stats stamps a yyyyMMdd integer
 * instead, and the day, week and month getters compare it with today, this Monday and the first of
 * the month, returning 0 when it falls outside. getCacheStats gathers every getter into one
 * snapshot.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Calendar

/**
 * 阅读进度与统计数据缓存管理类
 */
class ReadingStatsCache(private val context: Context) {
    companion object {
        private const val TAG = "ReadingStatsCache"
        private const val PREFS_NAME = "reading_stats_cache"

        // 缓存键
        private const val KEY_READING_PROGRESS_LIST = "reading_progress_list"  // 阅读进度原始数据列表
        /**
         * Holds the yyyyMMdd integer written by saveComputedStats; reads default to 0 when no
         * stats were saved, which fails the today check and is below every period start, so all
         * three minute getters return 0.
         */
        private const val KEY_STATS_DATE = "stats_date"

        // 缓存有效期（1小时）
        private const val CACHE_VALIDITY_MS = 60 * 60 * 1000L
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

    /**
     * 缓存阅读进度原始数据
     */
    fun saveReadingProgress(progressList: List<ReadingProgressItem>) {
        try {
            val progressJson = gson.toJson(progressList)

            // The list and its timestamp go in one editor, so they are stored together; apply
            // writes to disk in the background.
            prefs.edit()
                .putString(KEY_READING_PROGRESS_LIST, progressJson)
                .putLong("last_update_time", System.currentTimeMillis())
                .apply()

            Logger.d(TAG, "✅ 阅读进度已缓存: ${progressList.size}条记录")
        } catch (e: Exception) {
            Logger.e(TAG, "缓存阅读进度失败", e)
        }
    }

    /**
     * 读取缓存的阅读进度原始数据（过期时仍返回，仅记录警告）
     */
    fun getReadingProgress(): List<ReadingProgressItem>? {
        try {
            // A missing key returns null, which callers can tell apart from a cached empty list.
            val progressJson = prefs.getString(KEY_READING_PROGRESS_LIST, null) ?: return null

            val lastUpdate = prefs.getLong("last_update_time", 0L)
            // Example: saved 61 minutes ago gives 3,660,000 ms, above 3,600,000, so only a warning
            // is logged and the data is still parsed and returned.
            if (System.currentTimeMillis() - lastUpdate > CACHE_VALIDITY_MS) {
                Logger.w(TAG, "⚠️ 缓存已过期，建议重新获取")
            }

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ReadingProgressItem objects rather than untyped maps.
            val type = object : TypeToken<List<ReadingProgressItem>>() {}.type
            val progressList: List<ReadingProgressItem> = gson.fromJson(progressJson, type)

            Logger.d(TAG, "✅ 从缓存读取阅读进度: ${progressList.size}条记录")
            return progressList
        } catch (e: Exception) {
            Logger.e(TAG, "读取缓存失败", e)
            return null
        }
    }

    // 缓存统计数据
    fun saveComputedStats(
        todayMinutes: Int,
        weekMinutes: Int,
        monthMinutes: Int,
        totalBooks: Int
    ) {
        // Stats saves do not touch last_update_time, so isCacheValid reflects only progress saves.
        val currentDateInt = getCurrentDateInt()
        prefs.edit()
            .putInt("today_minutes", todayMinutes)
            .putInt("week_minutes", weekMinutes)
            .putInt("month_minutes", monthMinutes)
            .putInt("total_books", totalBooks)
            .putInt(KEY_STATS_DATE, currentDateInt)
            .apply()

        Logger.d(
            TAG,
            "✅ 统计数据已缓存: 今日${todayMinutes}分, 本周${weekMinutes}分, 本月${monthMinutes}分, 日期=$currentDateInt"
        )
    }

    /**
     * 获取今日阅读时长
     */
    fun getTodayMinutes(): Int {
        val cacheDate = prefs.getInt(KEY_STATS_DATE, 0)
        val currentDateInt = getCurrentDateInt()
        val cacheMinutes = prefs.getInt("today_minutes", 0)

        Logger.d(TAG, "🔥 getTodayMinutes检查: 缓存日期=$cacheDate, 当前日期=$currentDateInt, 缓存分钟=$cacheMinutes")

        // Exact match only: minutes saved on any earlier day give a different integer and read as
        // 0.
        if (cacheDate != currentDateInt) {
            Logger.w(TAG, "⚠️ 缓存日期不匹配: 缓存=$cacheDate, 当前=$currentDateInt，今日数据返回0")
            return 0
        }
        Logger.d(TAG, "✅ 日期匹配，返回今日数据: ${cacheMinutes}分")
        return cacheMinutes
    }

    /**
     * 获取本周阅读时长
     */
    fun getWeekMinutes(): Int {
        // 检查缓存日期是否在本周范围内
        val cacheDate = prefs.getInt(KEY_STATS_DATE, 0)
        val weekStartDateInt = getWeekStartDateInt()
        val cacheMinutes = prefs.getInt("week_minutes", 0)

        Logger.d(TAG, "🔥 getWeekMinutes检查: 缓存日期=$cacheDate, 本周开始=$weekStartDateInt, 缓存分钟=$cacheMinutes")

        // Only a lower bound is checked; comparing yyyyMMdd integers orders dates correctly even
        // when this Monday falls in the previous month or year.
        if (cacheDate < weekStartDateInt) {
            Logger.w(TAG, "⚠️ 缓存日期不在本周: 缓存=$cacheDate, 本周开始=$weekStartDateInt，本周数据返回0")
            return 0
        }
        Logger.d(TAG, "✅ 缓存在本周内，返回本周数据: ${cacheMinutes}分")
        return cacheMinutes
    }

    /**
     * 获取本月阅读时长
     */
    fun getMonthMinutes(): Int {
        // 检查缓存日期是否在本月范围内
        val cacheDate = prefs.getInt(KEY_STATS_DATE, 0)
        val monthStartDateInt = getMonthStartDateInt()
        val cacheMinutes = prefs.getInt("month_minutes", 0)

        Logger.d(TAG, "🔥 getMonthMinutes检查: 缓存日期=$cacheDate, 本月开始=$monthStartDateInt, 缓存分钟=$cacheMinutes")

        if (cacheDate < monthStartDateInt) {
            Logger.w(TAG, "⚠️ 缓存日期不在本月: 缓存=$cacheDate, 本月开始=$monthStartDateInt，本月数据返回0")
            return 0
        }
        Logger.d(TAG, "✅ 缓存在本月内，返回本月数据: ${cacheMinutes}分")
        return cacheMinutes
    }

    /**
     * 获取总书籍数量
     */
    fun getTotalBooks(): Int {
        // No date check here, so the book count survives day, week and month changes until
        // overwritten or cleared.
        return prefs.getInt("total_books", 0)
    }

    // 当前日期，格式 yyyyMMdd
    private fun getCurrentDateInt(): Int {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Example: month 3, day 7 adds 300 + 7, so the result is year*10000 + 307 and sorts
        // chronologically.
        return year * 10000 + month * 100 + day
    }

    private fun getWeekStartDateInt(): Int {
        val calendar = Calendar.getInstance()
        // With Monday as first day, setting DAY_OF_WEEK to MONDAY moves back to this week's Monday
        // even on Sunday; a Sunday-first calendar would move Sunday forward instead.
        calendar.firstDayOfWeek = Calendar.MONDAY
        // 设置为本周一 (Calendar.MONDAY = 2)
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return year * 10000 + month * 100 + day
    }

    private fun getMonthStartDateInt(): Int {
        val calendar = Calendar.getInstance()
        // 设置为本月第一天
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        // The day is fixed at 1 to match the set call above.
        return year * 10000 + month * 100 + 1
    }

    /**
     * 检查缓存是否有效（1小时内）
     */
    fun isCacheValid(): Boolean {
        val lastUpdate = getLastUpdateTime()
        // 0 means progress was never saved or the cache was cleared.
        if (lastUpdate == 0L) return false

        val isValid = System.currentTimeMillis() - lastUpdate <= CACHE_VALIDITY_MS
        Logger.d(TAG, "缓存状态: ${if (isValid) "有效" else "过期"}")
        return isValid
    }

    /**
     * 获取最后更新时间
     */
    fun getLastUpdateTime(): Long {
        return prefs.getLong("last_update_time", 0L)
    }

    /**
     * 清除所有缓存
     */
    fun clearCache() {
        // Removes progress, timestamp and stats alike; afterwards getReadingProgress returns null,
        // the minute getters 0 and isCacheValid false.
        prefs.edit().clear().apply()
        Logger.d(TAG, "✅ 阅读统计缓存已清除")
    }

    // 获取缓存的统计数据（包含日期检查）
    fun getCacheStats(): CacheStats {
        // Each getter reads the preferences and the calendar separately; isValid describes
        // progress freshness, not the stats date.
        return CacheStats(
            todayMinutes = getTodayMinutes(),
            weekMinutes = getWeekMinutes(),
            monthMinutes = getMonthMinutes(),
            totalBooks = getTotalBooks(),
            lastUpdateTime = getLastUpdateTime(),
            isValid = isCacheValid()
        )
    }

    // 缓存统计数据读取
    data class CacheStats(
        val todayMinutes: Int,
        val weekMinutes: Int,
        val monthMinutes: Int,
        val totalBooks: Int,
        val lastUpdateTime: Long,
        val isValid: Boolean
    )
}
