/*
 * Shows the user's bookmarks grouped by book and opens a per-book detail dialog when an entry is
 * tapped. onViewCreated builds the list, stats views and adapter. When the base class reports a
 * connected background service, loadBookmarks submits a high-priority task to TaskQueueManager.
 * That task calls service.getBookmarks() and posts the result to the main thread, where the shared
 * bookmarkList is refilled in place and the adapter and totals are refreshed. Errors and empty
 * results surface as toasts through showError. The WiFi helpers reload bookmarks after a
 * successful auto-connect.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.app.AlertDialog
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
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.BookmarkAdapter
import com.calnolia.xtplushpaper.adapter.BookmarkDetailAdapter
import com.calnolia.xtplushpaper.api.BookmarkItem
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * backgroundService, onServiceConnected, safeContext, getStringSafe, safePopBackStack, showToast
 * and fragmentTag all come from BaseAuthFragment.
 */
class BookmarkFragment : BaseAuthFragment() {

    override fun getFeatureName(): String = getString(R.string.bookmark_title)
    
    private lateinit var adapter: BookmarkAdapter
    /**
     * The same list instance is handed to BookmarkAdapter. loadBookmarks clears and refills it in
     * place, and updateStatistics reads it, so it must only be mutated on the main thread.
     */
    private val bookmarkList = mutableListOf<BookmarkItem>()
    private lateinit var settingsManager: UserSettingsManager

    // UI控件
    private lateinit var recyclerView: RecyclerView
    /**
     * These are lateinit, so code that can run before onViewCreated assigns them, or after the
     * view is gone, must go through withStatsView.
     */
    private lateinit var tvTotalBookmarks: TextView
    private lateinit var tvTotalBooks: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookmark_watch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.d(fragmentTag, "书签页面初始化")

        // Without a context this returns before anything is assigned and before
        // super.onViewCreated runs, leaving adapter and the stats views uninitialized.
        val ctx = safeContext() ?: return
        settingsManager = UserSettingsManager(ctx)

        // 初始化RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // 初始化统计视图
        tvTotalBookmarks = view.findViewById(R.id.tvTotalBookmarks)
        tvTotalBooks = view.findViewById(R.id.tvTotalBooks)
        // The totals show the loading text until the first successful load replaces them.
        showLoadingState()

        // 设置适配器
        adapter = BookmarkAdapter(bookmarkList) { bookmark ->
            showBookmarkDetails(bookmark)
        }
        recyclerView.adapter = adapter

        // 设置返回按钮
        setupToolbar(view)

