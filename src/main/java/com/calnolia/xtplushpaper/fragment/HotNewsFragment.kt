/*
 * Shows the articles of one user-chosen RSS subscription source as a list, and switches between
 * loading, list, error, no-source and login-prompt screens by setting the visibility of three
 * containers. onViewCreated sets up services, views and the RecyclerView, then reads the saved
 * source id from SharedPreferences. It loads right away if the background service is already
 * there, or else waits for onServiceConnected. Loading goes through loadHotNews, which checks
 * attachment, source and login, and then through loadRssNews, which calls RssAPI and passes the
 * result to the adapter on the main dispatcher. Actions that need a login are parked in
 * pendingAction and the pending URL and title, then run or cleared in the loginLauncher callback.
 */
package com.calnolia.xtplushpaper.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.HotNewsAdapter
import com.calnolia.xtplushpaper.api.RssAPI
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.base.ServiceHolder
import com.calnolia.xtplushpaper.data.HotNews
import com.calnolia.xtplushpaper.data.RssSource
import com.calnolia.xtplushpaper.data.RssSourceManager
import com.calnolia.xtplushpaper.dialog.RssSourceSelectionDialog
import com.calnolia.xtplushpaper.import_.HotNewsImportHandler
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.PushModeHintManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 热点新闻Fragment - 表盘版
 * 使用RSS订阅
 *
 * - 配额指示器始终隐藏
 */
class HotNewsFragment : BaseServiceFragment() {

    companion object {
        /**
         * Log tag passed to every Logger call in this class.
         */
        private const val TAG = "HotNewsFragment"
    }

    // UI组件
    internal lateinit var hotNewsAdapter: HotNewsAdapter
    /**
     * These view fields are assigned in initViews, so reading any of them before onViewCreated has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingContainer: LinearLayout
    private lateinit var errorContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvLoadingText: TextView
    private lateinit var tvErrorText: TextView
    private lateinit var btnRetry: MaterialButton
    private lateinit var btnSelectSource: View
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Nullable and only used through safe calls, so hideQuotaIndicator does nothing when this view
     * is absent.
     */
    private var badgeHotNewsHeader: TextView? = null

    /**
     * Assigned in initServices, which returns before setting them when ctxOrNull gives null.
     */
    internal lateinit var authManager: AuthManager
    private lateinit var rssAPI: RssAPI

    // RSS订阅源相关
    private var currentRssSource: RssSource? = null

    // 登录成功后待处理的操作
    private var pendingReadUrl: String? = null
    /**
     * pendingReadUrl, pendingReadTitle and pendingAction together describe one deferred request;
     * READ uses the URL and title, SELECT_SOURCE uses neither.
     */
    private var pendingReadTitle: String? = null
    /**
     * Reset to NONE after each login result, success or cancel, and also by the login dialog's
     * cancel button.
     */
    private var pendingAction: PendingAction = PendingAction.NONE

    /** 热点新闻导入处理器 */
    internal var hotNewsImportHandler: HotNewsImportHandler? = null

    /**
     * NONE means a plain login, and a successful login then only reloads the news.
     */
    enum class PendingAction {
        NONE, READ, SELECT_SOURCE
    }

