package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.ReadingStatsCache
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.WiFiState
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.TimeFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 导入页面Fragment
 * 负责展示阅读统计信息
 */
class ImportFragment : BaseServiceFragment() {

    // WiFi状态监听器
    override fun onWiFiStateChanged(state: WiFiState) {
        super.onWiFiStateChanged(state)
        // 更新连接相关的视图
        if (isAdded && view != null) {
            updateConnectionDependentViews()
        }
    }

    private lateinit var ivRegionIcon: ImageView

    private lateinit var tvTotalReadTime: TextView
    private lateinit var tvTotalBooks: TextView
    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var btnDeviceFileManager: LinearLayout
    private lateinit var btnDeviceSystemSettings: LinearLayout
    private lateinit var btnBookmarks: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout

    /**
     * This must be assigned before any load method runs; reading it unassigned throws.
     */
    lateinit var readingStatsCache: ReadingStatsCache

    /**
     * 更新地区图标显示
     * - 国区：显示中国图标
     * - 国际：显示其他地区图标
     * - 其他：隐藏图标
     */
    private fun updateRegionIcon() {
        val ctx = ctxOrNull() ?: return

        val isDomestic = RegionSelectionManager.isDomestic(ctx)
        val isInternational = RegionSelectionManager.isInternational(ctx)

        // Domestic is checked first, so it wins if both region checks return true.
        if (isDomestic) {
            ivRegionIcon.visibility = View.VISIBLE
            ivRegionIcon.setImageResource(R.drawable.ic_region_china_small)
        } else if (isInternational) {
            ivRegionIcon.visibility = View.VISIBLE
            ivRegionIcon.setImageResource(R.drawable.ic_region_other_small)
        } else {
            ivRegionIcon.visibility = View.GONE
        }
    }

    /**
     * 更新与连接状态相关的视图
     */
    private fun updateConnectionDependentViews() {
        val ctx = ctxOrNull() ?: return

        val isHotspot = DeviceEndpointProvider.isHotspotMode(ctx)

        // The file manager shows in both modes. Transfer history shows only in cloud mode, and the
        // stats, settings and bookmark entries only in hotspot mode.
        if (isHotspot) {
            // 热点模式：显示阅读统计
            readingStatsContainer.visibility = View.VISIBLE

            // 显示设备文件管理、系统设置、书签入口
            btnDeviceFileManager.visibility = View.VISIBLE
            btnDeviceSystemSettings.visibility = View.VISIBLE
            btnBookmarks.visibility = View.VISIBLE

            // 传输历史：热点模式隐藏
            btnTransferHistory.visibility = View.GONE

            Logger.d(getFragmentTag(), "✅ 热点模式：显示阅读统计/文件管理/阅星曈远程配置/书签入口")
        } else {
            // 云端模式：显示文件管理，隐藏阅读统计
            readingStatsContainer.visibility = View.GONE

            // 显示设备文件管理，隐藏系统设置、书签入口
            btnDeviceFileManager.visibility = View.VISIBLE
            btnDeviceSystemSettings.visibility = View.GONE
            btnBookmarks.visibility = View.GONE

            // 传输历史：云端模式显示
            btnTransferHistory.visibility = View.VISIBLE

            Logger.d(getFragmentTag(), "☁️ 云端模式：显示文件管理，隐藏阅读统计/阅星曈远程配置/书签入口")
        }
    }

    /**
     * 加载阅读统计信息
     */
    private fun loadReadingStats() {
        // The context is captured here and reused inside the coroutine, which re-checks isAdded
        // before touching views.
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
            return
        }

        // 显示缓存的阅读统计
        lifecycleScope.launch {
            // 再次检查Fragment附着状态，防止在异步操作前已分离
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
                return@launch
            }