        // super runs last, after adapter and the stats views are assigned. Later result handling
        // in loadBookmarks touches adapter, which would throw if still unassigned.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Loading waits for this callback because the load task reads backgroundService and fails
     * immediately when it is null.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        // 服务连接成功后加载书签
        loadBookmarks()
    }

    private fun setupToolbar(view: View) {
        val btnBack = view.findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener {
            Logger.d(fragmentTag, "点击返回按钮")
            safePopBackStack()
        }
    }

    /**
     * Here "connected" means only that backgroundService is non-null. When it is null, control
     * passes to autoConnectWiFi, which then reports the service as unavailable.
     */
    private fun checkAndShowWiFiStatus() {
        lifecycleScope.launch {
            // 检查Fragment是否还在附着状态
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过WiFi状态检查")
                return@launch
            }
            
            try {
                val isConnected = backgroundService != null
                updateWiFiStatusUI(isConnected)

                if (isConnected) {
                    Logger.d(fragmentTag, "已连接到电纸书WiFi")
                } else {
                    Logger.w(fragmentTag, "未连接到电纸书WiFi")
                    // 尝试自动连接
                    Logger.d(fragmentTag, "尝试自动连接WiFi")
                    autoConnectWiFi()
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "检查WiFi状态异常", e)
                updateWiFiStatusUI(false)
            }
        }
    }

    private fun updateWiFiStatusUI(isConnected: Boolean, statusText: String? = null) {
    }

    /**
     * With no service this shows an error and stops. Otherwise it runs ensureWiFiConnection in
     * lifecycleScope, so the coroutine is cancelled if the fragment's lifecycle ends.
     */
    private fun autoConnectWiFi() {
        val service = backgroundService
        if (service == null) {
            Logger.e(fragmentTag, "后台服务未连接")
            updateWiFiStatusUI(false, getString(R.string.bookmark_wifi_status_service_unavailable))
            getStringSafe(R.string.bookmark_background_service_not_connected)?.let { showError(it) }
            return
        }

        // 使用lifecycleScope避免阻塞主线程，并安全处理Fragment生命周期
        Logger.d(fragmentTag, "开始自动连接WiFi（非阻塞）")
        updateWiFiStatusUI(false, getString(R.string.bookmark_wifi_status_preparing))

        lifecycleScope.launch {
            // 检查Fragment是否还在附着状态
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过WiFi连接")
                return@launch
            }
            
            // This suspends until the service finishes its connection attempt. The isAdded check
            // above runs only once, before this call.
            val isConnected = service.ensureWiFiConnection()

            // UI updates and the reload happen on the main dispatcher. On success, loadBookmarks
            // runs again so the list reflects the newly connected device.
            withContext(Dispatchers.Main) {
                if (isConnected) {
                    Logger.d(fragmentTag, "WiFi连接成功")
                    updateWiFiStatusUI(true)
                    safeShowToast(getString(R.string.bookmark_wifi_connect_success))
                    loadBookmarks()
                } else {
                    Logger.e(fragmentTag, "WiFi连接失败")
                    updateWiFiStatusUI(false)
                    showError(getString(R.string.bookmark_wifi_connect_failed))
                }
            }
        }
    }

    /**
     * 使用BackgroundService检查WiFi连接
     */
    private suspend fun checkWiFiConnection(): Boolean {
        // Returns false both when the service is missing and when ensureWiFiConnection throws, so
        // callers cannot tell the two cases apart.
        return try {
            // 直接使用后台服务的WiFi连接方法
            val service = backgroundService
            if (service == null) {
                Logger.e(fragmentTag, "后台服务未连接")
                return false
            }

            val isConnected = service.ensureWiFiConnection()
            isConnected
        } catch (e: Exception) {
            Logger.e(fragmentTag, "检查WiFi连接异常", e)
            false
        }
    }

    private fun loadBookmarks() {
        Logger.d(fragmentTag, "加载书签")

        // 显示加载状态
        showLoadingState()

        // 生成唯一的taskId
        val taskId = "load_bookmarks_${System.currentTimeMillis()}"

        // 安全获取Context
        val ctx = context
        if (ctx == null) {
            Logger.w(fragmentTag, "Context为空，无法提交加载书签任务")
            return
        }
        
        // Returning here leaves the stats showing the loading text set just above.
        val loadingTitle = getStringSafe(R.string.bookmark_loading_title)
        if (loadingTitle == null) {
            Logger.w(fragmentTag, "无法获取加载标题字符串")
            return
        }
        // 通过TaskQueueManager提交加载任务
        val taskQueueManager = TaskQueueManager.getInstance(ctx)
        taskQueueManager.submitTask(
            taskId = taskId,
            taskType = GlobalProgressManager.TaskType.BOOKMARK_LOAD,
            title = loadingTitle,
            priority = TaskPriority.HIGH
        ) { taskId ->
            Logger.d(fragmentTag, "========== Task执行：加载书签 ==========")

            try {
                // 获取UnifiedBackgroundService
                val service = backgroundService
                if (service == null) {
                    Logger.e(fragmentTag, "服务未连接")
                    // UI feedback from inside the task is always posted to the main dispatcher
                    // through lifecycleScope rather than run inline in the task body.
                    lifecycleScope.launch(Dispatchers.Main) {
                        getStringSafe(R.string.reading_progress_service_not_connected)?.let { showError(it) }
                    }
                    return@submitTask false
                }

                Logger.d(fragmentTag, "通过UnifiedBackgroundService获取书签")

                val result = service.getBookmarks()

                if (result != null && result.isSuccess) {
                    // A successful result whose value is null is treated as an empty list.
                    val bookmarks = result.getOrNull() ?: emptyList()

                    lifecycleScope.launch(Dispatchers.Main) {
                        // The task result can arrive after the fragment is detached. Skipping here
                        // avoids touching adapter and views that no longer belong to a live
                        // screen.
                        if (!isAdded) {
                            Logger.w(fragmentTag, "Fragment未附着，跳过书签UI更新")
                            return@launch
                        }
                        // The list is refilled in place rather than replaced, because the adapter
                        // was created with this exact instance.
                        bookmarkList.clear()
                        bookmarkList.addAll(bookmarks)
                        adapter.updateData(bookmarkList)
                        updateStatistics()
                        Logger.d(
                            fragmentTag,
                            "书签加载完成，共 ${bookmarkList.size} 条记录"
                        )

                        // An empty but successful load is still reported to the user through the
                        // error toast.
                        if (bookmarkList.isEmpty()) {
                            getStringSafe(R.string.bookmark_no_records)?.let { showError(it) }
                        }
                    }
                    return@submitTask true
                } else {
                    // The fallback formats the failure string with an empty argument. That empty
                    // result is then passed again as the argument to the same format below.
                    val error =
                        result?.exceptionOrNull()?.message ?: getString(R.string.bookmark_load_failed, "")
                    Logger.e(fragmentTag, "加载书签失败: $error")
                    lifecycleScope.launch(Dispatchers.Main) {
                        getStringSafe(R.string.bookmark_load_failed, error)?.let { showError(it) }
                    }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "加载书签异常", e)
                lifecycleScope.launch(Dispatchers.Main) {
                    val msg = e.message ?: getString(R.string.empty_string)
                    getStringSafe(R.string.bookmark_load_exception, msg)?.let { showError(it) }
                }
            }
            // Both the failed-result branch and the exception branch fall through to this, so only
            // the success path reports true.
            return@submitTask false
        }
    }

    /**
     * Each tap inflates a fresh dialog view with its own BookmarkDetailAdapter over that book's
     * bookmarks list.
     */
    private fun showBookmarkDetails(bookmark: BookmarkItem) {
        val ctx = safeContext() ?: run {
            Logger.w(fragmentTag, "Fragment未附着，无法显示书签详情")
            return
        }

        // 创建详情对话框
        val dialogView =
            LayoutInflater.from(ctx).inflate(R.layout.dialog_bookmark_details, null)
        val tvBookTitle = dialogView.findViewById<TextView>(R.id.tvBookTitle)
        val tvBookmarkCount = dialogView.findViewById<TextView>(R.id.tvBookmarkCount)
        val recyclerViewBookmarks =
            dialogView.findViewById<RecyclerView>(R.id.recyclerViewBookmarks)

        // 设置数据
        tvBookTitle.text = bookmark.bookName
        // The count format receives the size of this book's list. For example, a book with 3
        // bookmarks is formatted with 3.
        tvBookmarkCount.text =
            getStringSafe(R.string.bookmark_count_format, bookmark.bookmarks.size)
        recyclerViewBookmarks.adapter = BookmarkDetailAdapter(bookmark.bookmarks)
        recyclerViewBookmarks.layoutManager = LinearLayoutManager(ctx)

        // A positive button with a null listener simply dismisses the dialog.
        AlertDialog.Builder(ctx)
            .setView(dialogView)
            .setPositiveButton(getString(R.string.common_ok), null)
            .show()
    }

    private fun showLoadingState() {
        withStatsView {
            val loadingText = getStringSafe(R.string.bookmark_loading) ?: return@withStatsView
            tvTotalBookmarks.text = loadingText
            tvTotalBooks.text = loadingText
        }
    }

    /**
     * Totals are derived from bookmarkList. For example, two books holding 3 and 5 bookmarks give
     * totalBookmarks 8 and totalBooks 2.
     */
    private fun updateStatistics() {
        withStatsView {
            val totalBookmarks = bookmarkList.sumOf { it.bookmarks.size }
            val totalBooks = bookmarkList.size

            getStringSafe(R.string.bookmark_total_count_format, totalBookmarks)?.let {
                tvTotalBookmarks.text = it
            }
            getStringSafe(R.string.bookmark_total_books_format, totalBooks)?.let {
                tvTotalBooks.text = it
            }
        }
    }

    /**
     * The action runs only while the fragment is added and both stats TextViews have been
     * assigned. Otherwise the update is logged and dropped.
     */
    private fun withStatsView(action: () -> Unit) {
        if (!isAdded || !::tvTotalBookmarks.isInitialized || !::tvTotalBooks.isInitialized) {
            Logger.w(fragmentTag, "视图未初始化或Fragment已销毁，跳过统计UI更新")
            return
        }
        action()
    }

    /**
     * Toasts are skipped, and only logged, once the fragment has no context or is no longer added.
     */
    private fun safeShowToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        if (context != null && isAdded) {
            showToast(message)
        } else {
            Logger.w(fragmentTag, "Fragment已销毁，无法显示Toast: $message")
        }
    }

    /**
     * Errors are shown only as toasts.
     */
    private fun showError(message: String) {
        safeShowToast(message)
    }

    /**
     * This public entry point reruns the same queued load, so the loading text replaces the totals
     * until the task finishes.
     */
    fun refresh() {
        loadBookmarks()
    }
}