    /**
     * Returns null, with a warning log, when the fragment is detached or its context is gone;
     * isAdded is checked first.
     */
    private fun ctxOrNull(): Context? {
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，Context不可用")
            return null
        }
        return context ?: run {
            Logger.w(TAG, "Context为空，可能Activity已销毁")
            return null
        }
    }

    /**
     * 读取已保存的RSS订阅源
     */
    private fun getSavedRssSource(): RssSource? {
        // 使用ctxOrNull()安全访问Context
        val context = ctxOrNull() ?: run {
            // Throws instead of returning null, because a null result from this method means "no
            // user sources", and onViewCreated does not catch this.
            throw IllegalStateException("Context unavailable for RSS source")
        }

        // The file name and key must match those in saveRssSource, or the saved choice is never
        // found.
        val prefs = context.getSharedPreferences("hot_news_prefs", Context.MODE_PRIVATE)
        val savedSourceId = prefs.getString("selected_rss_source_id", null)

        // 从用户订阅源中获取（只使用用户订阅源）
        val userSources = RssSourceManager.getAllRssSources(context)
        
        // 如果用户没有订阅源，返回null
        if (userSources.isEmpty()) {
            // An empty source list gives null even when an id is still saved.
            Logger.w(TAG, "没有可用的用户订阅源，需要用户先添加")
            return null
        }
        
        Logger.d(TAG, "读取保存的RSS源ID: $savedSourceId")

        // 尝试从用户订阅源中找到保存的源，如果没找到，则尝试获取第一个用户订阅源
        if (savedSourceId != null) {
            // A saved id that is no longer in the list falls back to the first source; for
            // example, with sources [A, B], a saved "B" gives B and a saved "Z" gives A.
            val savedSource = userSources.find { it.id == savedSourceId } ?: userSources.firstOrNull()
            if (savedSource != null) {
                Logger.d(TAG, "找到保存的RSS源: ${savedSource.name}")
            }
            return savedSource
        }

        // Reached only when no id was ever saved; the list is non-empty here, so this gives its
        // first entry.
        val firstSource = userSources.firstOrNull()
        if (firstSource != null) {
            Logger.d(TAG, "使用首个用户RSS源: ${firstSource.name}")
        }
        return firstSource
    }

    /**
     * 保存RSS订阅源选择
     */
    private fun saveRssSource(rssSource: RssSource) {
        // Callers have already updated currentRssSource, so if the context is missing only the
        // persisted choice is skipped.
        Logger.d(TAG, "保存RSS源: ${rssSource.name} (ID: ${rssSource.id})")

        // 使用ctxOrNull()安全访问Context
        val context = ctxOrNull() ?: return

        val prefs = context.getSharedPreferences("hot_news_prefs", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, and later reads in this process see the new value
        // at once.
        prefs.edit().putString("selected_rss_source_id", rssSource.id).apply()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_hot_news_watch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initServices must come before setupRecyclerView, since the adapter's click lambda reads
        // authManager, and initViews must set recyclerView before the adapter is attached.
        initServices()
        initViews(view)
        setupRecyclerView()

        // 读取当前选择的RSS订阅源
        currentRssSource = getSavedRssSource()
        // initViews already called updateSourceButtonText while the source was null, showing the
        // placeholder; it is called again below with the real source.
        if (currentRssSource != null) {
            Logger.d(TAG, "初始化RSS源: ${currentRssSource!!.name} (ID: ${currentRssSource!!.id})")
            updateSourceButtonText()
            
            // 检查后台服务是否已连接
            if (backgroundService != null) {
                // ✅ 服务已就绪，立即加载数据
                Logger.d(TAG, "✅ 服务已就绪，立即加载数据")
                loadHotNews()
            } else {
                // ⏳ 服务未就绪，等待onServiceConnected()回调
                Logger.d(TAG, "⏳ 等待服务连接...")
                // Leaves the loading container visible until onServiceConnected starts the load.
                showLoadingState(getString(R.string.hot_news_initializing))
            }
        } else {
            Logger.w(TAG, "当前没有用户订阅源，提示用户先添加")
            showNoSourceState()
        }
    }

    /**
     * 服务连接成功后调用（✅ 在此处加载数据，确保服务已就绪）
     * @param service 服务对象（保证非空）
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        // Lets BaseServiceFragment handle the connection before this class uses the service.
        super.onServiceConnected(service)

        // 设置HotNewsImportHandler的backgroundService
        Logger.d(TAG, "========== onServiceConnected 调用 ==========")
        Logger.d(TAG, "服务对象: $service")
        Logger.d(TAG, "hotNewsImportHandler是否已初始化: ${hotNewsImportHandler != null}")

        // The handler is null only if initServices skipped creating it; then the service is never
        // passed to it.
        if (hotNewsImportHandler != null) {
            Logger.d(TAG, "✅ 开始设置HotNewsImportHandler的backgroundService")
            hotNewsImportHandler?.setBackgroundService(service)
        } else {
            Logger.e(TAG, "❌ hotNewsImportHandler未初始化！")
        }
        Logger.d(TAG, "=============================================")

        // Loads only when the list is still empty, so a connection that arrives after data is
        // shown does not reload; a null adapter gives null, which is not equal to 0, so nothing
        // loads.
        if (::recyclerView.isInitialized && recyclerView.adapter?.itemCount == 0) {
            Logger.d(TAG, "✅ 服务连接成功（延迟），现在加载数据")
            loadHotNews()
        } else if (!::recyclerView.isInitialized) {
            // The service arrived before the views existed, so onViewCreated's own
            // backgroundService check decides whether to load.
            Logger.d(TAG, "⏳ recyclerView未初始化，数据将在onViewCreated完成后加载")
        }
    }
    
    private fun initServices() {
        // 使用ctxOrNull()安全访问Context
        val context = ctxOrNull() ?: run {
            Logger.w(TAG, "Context不可用，跳过服务初始化")
            return
        }
        authManager = AuthManager.getInstance(context)
        rssAPI = RssAPI(context)
        // 创建 HotNewsImportHandler（backgroundService 在服务连接后设置）
        hotNewsImportHandler = com.calnolia.xtplushpaper.import_.HotNewsImportHandler(context)
    }

    private fun initViews(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerViewHotNews)
        loadingContainer = view.findViewById(R.id.loadingContainer)
        errorContainer = view.findViewById(R.id.errorContainer)
        progressBar = view.findViewById(R.id.progressBar)
        tvLoadingText = view.findViewById(R.id.tvLoadingText)
        tvErrorText = view.findViewById(R.id.tvErrorText)
        btnRetry = view.findViewById(R.id.btnRetry)
        btnSelectSource = view.findViewById(R.id.btnSelectSource)
        badgeHotNewsHeader = view.findViewById(R.id.badgeHotNewsHeader)

        // 隐藏配额显示
        hideQuotaIndicator()

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener {
            // loadRssNews suspends, so it runs in lifecycleScope, and the scope cancels it when
            // the fragment's lifecycle is destroyed.
            lifecycleScope.launch {
                loadRssNews(forceRefresh = true)
            }
        }

        // 设置重试按钮
        btnRetry.setOnClickListener {
            // showNoSourceState and showLoginPrompt replace this listener, and loginLauncher puts
            // a force-refresh listener back after a successful login.
            lifecycleScope.launch {
                loadRssNews(forceRefresh = true)
            }
        }

        // 设置订阅源选择按钮
        btnSelectSource.setOnClickListener {
            // No source leads to the add dialog, a missing login parks SELECT_SOURCE behind the
            // login dialog, and otherwise the selection dialog opens.
            if (currentRssSource == null) {
                // 没有订阅源时显示添加对话框
                showAddRssSourceDialog()
            } else if (!authManager.isLoggedIn()) {
                pendingAction = PendingAction.SELECT_SOURCE
                showLoginDialog(getString(R.string.hot_news_feature_select_source))
            } else {
                performShowRssSourceSelectionDialog()
            }
        }

        // 更新订阅源按钮文字
        updateSourceButtonText()
    }

    private fun setupRecyclerView() {
        // A click on an item checks login first, saving its URL and title for after the login,
        // then checks the global service, and finally lets PushModeHintManager run
        // HotNewsItemClickAction, which is invoked with ().
        hotNewsAdapter = HotNewsAdapter { hotNews ->
            // 点击精读
            if (!authManager.isLoggedIn()) {
                pendingReadUrl = hotNews.url
                pendingReadTitle = hotNews.title
                pendingAction = PendingAction.READ
                showLoginDialog(getString(R.string.hot_news_feature_read))
                return@HotNewsAdapter
            }

            // 检查全局服务是否已初始化
            if (ServiceHolder.service == null) {
                Logger.e(TAG, "❌ 全局服务未初始化，无法精读")
                return@HotNewsAdapter
            }

            Logger.d(TAG, "✅ 开始精读: ${hotNews.title}")
            PushModeHintManager.maybeShowHint(this@HotNewsFragment) {
                HotNewsItemClickAction(this@HotNewsFragment, hotNews)()
            }
        }

        // 使用ctxOrNull()安全访问Context
        val context = ctxOrNull()
        // Without a context the adapter is created but never attached, so later submitList calls
        // reach an adapter that nothing displays.
        if (context != null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = hotNewsAdapter
        }
    }

    /**
     * Defaults the feature text to common_feature_default when featureName is null.
     */
    private fun showLoginDialog(featureName: String? = null) {
        // 检查Fragment附着状态
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，无法显示登录对话框")
            return
        }

        val context = context ?: run {
            Logger.w(TAG, "Context为空，无法显示登录对话框")
            return
        }

        val feature = featureName ?: context.getString(R.string.common_feature_default)
        // Each `getStringSafe(...) ?: return` stops building the dialog, so if any string cannot
        // be read no dialog appears and the pending state stays as set.
        AlertDialog.Builder(context)
            .setTitle(getStringSafe(R.string.hot_news_need_login_title) ?: return)
            .setMessage(getStringSafe(R.string.hot_news_need_login_message, feature) ?: return)
            .setPositiveButton(getStringSafe(R.string.hot_news_go_login) ?: return) { _, _ ->
                val intent = Intent(context, LoginActivity::class.java)
                // loginLauncher is a property initializer, so it is registered while the fragment
                // is constructed, which registerForActivityResult requires; the login result
                // arrives in its callback.
                loginLauncher.launch(intent)
            }
            .setNegativeButton(getStringSafe(R.string.button_cancel) ?: return) { _, _ ->
                // 清除待处理操作
                pendingReadUrl = null
                // Cancelling here clears the deferred request, so a later login will not replay
                // it.
                pendingReadTitle = null
                pendingAction = PendingAction.NONE
            }
            .setCancelable(false)
            .show()
    }

    /**
     * 统一的登录流程结果处理
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the retry button is first restored, because showLoginPrompt had turned
            // it into a login button, and then the parked action is dispatched.
            Logger.d(TAG, "登录成功，执行待处理操作")
            
            // 恢复重试按钮文字
            if (isAdded) {
                val retryText = getStringSafe(R.string.hot_news_retry_button)
                if (retryText != null) {
                    btnRetry.text = retryText
                }
            }

            // 重新设置点击事件
            btnRetry.setOnClickListener {
                lifecycleScope.launch {
                    loadRssNews(forceRefresh = true)
                }
            }

            // Exactly one branch runs, and pendingAction is reset to NONE afterwards.
            when (pendingAction) {
                PendingAction.READ -> {
                    // Both the URL and the title must be non-null, or nothing runs and the values
                    // are dropped by the reset below.
                    pendingReadUrl?.let { url ->
                        pendingReadTitle?.let { title ->
                            lifecycleScope.launch {
                                importFromUrl(url, title)
                            }
                            // 清除待处理的操作
                            pendingReadUrl = null
                            pendingReadTitle = null
                        }
                    }
                }
                PendingAction.SELECT_SOURCE -> {
                    // Also reached from the add-source path, in which case currentRssSource may be
                    // null and the dialog gets an empty current id.
                    performShowRssSourceSelectionDialog()
                }
                PendingAction.NONE -> {
                    // 普通登录成功，重新加载热点新闻
                    Logger.d(TAG, "登录成功，重新加载新闻")
                    // NONE is the state after a login started from showLoginPrompt, so a plain
                    // reload follows.
                    loadHotNews()
                }
            }
            pendingAction = PendingAction.NONE
        } else {
            // 取消登录
            Logger.d(TAG, "用户取消登录")
            // On cancel or failure nothing is retried, and all pending fields are cleared below.
            if (isAdded) {
                // 使用getStringSafe安全获取字符串资源
                val toastMessage = when (pendingAction) {
                    PendingAction.READ -> getStringSafe(R.string.hot_news_need_login_read) ?: getString(R.string.empty_string)
                    PendingAction.SELECT_SOURCE -> getStringSafe(R.string.hot_news_need_login_select_source) ?: getString(R.string.empty_string)
                    else -> getStringSafe(R.string.hot_news_action_cancelled) ?: getString(R.string.empty_string)
                }
            }
            // 清除可能存在的待处理操作
            pendingReadUrl = null
            pendingReadTitle = null
            pendingAction = PendingAction.NONE
        }
    }

    /**
     * The gates run in this order: attached, then a source exists, then logged in; each failure
     * shows its own state and stops.
     */
    private fun loadHotNews() {
        // 检查Fragment附着状态
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，跳过加载热点新闻")
            return
        }

        // 如果currentRssSource为null，终止加载
        if (currentRssSource == null) {
            Logger.w(TAG, "没有可用订阅源，终止加载热点新闻")
            showNoSourceState()
            return
        }

        if (!authManager.isLoggedIn()) {
            Logger.w(TAG, "未登录，显示登录提示")
            showLoginPrompt()
            return
        }

        // showLoadingState runs last, so the loading container ends up visible and the list
        // hidden.
        showContentState()
        showLoadingState()

        lifecycleScope.launch {
            // 检查Fragment附着状态
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，终止RSS加载")
                return@launch
            }

            try {
                // 加载RSS新闻
                Logger.d(TAG, "📰 加载RSS数据（自动使用有互联网的Network：移动网络优先）")
                // loadRssNews catches its own exceptions, so this catch only handles ones that
                // escape it.
                loadRssNews()
            } catch (e: Exception) {
                Logger.e(TAG, "加载RSS数据异常", e)
                if (isAdded) {
                    // 使用getStringSafe安全获取字符串资源
                    val errorMsg = e.message ?: getString(R.string.empty_string)
                    // If the formatted message cannot be read, the coroutine ends without changing
                    // the screen.
                    showErrorState(getStringSafe(R.string.hot_news_error_with_reason, errorMsg) ?: return@launch)
                }
            }
        }
    }

    /**
     * 显示RSS订阅源选择对话框
     */
    private fun performShowRssSourceSelectionDialog() {
        // 检查Fragment附着状态
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，无法显示订阅源选择")
            return
        }

        // An empty string stands for "no current source" when none is selected.
        val dialog = RssSourceSelectionDialog.newInstance(
            currentSourceId = currentRssSource?.id ?: ""
        )

        // Selecting a source sets it, persists it, refreshes the header, clears per-item
        // processing states and loads without a forced refresh.
        dialog.setOnSourceSelectedListener { selectedSource ->
            currentRssSource = selectedSource
            saveRssSource(selectedSource)
            updateSourceButtonText()
            hotNewsAdapter.clearAllProcessingStates()
            lifecycleScope.launch {
                loadRssNews()
            }
        }

        // Only deleting the current source matters; for example, if A is deleted and [B, C]
        // remain, B is saved, shown and loaded, and if none remain the no-source state shows.
        dialog.setOnSourceDeletedListener { deletedSource ->
            // 删除订阅源后的处理
            if (deletedSource.id == currentRssSource?.id) {
                // 使用ctxOrNull()安全访问Context
                val context = ctxOrNull() ?: return@setOnSourceDeletedListener
                val userSources = RssSourceManager.getAllRssSources(context)
                currentRssSource = userSources.firstOrNull()
                if (currentRssSource != null) {
                    saveRssSource(currentRssSource!!)
                    updateSourceButtonText()
                    lifecycleScope.launch {
                        loadRssNews()
                    }
                } else {
                    showNoSourceState()
                }
            }

        }

        // Shown in the parent fragment manager under a fixed tag.
        dialog.show(parentFragmentManager, "RssSourceSelectionDialog")
    }

    /**
     * 显示添加订阅源对话框
     */
    private fun showAddRssSourceDialog() {
        // 检查Fragment附着状态
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，无法显示添加订阅源")
            return
        }

        // Uses SELECT_SOURCE, so a successful login opens the selection dialog rather than this
        // add dialog.
        if (!authManager.isLoggedIn()) {
            pendingAction = PendingAction.SELECT_SOURCE
            showLoginDialog(getString(R.string.hot_news_feature_add_source))
            return
        }

        // Passes an empty current id, the same value used when no source is selected.
        val dialog = RssSourceSelectionDialog.newInstance(
            currentSourceId = ""
        )

        // Mirrors the selection handler in performShowRssSourceSelectionDialog.
        dialog.setOnSourceSelectedListener { newSource ->
            currentRssSource = newSource
            saveRssSource(newSource)
            updateSourceButtonText()
            hotNewsAdapter.clearAllProcessingStates()
            lifecycleScope.launch {
                loadRssNews()
            }
        }

        dialog.show(parentFragmentManager, "RssSourceSelectionDialog")
    }

    /**
     * Every view lookup is a safe call, so missing header views are skipped; getString still needs
     * an attached fragment.
     */
    private fun updateSourceButtonText() {
        val sourceName = currentRssSource?.name ?: getString(R.string.hot_news_select_source_placeholder)
        Logger.d(TAG, "更新订阅源显示: $sourceName")
        view?.findViewById<TextView>(R.id.tvCurrentSource)?.text = sourceName

        // 更新订阅源显示标题
        val displayText = currentRssSource?.let {
            "${it.name} ${it.category}"
        } ?: getString(R.string.hot_news_no_user_source)
        view?.findViewById<TextView>(R.id.tvSourceTitle)?.text = displayText

        // 更新订阅源图标
        val iconView = view?.findViewById<TextView>(R.id.tvSourceIcon)
        val ctx = context
        if (iconView != null && ctx != null) {
            // A check mark in watch_blue means a source is selected; the satellite emoji in
            // text_secondary means none is.
            if (currentRssSource != null) {
                iconView.text = "✓"
                iconView.setTextColor(ContextCompat.getColor(ctx, R.color.watch_blue))
            } else {
                iconView.text = getString(R.string.emoji_satellite)
                iconView.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            }
        }
    }

    /**
     * 显示无订阅源状态
     */
    private fun showNoSourceState() {
        // 检查Fragment附着状态
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，跳过无源提示")
            return
        }

        // Shares the error container with the error and login states, and only the text and button
        // behaviour differ.
        loadingContainer.visibility = View.GONE
        recyclerView.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        // Stops the pull-to-refresh spinner in case this state was reached from a swipe.
        swipeRefreshLayout.isRefreshing = false

        tvErrorText.text = getString(R.string.hot_news_no_user_source)
        // Turns the retry button into an add-source button until another state or loginLauncher
        // rebinds it.
        btnRetry.text = getString(R.string.dialog_rss_source_add)
        btnRetry.setOnClickListener {
            // 检查Fragment附着状态
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，无法触发添加订阅源")
                return@setOnClickListener
            }
            showAddRssSourceDialog()
        }
    }

    private fun showLoadingState(message: String? = null) {
        // These state methods each show exactly one of the loading, list and error containers and
        // hide the other two.
        loadingContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        errorContainer.visibility = View.GONE
    }

    internal fun showContentState() {
        // Does not check isAdded, unlike showErrorState, so it relies on the views having been
        // bound.
        loadingContainer.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
    }

    internal fun showErrorState(errorMessage: String? = null) {
        if (!isAdded) {
            return
        }

        // Leaves the retry button's text and listener as they are, so after showNoSourceState or
        // showLoginPrompt they keep that behaviour.
        loadingContainer.visibility = View.GONE
        recyclerView.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        // A null message falls back to hot_news_error_default.
        tvErrorText.text = errorMessage ?: getString(R.string.hot_news_error_default)
    }

    /**
     * 显示登录提示
     */
    internal fun showLoginPrompt() {
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，跳过登录提示")
            return
        }
        if (context == null) {
            Logger.w(TAG, "Context为空，无法显示登录提示")
            return
        }

        // Reuses the error container as a login prompt.
        loadingContainer.visibility = View.GONE
        recyclerView.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE

        tvErrorText.text = getString(R.string.hot_news_need_login_text)
        btnRetry.text = getString(R.string.hot_news_go_login_button)
        // Starts login with pendingAction unchanged, normally NONE, so a successful login reloads
        // through loadHotNews.
        btnRetry.setOnClickListener {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，无法启动登录")
                return@setOnClickListener
            }
            val ctx = context
            if (ctx != null) {
                val intent = Intent(ctx, LoginActivity::class.java)
                loginLauncher.launch(intent)
            } else {
                Logger.w(TAG, "Context为空，无法启动登录")
            }
        }
    }

    /**
     * 加载RSS新闻（可选强制刷新）
     */
    internal suspend fun loadRssNews(forceRefresh: Boolean = false) {
        // Returning here leaves any running pull-to-refresh spinner on.
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，取消RSS加载")
            return
        }

        // Copied into a local so that a source change during the network suspension does not
        // affect this load.
        val source = currentRssSource
        if (source == null) {
            Logger.w(TAG, "没有可用的订阅源，无法加载RSS")
            // lifecycleScope already runs on Main, and this keeps UI calls safe if the function is
            // called from another dispatcher.
            withContext(Dispatchers.Main) {
                showNoSourceState()
                swipeRefreshLayout.isRefreshing = false
            }
            return
        }

        try {
            Logger.d(TAG, "开始加载RSS新闻: ${source.name}, 强制刷新: $forceRefresh")
            withContext(Dispatchers.Main) {
                if (isAdded) {
                    showLoadingState(getString(R.string.hot_news_loading_rss))
                }
            }

            // forceRefreshRssArticles is used when forceRefresh is true and getRssArticles
            // otherwise; both return a Kotlin Result.
            val result = if (forceRefresh) {
                rssAPI.forceRefreshRssArticles(source)
            } else {
                rssAPI.getRssArticles(source)
            }

            withContext(Dispatchers.Main) {
                // The fragment may have detached while the request was suspended, so the UI is
                // left untouched.
                if (!isAdded) return@withContext
                swipeRefreshLayout.isRefreshing = false
                // Items get 1-based ranks through index + 1, so the first article gets rank 1; a
                // failure shows the error's message or the default text.
                result.onSuccess { newsList ->
                    hotNewsAdapter.submitList(newsList.articles.mapIndexed { index, article -> HotNews.fromRssArticle(article, index + 1) })
                    showContentState()
                }.onFailure { error ->
                    showErrorState(error.message)
                }
            }
        } catch (e: Exception) {
            // Unlike the success path, this one does not check isAdded before touching the views.
            Logger.e(TAG, "RSS加载异常", e)
            withContext(Dispatchers.Main) {
                swipeRefreshLayout.isRefreshing = false
                showErrorState(e.message)
            }
        }
    }

    private fun hideQuotaIndicator() {
        if (!isAdded) {
            return
        }
        // Safe call because the badge view may not exist in the layout.
        badgeHotNewsHeader?.visibility = View.GONE
    }

    /**
     * Only delegates to the base implementation and adds nothing of its own.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

}
