/*
 * Periodically pulls reading progress from the E-Paper through the background service and caches
 * the raw list plus derived today, week and month totals. startAutoSync starts one loop on an IO
 * scope that runs syncAllData when WiFi is up and then sleeps 30 minutes. syncNow runs the same
 * path once in the caller's coroutine. syncReadingStats sends no request while the cache is valid
 * or the phone is off the E-Paper's WiFi. stopAutoSync allows a later restart, while cleanup also
 * cancels the scope.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 数据同步管理器
 * 定时从E-Paper同步数据，并自动缓存到本地
 */
class DataSyncManager(
    private val context: Context,
    private val backgroundService: UnifiedBackgroundService
) {
    
    companion object {
        private const val TAG = "DataSyncManager"
        /**
         * 1,800,000 ms, which the start log prints as 1800 seconds.
         */
        private const val SYNC_INTERVAL_MS = 30 * 60 * 1000L  // 每30分钟同步一次
        private const val MIN_SYNC_INTERVAL_MS = 5 * 60 * 1000L  // 最小间隔5分钟
    }
    
    /**
     * Its validity check decides whether a sync sends any request at all.
     */
    private val readingStatsCache = ReadingStatsCache(context)
    
    // 书籍缓存
    private val bookmarkCache = BookmarkCache(context)
    
    private var syncJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * 启动自动同步服务
     */
    fun startAutoSync() {
        // A second call while the loop runs launches nothing; stopAutoSync clears syncJob so a
        // later start passes this guard.
        if (syncJob?.isActive == true) {
            Logger.d(TAG, "自动同步已在运行中")
            return
        }
        
        Logger.d(TAG, "✅ 启动自动同步服务（间隔: ${SYNC_INTERVAL_MS / 1000}秒）")
        
        // The first sync runs at once. The delay sits outside the try, so cancelling during the
        // wait ends the loop instead of being logged as a sync error.
        syncJob = syncScope.launch {
            while (isActive) {
                try {
                    // 检查WiFi连接
                    if (backgroundService.isWiFiConnected()) {
                        Logger.d(TAG, "🔄 开始自动同步数据...")
                        syncAllData()
                    } else {
                        Logger.d(TAG, "⏸️ WiFi未连接，跳过本次同步")
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "自动同步异常", e)
                }
                
                // 等待下次同步
                delay(SYNC_INTERVAL_MS)
            }
        }
    }
    
    /**
     * 停止自动同步服务
     */
    fun stopAutoSync() {
        Logger.d(TAG, "🛑 停止自动同步服务")
        syncJob?.cancel()
        syncJob = null
    }
    
    /**
     * 立即同步一次
     */
    suspend fun syncNow() {
        Logger.d(TAG, "🔄 手动触发数据同步")
        syncAllData()
    }
    
    /**
     * 同步所有数据
     */
    private suspend fun syncAllData() {
        try {
            // 同步阅读统计
            syncReadingStats()
            
            Logger.d(TAG, "✅ 数据同步完成")
        } catch (e: Exception) {
            Logger.e(TAG, "数据同步失败", e)
        }
    }
    
    /**
     * 同步阅读统计数据
     */
    private suspend fun syncReadingStats() {
        try {
            // 检查缓存是否还有效
            if (readingStatsCache.isCacheValid()) {
                Logger.d(TAG, "📦 阅读统计缓存有效，跳过同步")
                return
            }
            
            // 检查是否连接到E-Paper
            if (!backgroundService.isConnectedToEPaperWiFi()) {
                Logger.d(TAG, "未连接到E-Paper，跳过同步（避免弹窗）")
                return
            }
            
            // 从E-Paper获取阅读进度（单次请求）
            val result = backgroundService.getReadingProgress()
            
            if (result != null && result.isSuccess) {
                // A successful Result without a value is stored as an empty list, giving zero for
                // every total.
                val progressList = result.getOrNull() ?: emptyList()
                
                // 保存到缓存
                readingStatsCache.saveReadingProgress(progressList)
                
                // 直接计算并保存
                val todayMinutes = calculateTodayMinutes(progressList)
                val weekMinutes = calculateWeekMinutes(progressList)
                val monthMinutes = calculateMonthMinutes(progressList)
                // Entries sharing a bookName count once, e.g. A, A, B gives 2.
                val totalBooks = progressList.distinctBy { it.bookName }.size
                
                readingStatsCache.saveComputedStats(todayMinutes, weekMinutes, monthMinutes, totalBooks)
                
                Logger.d(TAG, "✅ 阅读统计已同步: ${progressList.size}条记录")
            } else {
                Logger.w(TAG, "⚠️ 获取阅读统计失败")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "同步阅读统计异常", e)
        }
    }
    
    /**
     * 计算今日阅读时间
     */
    private fun calculateTodayMinutes(progressList: List<ReadingProgressItem>): Int {
        // This is midnight today in the default time zone. An item adds its whole readTimeMinutes
        // once its lastReadTime is at or after this.
        val now = java.util.Calendar.getInstance()
        now.set(java.util.Calendar.HOUR_OF_DAY, 0)
        now.set(java.util.Calendar.MINUTE, 0)
        now.set(java.util.Calendar.SECOND, 0)
        now.set(java.util.Calendar.MILLISECOND, 0)
        val todayStart = now.timeInMillis
        
        // Minutes are summed as Long and narrowed to Int only at the end.
        return progressList
            .filter { it.lastReadTime >= todayStart }
            .sumOf { it.readTimeMinutes.toLong() }
            .toInt()
    }
    
    /**
     * 计算本周阅读时间
     */
    private fun calculateWeekMinutes(progressList: List<ReadingProgressItem>): Int {
        val now = java.util.Calendar.getInstance()
        // 周一作为一周的开始，否则周日会被算到下周一
        now.firstDayOfWeek = java.util.Calendar.MONDAY
        // On a Wednesday at 15:00 this yields Monday 00:00 two days earlier, and on a Sunday it
        // moves back six days.
        now.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
        now.set(java.util.Calendar.HOUR_OF_DAY, 0)
        now.set(java.util.Calendar.MINUTE, 0)
        now.set(java.util.Calendar.SECOND, 0)
        now.set(java.util.Calendar.MILLISECOND, 0)
        val weekStart = now.timeInMillis
        
        return progressList
            .filter { it.lastReadTime >= weekStart }
            .sumOf { it.readTimeMinutes.toLong() }
            .toInt()
    }
    
    /**
     * 计算本月阅读时间
     */
    private fun calculateMonthMinutes(progressList: List<ReadingProgressItem>): Int {
        val now = java.util.Calendar.getInstance()
        // Any time on the 20th gives the 1st at midnight. Today's start is never before the week's
        // or month's start, so items counted today also count there.
        now.set(java.util.Calendar.DAY_OF_MONTH, 1)
        now.set(java.util.Calendar.HOUR_OF_DAY, 0)
        now.set(java.util.Calendar.MINUTE, 0)
        now.set(java.util.Calendar.SECOND, 0)
        now.set(java.util.Calendar.MILLISECOND, 0)
        val monthStart = now.timeInMillis
        
        return progressList
            .filter { it.lastReadTime >= monthStart }
            .sumOf { it.readTimeMinutes.toLong() }
            .toInt()
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        stopAutoSync()
        // After this, a startAutoSync would launch into the cancelled scope and its loop would not
        // run.
        syncScope.cancel()
    }
}