            try {
                // 显示缓存的数据（如果有）
                val cachedProgress = readingStatsCache.getReadingProgress()
                // A null or empty cache falls back to the default stats instead of showing zero
                // totals.
                if (!cachedProgress.isNullOrEmpty()) {
                    // For example, three records of 600, 1200 and 0 seconds give 1800 seconds and
                    // a count of 3. Records with zero time still count as books.
                    val totalReadTimeSeconds = cachedProgress.sumOf { it.readTimeSeconds }
                    val booksCount = cachedProgress.size

                    // 使用工具方法格式化总时长
                    val formattedTime = TimeFormatUtils.formatTotalReadTime(ctx, totalReadTimeSeconds)

                    Logger.d(getFragmentTag(), "✅ 显示缓存的阅读统计: 总时长=$formattedTime（${totalReadTimeSeconds}秒），书籍数=$booksCount")

                    tvTotalReadTime.text = formattedTime
                    tvTotalBooks.text = getString(R.string.import_total_books_format, booksCount)
                } else {
                    Logger.d(getFragmentTag(), "❌ 无缓存数据，显示默认统计")
                    // 无缓存时显示默认值
                    showDefaultReadingStats()
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "加载阅读统计异常", e)
                showDefaultReadingStats()
            }
        }
    }

    /**
     * 带连接检查的阅读统计加载
     */
    private fun loadReadingStatsWithConnection() {
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
            return
        }

        // 立即显示缓存 + 后台提交TaskQueueManager刷新
        // 1. 先显示缓存的统计数据（快速响应）
        lifecycleScope.launch {
            // 再次检查Fragment附着状态，防止在异步操作前已分离
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过加载阅读统计")
                return@launch
            }

            // 显示缓存的统计数据
            val cachedProgress = readingStatsCache.getReadingProgress()
            if (!cachedProgress.isNullOrEmpty()) {
                Logger.d(getFragmentTag(), "显示缓存数据")
                val totalTime = cachedProgress.sumOf { it.readTimeSeconds }
                val booksCount = cachedProgress.size

                tvTotalReadTime.text = TimeFormatUtils.formatTotalReadTime(ctx, totalTime)
                tvTotalBooks.text = getString(R.string.import_total_books_format, booksCount)
            } else {
                showDefaultReadingStats()
            }
        }

        // 2. 提交TaskQueueManager任务后台刷新数据
        val backgroundSvc = getBackgroundService()
        // The cached stats launched above still display; only the background refresh is skipped.
        if (backgroundSvc == null) {
            Logger.e(getFragmentTag(), "❌ backgroundService未初始化，无法刷新")
            showToast(getString(R.string.import_fragment_service_not_ready))

            return
        }

        Logger.d(getFragmentTag(), "📊 使用Task刷新阅读统计")

        // The millisecond timestamp gives each call its own id, e.g. "load_reading_stats_12345",
        // so repeated refreshes are queued as separate tasks.
        val taskId = "load_reading_stats_${System.currentTimeMillis()}"
        TaskQueueManager.getInstance(ctx).submitTask(
            taskId = taskId,
            taskType = GlobalProgressManager.TaskType.READ_TIME_LOAD,
            taskTitle = getString(R.string.import_fragment_reading_stats_title),
            priority = com.calnolia.xtplushpaper.manager.TaskPriority.HIGH,
            maxRetries = 2
        ) { _taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：刷新阅读统计 ==========")

            try {
                // The property is read again when the task runs rather than reusing backgroundSvc,
                // so a null service at that point throws here, and the catch below reports it as a
                // failed run.
                val service = backgroundService!!
                val result = service.getReadingProgress()

                if (result.isSuccess) {
                    // A successful result with a null value is treated as no records: an empty
                    // list is cached and shown.
                    val readingProgress = result.getOrNull() ?: emptyList()
                    Logger.d(getFragmentTag(), "✅ 获取到 ${readingProgress.size} 条阅读记录")

                    // 缓存数据到ReadingStatsCache
                    readingStatsCache.saveReadingProgress(readingProgress)

                    // UI updates go to the main thread and are tied to the fragment lifecycle, so
                    // they are dropped once that lifecycle is destroyed.
                    lifecycleScope.launch(Dispatchers.Main) {
                        applyReadingStatsFromTask(readingProgress)
                    }
                    // The lambda's Boolean result tells the queue whether this run succeeded.
                    true
                } else {
                    Logger.w(getFragmentTag(), "❌ 获取阅读进度失败")
                    lifecycleScope.launch(Dispatchers.Main) {
                        applyReadingStatsFailure()
                    }
                    false
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "刷新阅读统计异常", e)
                lifecycleScope.launch(Dispatchers.Main) {
                    reportReadingStatsError(e)
                }
                false
            }
        }

        Logger.d(getFragmentTag(), "✅ Task已提交到队列，任务ID: $taskId")
    }


}
