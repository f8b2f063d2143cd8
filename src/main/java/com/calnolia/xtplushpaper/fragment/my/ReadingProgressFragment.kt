/*
 * Shows the signed-in user's reading records as a scrolling list, with a total reading time and a
 * book count above it. Loading starts only once the background service connects, and again on
 * pull-to-refresh or refresh(). Each load first shows any cached records, then queues a
 * high-priority task that asks the service for fresh data, writes it to the cache and replaces the
 * list on the main thread. readingProgressList is the one in-memory copy that the adapter and the
 * totals read from. Error toasts are shown only when no cached data was shown first.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.ReadingProgressAdapter
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.ReadingStatsCache
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.TimeFormatUtils
import kotlinx.coroutines.launch

/**
 * The view fields are lateinit and are set only in onViewCreated, so code that runs before the
 * view exists must check them first, as withStatsView does.
 */
class ReadingProgressFragment : BaseAuthFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var adapter: ReadingProgressAdapter

    private lateinit var readingStatsCache: ReadingStatsCache

    private lateinit var tvTotalReadTime: TextView
    private lateinit var tvTotalBooks: TextView

    /**
     * Each load clears this list and refills it from the cache or the service, and the adapter is
     * then pointed at it again; the totals are always computed from it.
     */
    private val readingProgressList = mutableListOf<ReadingProgressItem>()

    private lateinit var settingsManager: UserSettingsManager

    override fun getFeatureName(): String = getString(R.string.import_fragment_reading_stats_title)

    /**
     * 安全获取Context，避免页面销毁后Context为空的问题
     */
    private fun ctxOrNull(): Context? {
        if (!isAdded) {
            Logger.w(getFragmentTag(), "Fragment未附着，Context不可用")
            return null
        }
        return context ?: run {
            Logger.w(getFragmentTag(), "Context为空，可能Activity已销毁")
            null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reading_progress_watch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.d(getFragmentTag(), "阅读记录页面初始化")
        
        // Without a context nothing below runs, including super.onViewCreated, so the lateinit
        // views stay unset.
        val ctx = context ?: return
        
        // 初始化管理器
        settingsManager = UserSettingsManager(ctx)
        
        // 初始化缓存系统
        readingStatsCache = ReadingStatsCache(ctx)
        
        // 初始化SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        // A pull-to-refresh runs the same load as the first one; loadReadingProgress skips the
        // loading text while the spinner is showing.
        swipeRefreshLayout.setOnRefreshListener {
            loadReadingProgress()
        }

        // 初始化RecyclerView
        recyclerView = view.findViewById(R.id.recyclerViewReadingProgress)
        recyclerView.layoutManager = LinearLayoutManager(context)

        tvTotalReadTime = view.findViewById<TextView>(R.id.tvTotalReadTime)
        tvTotalBooks = view.findViewById<TextView>(R.id.tvTotalBooks)


        // 初始化UI状态
        showLoadingState()
        
        // 创建adapter（不设置点击监听器）
        adapter = ReadingProgressAdapter(readingProgressList, null)
        recyclerView.adapter = adapter

        // 设置Toolbar
        setupToolbar(view)
        
        // Called last, so that if the base class goes on to call onServiceConnected,
        // loadReadingProgress finds the refresh layout, adapter and stats views already set.
        super.onViewCreated(view, savedInstanceState)
    }
    
    /**
     * Data loading waits for this callback because the queued task needs backgroundService.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        
        // 服务连接后加载数据
        loadReadingProgress()
    }

    private fun setupToolbar(view: View) {
        // 返回按钮监听
        view.findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            Logger.d(getFragmentTag(), "点击返回按钮")
            safePopBackStack()
        }
    }
    
    /**
     * 加载阅读记录数据（优先从缓存读取，然后异步更新）
     */
    private fun loadReadingProgress() {
        // Loads in two steps: the cache is shown at once, then a queued task fetches fresh
        // records. The first cache read is captured as cachedData and decides whether later
        // failures show a toast.
        Logger.d(getFragmentTag(), "加载阅读记录")
        
        // 显示加载状态（下拉刷新时不显示）
        if (!swipeRefreshLayout.isRefreshing) {
            showLoadingState()
        }
        
        // 提交高优先级任务到队列，优先从缓存读取
        lifecycleScope.launch {
            try {
                // 1. 优先从缓存读取数据并立即显示
                val cachedData = readingStatsCache.getReadingProgress()
                // An empty cache counts as no cache: the list keeps whatever it showed before, and
                // later failures will show a toast.
                if (cachedData != null && cachedData.isNotEmpty()) {
                    Logger.d(getFragmentTag(), "✅ 使用缓存数据显示阅读记录: ${cachedData.size}条")
                    
                    readingProgressList.clear()
                    readingProgressList.addAll(cachedData)
                    adapter.updateData(readingProgressList)
                    updateStatistics()
                    
                    Logger.d(getFragmentTag(), 
                        "🔍 缓存数据加载后: Adapter.itemCount = ${adapter.itemCount}, RecyclerView.childCount = ${recyclerView.childCount}")
                } else {
                    Logger.d(getFragmentTag(), "无缓存数据")
                }
                
                // 2. 提交高优先级任务到队列，更新最新数据
                val taskId = "load_reading_progress_${System.currentTimeMillis()}"
                // With no context the task can't be queued; the spinner stops and any cached rows
                // stay on screen.
                val ctx = context ?: run {
                    Logger.w(getFragmentTag(), "Context为空，无法提交阅读记录任务")
                    swipeRefreshLayout.isRefreshing = false
                    return@launch
                }
                TaskQueueManager.getInstance(ctx).submitTask(
                    taskId = taskId,
                    taskType = GlobalProgressManager.TaskType.READ_TIME_LOAD,
                    title = getStringSafe(R.string.reading_progress_update_title) ?: try {
                        ctx.getString(R.string.reading_progress_update_title)
                    } catch (e: Exception) {
                        "更新阅读进度"
                    },
                    priority = TaskPriority.HIGH, // 高优先级
                    maxRetries = 3
                ) {
                    // Task body; its Boolean result tells the queue, which was given maxRetries =
                    // 3, whether the load worked: true on success, false on every failure path.
                    com.calnolia.xtplushpaper.utils.Logger.d(getFragmentTag(), "========== Task执行：加载阅读记录 ==========")
                    
                    try {
                        // 检查服务是否可用
                        val service = backgroundService
                        if (service == null) {
                            com.calnolia.xtplushpaper.utils.Logger.e(getFragmentTag(), "服务未连接")
                            // Views are only touched inside launches on the main dispatcher, not
                            // directly in the task body.
                            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                                swipeRefreshLayout.isRefreshing = false
                                // 如果有缓存数据，不显示错误
                                if (cachedData.isNullOrEmpty()) {
                                    getStringSafe(R.string.reading_progress_service_not_connected)?.let { showError(it) }
                                }
                            }
                            // No service means no fetch; if cached rows were shown, the only
                            // visible effect is that the spinner stops.
                            return@submitTask false
                        }
                        
                        com.calnolia.xtplushpaper.utils.Logger.d(getFragmentTag(), "通过UnifiedBackgroundService获取阅读记录")
                        val result = service.getReadingProgress()
                        
                        if (result != null && result.isSuccess) {
                            val stats = result.getOrNull()
                            
                            // 保存到缓存
                            val progressList = stats ?: emptyList()
                            // The cache is written before the detach check, so fresh data is
                            // stored even if the page has already closed.
                            readingStatsCache.saveReadingProgress(progressList)
                            
                            // 在主线程更新UI
                            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                                // 检查Fragment是否已附着，防止页面销毁后操作
                                if (!isAdded) {
                                    com.calnolia.xtplushpaper.utils.Logger.w(getFragmentTag(), "Fragment未附着，跳过阅读记录UI更新")
                                    return@launch
                                }
                                
                                // 在主线程中更新数据
                                readingProgressList.clear()
                                readingProgressList.addAll(progressList)
                                adapter.updateData(readingProgressList)
                                updateStatistics()
                                swipeRefreshLayout.isRefreshing = false
                                com.calnolia.xtplushpaper.utils.Logger.d(getFragmentTag(), "阅读记录加载完成，共 ${readingProgressList.size} 条记录")
                                com.calnolia.xtplushpaper.utils.Logger.d(getFragmentTag(), "Adapter.itemCount = ${adapter.itemCount}")
                                com.calnolia.xtplushpaper.utils.Logger.d(getFragmentTag(), "RecyclerView.childCount = ${recyclerView.childCount}")
                                com.calnolia.xtplushpaper.utils.Logger.d(getFragmentTag(), "RecyclerView.height = ${recyclerView.height}")
                                // For example, a successful fetch of zero records clears the list,
                                // sets the totals to zero and shows the no-records toast.
                                if (readingProgressList.isEmpty()) {
                                    getStringSafe(R.string.reading_progress_no_records)?.let { showError(it) }
                                }
                            }
                            return@submitTask true
                        } else {
                            // 获取阅读记录失败
                            val errorMsg = result?.exceptionOrNull()?.message ?: "获取阅读记录失败"
                            com.calnolia.xtplushpaper.utils.Logger.e(getFragmentTag(), "加载阅读记录失败: $errorMsg")
                            
                            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                                // 检查Fragment是否已附着，防止页面销毁后操作
                                if (!isAdded) {
                                    com.calnolia.xtplushpaper.utils.Logger.w(getFragmentTag(), "Fragment未附着，跳过错误提示")
                                    return@launch
                                }
                                
                                swipeRefreshLayout.isRefreshing = false
                                // Failure toasts are shown only when nothing was cached; if cached
                                // rows are visible, the failure only stops the spinner.
                                if (cachedData.isNullOrEmpty()) {
                                    getStringSafe(R.string.reading_progress_load_failed, errorMsg)?.let { showError(it) }
                                }
                            }
                            return@submitTask false
                        }
                    } catch (e: Exception) {
                        com.calnolia.xtplushpaper.utils.Logger.e(getFragmentTag(), "加载阅读记录异常", e)
                        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                            // 检查Fragment是否已附着，防止页面销毁后操作
                            if (!isAdded) {
                                com.calnolia.xtplushpaper.utils.Logger.w(getFragmentTag(), "Fragment未附着，跳过异常提示")
                                return@launch
                            }
                            
                            swipeRefreshLayout.isRefreshing = false
                            if (cachedData.isNullOrEmpty()) {
                                getStringSafe(R.string.reading_progress_load_exception, e.message ?: getString(R.string.empty_string))?.let { showError(it) }
                            }
                        }
                        return@submitTask false
                    }
                }
                    } catch (e: Exception) {
                        Logger.e(getFragmentTag(), "提交任务异常", e)
                        swipeRefreshLayout.isRefreshing = false
                getStringSafe(R.string.reading_progress_submit_failed, e.message ?: getString(R.string.empty_string))?.let { showError(it) }
            }
        }
    }
    
    /**
     * 显示阅读记录详情对话框
     */
    private fun showReadingProgressDetails(readingItem: ReadingProgressItem) {
        // Uses readTimeFormatted when it is not empty; otherwise the text is built from
        // readTimeSeconds, so a time always appears.
        val details = buildString {
            append("书名: ${readingItem.bookName}\n")

            val formattedReadTime = readingItem.readTimeFormatted
            val displayReadTime = formattedReadTime.ifEmpty {
                TimeFormatUtils.formatReadTime(readingItem.readTimeSeconds)
            }
            append("阅读时间: $displayReadTime\n")
            append("阅读描述: ${readingItem.readTimeDescription}\n")

            append("阅读进度: ${readingItem.readProgress}%\n")
            append("阅读秒数: ${readingItem.readTimeSeconds}秒\n")
        }

        val ctx = context ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，无法显示阅读详情")
            return
        }
        // The title uses the same three-step fallback as the task title.
        AlertDialog.Builder(ctx)
            .setTitle(getStringSafe(R.string.reading_progress_details_title) ?: try {
                ctx.getString(R.string.reading_progress_details_title)
            } catch (e: Exception) {
                "阅读详情"
            })
            .setMessage(details)
            .setPositiveButton(getString(R.string.common_ok), null)
            .show()
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        withStatsView {
            // If the loading string can't be resolved, both labels keep their previous text.
            val loading = getStringSafe(R.string.reading_progress_loading) ?: return@withStatsView
            tvTotalReadTime.text = loading
            tvTotalBooks.text = loading
        }
    }

    /**
     * 更新数据统计
     */
    fun updateStatistics() {
        withStatsView {
            // The total adds up readTimeSeconds over every row, and the book count is the row
            // count; for example, rows of 120 s and 300 s give 420 s and 2 books.
            val totalReadTimeSeconds = readingProgressList.sumOf { it.readTimeSeconds }
            val totalBooks = readingProgressList.size

            val ctx = ctxOrNull() ?: return@withStatsView
            tvTotalReadTime.text = TimeFormatUtils.formatTotalReadTime(ctx, totalReadTimeSeconds)
            getStringSafe(R.string.reading_progress_total_books_format, totalBooks)?.let { tvTotalBooks.text = it }
        }
    }

    /**
     * 统一检查Fragment状态
     */
    private fun withStatsView(action: () -> Unit) {
        // Checks both isAdded and that the lateinit TextViews are set, since updateStatistics is
        // public and the async callbacks may run before the view exists or after the fragment has
        // detached.
        if (!isAdded || !::tvTotalReadTime.isInitialized || !::tvTotalBooks.isInitialized) {
            Logger.w(getFragmentTag(), "Fragment未附着或视图未初始化，跳过统计UI操作")
            return
        }
        action()
    }
    
    /**
     * 安全显示Toast消息
     */
    private fun safeShowToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Needs both a context and isAdded before calling showToast; otherwise the message is only
        // logged.
        if (context != null && isAdded) {
            showToast(message)
        } else {
            Logger.w(getFragmentTag(), "Fragment已销毁，无法显示Toast: $message")
        }
    }


    /**
     * 显示错误消息
     */
    fun showError(message: String) {
        safeShowToast(message, Toast.LENGTH_SHORT)
    }

    /**
     * 刷新数据
     */
    fun refresh() {
        // Public entry point that runs the same cache-then-fetch load as pull-to-refresh.
        loadReadingProgress()
    }
}
