/*
 * Shows a user's total reading time and number of books in two text views. The cache-plus-refresh
 * loader first fills the views from ReadingStatsCache in a coroutine. It then queues a
 * high-priority task that fetches progress from backgroundService, stores it in the cache and
 * posts the result back on the main thread. The cache-only loader just repeats the cache step.
 * Both paths take the total as the sum of readTimeSeconds and the book count as the list size, and
 * show zero defaults when there is nothing to sum. The views and the injected cache are lateinit,
 * so they must be set before any loader runs.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.ReadingStatsCache
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.TimeFormatUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportFragment : BaseServiceFragment() {

    // ========== Views（视图） ==========
    private lateinit var tvTotalReadTime: TextView
    /**
     * Both views are lateinit, so calling a loader before they are assigned throws
     * UninitializedPropertyAccessException instead of showing anything.
     */
    private lateinit var tvTotalBooks: TextView
    // ========== Managers ==========
    @Inject
    lateinit var readingStatsCache: ReadingStatsCache

    // ========== 阅读统计 ==========

    /**
     * 刷新阅读统计（先显示缓存，再提交Task任务）
     */
    private fun loadReadingStatsWithConnection() {
        // The context is read once and reused by the coroutine and the task lambda. When it is
        // null, neither the cached display nor the task submission happens.
        val context = ctxOrNull() ?: run {
            Logger.w(fragmentTag, "Fragment未附着，跳过加载阅读统计")
            return
        }
        // launch returns at once, so the service check and the task submission below do not wait
        // for the cached values to appear.
        lifecycleScope.launch {
            // 异步加载本地缓存的阅读进度并显示
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过加载阅读统计")
                return@launch
            }
            // 直接显示缓存的阅读时间
            val cachedProgress = readingStatsCache.getReadingProgress()
            // A null or empty cache shows the defaults. For example, two cached items of 1200 and
            // 600 seconds give a total of 1800 and a count of 2.
            if (cachedProgress != null && cachedProgress.isNotEmpty()) {
                Logger.d(fragmentTag, "显示缓存数据")
                val totalTime = cachedProgress.sumOf { it.readTimeSeconds }
                val bookCount = cachedProgress.size
                val formattedTime = TimeFormatUtils.formatTotalReadTime(context, totalTime)
                tvTotalReadTime.text = formattedTime
                tvTotalBooks.text = getString(R.string.import_total_books_format, bookCount)
            } else {
                // 降级：显示默认值
                showDefaultReadingStats()
            }
        }


        // 检查服务是否已初始化
        if (backgroundService == null) {
            Logger.e(fragmentTag, "❌ backgroundService未初始化，无法刷新")
            // On this path no task is queued, so whatever the coroutine above put on screen stays
            // there.
            Toast.makeText(context, getString(R.string.import_fragment_service_not_ready), Toast.LENGTH_SHORT).show()
            return
        }

        Logger.d(fragmentTag, "📊 使用Task刷新阅读统计")

        // 生成唯一的任务ID
        val taskId = "load_reading_stats_${System.currentTimeMillis()}"

        // 提交任务到队列管理器
        val taskManager = TaskQueueManager.getInstance(context)
        // The id carries the current millisecond time, so repeated refreshes get distinct ids. The
        // lambda's last expression, true or false, is its result to the queue.
        taskManager.submitTask(
            taskId = taskId,
            taskType = GlobalProgressManager.TaskType.READ_TIME_LOAD,
            description = getString(R.string.import_fragment_reading_stats_title),
            priority = TaskPriority.HIGH,  // 高优先级
            maxRetries = 2
        ) { id ->
            // ========== Task实际执行的逻辑 ==========
            Logger.d(fragmentTag, "========== Task执行：刷新阅读统计 ==========")

            try {
                // The call is reached only when backgroundService was non-null at submit time. A
                // null result and a failed Result both take the failure branch.
                val progressResult = backgroundService!!.getReadingProgress()

                if (progressResult != null && progressResult.isSuccess) {
                    // A successful Result without a value becomes an empty list, so an empty list
                    // is cached and displayed.
                    val progressList = progressResult.getOrNull() ?: emptyList()
                    Logger.d(fragmentTag, "✅ 获取到 ${progressList.size} 条阅读记录")

                    // 保存到缓存
                    readingStatsCache.saveReadingProgress(progressList)
                    // 计算并更新显示
                    lifecycleScope.launch(Dispatchers.Main) {
                        Logger.d(fragmentTag, "✅ showLoadedReadingProgress( progressList ")
                        showLoadedReadingProgress(progressList,context)
                    }
                    // View updates are posted to the main thread through lifecycleScope, and true
                    // is returned without waiting for them to finish.
                    true
                } else {
                    Logger.w(fragmentTag, "❌ 获取阅读进度失败")
                    lifecycleScope.launch(Dispatchers.Main) {
                        showLoadFailure(context)
                    }
                    false
                }
            } catch (e: Exception) {
                // Exceptions stay inside the task: they are logged, shown through showLoadError on
                // the main thread and returned as false.
                Logger.e(fragmentTag, "刷新阅读统计异常", e)
                lifecycleScope.launch(Dispatchers.Main) {
                    showLoadError(context, e)
                }
                false
            }
        }

        Logger.d(fragmentTag, "✅ Task已提交到队列，任务ID: $taskId")
    }

    /**
     * 加载阅读统计（使用本地缓存的统计数据）
     */
    private fun loadReadingStats() {
        // This variant only reads the cache and never touches the service. Unlike the loader
        // above, a failure while reading the cache falls back to the defaults.
        val context = ctxOrNull() ?: run {
            Logger.w(fragmentTag, "Fragment未附着，跳过加载阅读统计")
            return
        }

        // 使用Fragment的lifecycleScope，不依赖Activity
        lifecycleScope.launch {
            // 检查Fragment是否已附着到Activity
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过加载阅读统计")
                return@launch
            }

            try {
                // 从ReadingStatsCache加载缓存的阅读时间
                val cachedProgress = readingStatsCache.getReadingProgress()
                if (cachedProgress != null && cachedProgress.isNotEmpty()) {
                    // 从缓存数据直接计算总时长和书籍数
                    val totalTime = cachedProgress.sumOf { it.readTimeSeconds }
                    val bookCount = cachedProgress.size
                    val formattedTime = TimeFormatUtils.formatTotalReadTime(context, totalTime)

                    Logger.d(fragmentTag, "✅ 显示缓存的阅读统计: 总时长=$formattedTime（${totalTime}秒），书籍数=$bookCount")

                    tvTotalReadTime.text = formattedTime
                    tvTotalBooks.text = getString(R.string.import_total_books_format, bookCount)
                } else {
                    Logger.d(fragmentTag, "❌ 无缓存数据，显示默认统计")
                    showDefaultReadingStats()
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "加载阅读统计异常", e)
                showDefaultReadingStats()
            }
        }
    }

    /**
     * Saves the book count through saveComputedStats with zero weekly, monthly and yearly values
     * before updating the views. The context comes from tvTotalReadTime, so that view must already
     * be set.
     */
    private suspend fun calculateAndDisplayStats(progressList: List<ReadingProgressItem>) {
        // 计算总时长和书籍数
        val totalTime = progressList.sumOf { it.readTimeSeconds }
        val formattedTime = TimeFormatUtils.formatTotalReadTime(tvTotalReadTime.context, totalTime)
        val bookCount = progressList.size

        // 保存计算好的统计数据到缓存
        // 暂时用 0 填充其余统计
        readingStatsCache.saveComputedStats(
            weeklyStats = 0,
            monthlyStats = 0,
            yearlyStats = 0,
            totalBooks = bookCount
        )

        // The view writes are switched to the main thread, because the caller may resume on
        // another dispatcher.
        withContext(Dispatchers.Main) {
            tvTotalReadTime.text = formattedTime
            tvTotalBooks.text = getString(R.string.import_total_books_format, bookCount)

            Logger.d(fragmentTag, "阅读统计更新：总时长=$formattedTime（${totalTime}秒），书籍数=$bookCount")
        }
    }

    /**
     * 将时间戳转换为相对时间描述
     * 例如：刚刚、5分钟前、2小时前、昨天、3天前等
     */
    private fun formatRelativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        val minute = 60 * 1000L
        val hour = 60 * minute
        val day = 24 * hour

        // Examples: a diff of 300,000 ms gives 5 minutes ago, 30 hours gives yesterday, 3.5 days
        // gives 3 days ago, and 8 days falls through to a month-day date.
        return when {
            // A timestamp in the future makes diff negative, which also lands here.
            diff < minute -> getString(R.string.time_just_now)
            diff < hour -> {
                val minutes = (diff / minute).toInt()
                getString(R.string.time_minutes_ago, minutes)
            }
            diff < day -> {
                val hours = (diff / hour).toInt()
                getString(R.string.time_hours_ago, hours)
            }
            diff < 2 * day -> getString(R.string.date_yesterday)
            diff < 7 * day -> {
                val days = (diff / day).toInt()
                getString(R.string.time_days_ago, days)
            }
            else -> {
                // 超过一周，显示具体日期
                val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
                // A new formatter is built on each call. The year is left out, so the same month
                // and day in different years look the same.
                sdf.format(Date(timestamp))
            }
        }
    }

    /**
     * 显示默认的阅读统计（无数据时）
     */
    private fun showDefaultReadingStats() {
        // Used when the cache is null or empty, and in the cache-only loader when the read throws.
        tvTotalReadTime.text = getString(R.string.import_total_read_time_zero)
        tvTotalBooks.text = getString(R.string.import_total_books_zero)
    }

}
