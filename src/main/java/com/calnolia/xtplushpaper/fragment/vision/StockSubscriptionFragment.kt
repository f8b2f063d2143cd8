/*
 * Lets the user configure a stock-type subscription by showing the source's templates in a
 * horizontal list and the subscribed stocks in a swipeable list filtered by market tab (A, HK,
 * US). The source and optional subscription arrive as Gson JSON arguments. onViewCreated decodes
 * them, builds views and adapters, and then loads templates and stock sources in that order,
 * because later steps read lateinit fields set by earlier ones. stockItems holds every stock
 * across all markets, and the tabs filter it into the adapter. Selecting, adding and deleting use
 * subscriptionMy and then re-render from the subscription the server returns; when subscriptionMy
 * is null, template and stock selection change only locally, and adding a stock goes through
 * saveStockSource.
 */
package com.calnolia.xtplushpaper.fragment.vision

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.StockSourceAdapter
import com.calnolia.xtplushpaper.adapter.TemplateAdapter
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.StockItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.SubscriptionSource
import com.calnolia.xtplushpaper.data.Template
import com.calnolia.xtplushpaper.dialog.AddSubscriptionSourceDialog
import com.calnolia.xtplushpaper.drawable.ExtendedItemBackgroundDrawable
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.SubscriptionManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.SwipeMenuItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 股票类型订阅配置Fragment
 * 用于配置订阅的股票列表，支持手动添加、选择和删除股票
 */
class StockSubscriptionFragment : BaseServiceFragment() {
    
    /**
     * Argument keys shared by newInstance and onViewCreated. The subscription key is written as an
     * inline literal in both places, so those two strings must stay identical.
     */
    companion object {
        private const val TAG = "StockSubscriptionFragment"
        private const val ARG_SOURCE = "arg_source"
        private const val ARG_SOURCE_ID = "arg_source_id"
        
        /**
         * Stores the source and subscription as JSON strings rather than Parcelables, together
         * with the source id. onViewCreated parses ARG_SOURCE back into a SubscriptionSource.
         */
        fun newInstance(source: SubscriptionSource, subscriptionMy: SubscriptionMy? = null): StockSubscriptionFragment {
            val fragment = StockSubscriptionFragment()
            val args = Bundle().apply {
                putString(ARG_SOURCE_ID, source.id)
                putString(ARG_SOURCE, Gson().toJson(source))
                if (subscriptionMy != null) {
                    // Added only when a subscription is passed, so a missing key later leaves
                    // subscriptionMy null.
                    putString("arg_subscription_my", Gson().toJson(subscriptionMy))
                }
            }
            fragment.arguments = args
            return fragment
        }
    }
    
    // 数据
    internal lateinit var source: SubscriptionSource
    /**
     * Null until the user has a subscription for this source. Template selection, stock selection
     * and deletion stop early when it is null, while adding a stock takes the saveStockSource path
     * instead.
     */
    internal var subscriptionMy: SubscriptionMy? = null
    internal var templates: List<Template> = emptyList()
    /**
     * Complete stock list across all markets. The adapter only receives a market-filtered copy, so
     * edits must be made here and then pushed through filterStocksByMarket.
     */
    internal var stockItems: MutableList<StockItem> = mutableListOf()
    /**
     * Holds the localized tab label rather than a market code. StockItem.market is compared
     * against it, so both must come from the same string resources.
     */
    private var currentMarket: String = "" // 当前选中的板块
    
    // UI组件
    private lateinit var btnBack: ImageButton
    private lateinit var btnDone: TextView
    private lateinit var tvTitle: TextView
    private lateinit var recyclerViewTemplates: RecyclerView
    private lateinit var recyclerView: SwipeRecyclerView
    private lateinit var tabBtnAddSource: TextView
    private lateinit var tabAStock: TextView
    private lateinit var tabHKStock: TextView
    private lateinit var tabUSStock: TextView
    
    // Adapter
    private lateinit var templateAdapter: TemplateAdapter
    
    /**
     * Nullable so that filterStocksByMarket and the list-clearing paths can run before
     * setupRecyclerView without throwing.
     */
    internal var adapter: StockSourceAdapter? = null
    
    // 管理器
    private lateinit var imageCacheManager: ImageCacheManager
    private lateinit var authManager: AuthManager
    internal lateinit var subscriptionManager: SubscriptionManager

    /**
     * Returns the ApiService from NetworkManager each time it is called.
     */
    internal fun getApiService(): ApiService = NetworkManager.getApiService()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_stock_subscription, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops setup when no context is available, since every manager below is built from it.
        val ctx = safeContext() ?: return
        
        // 初始化管理器
        authManager = AuthManager.getInstance(ctx)
        subscriptionManager = SubscriptionManager.getInstance(ctx)
        imageCacheManager = ImageCacheManager(ctx)
        
        // 获取传递的数据
        val args = arguments
        // Without arguments the screen has no source to show, so it pops back right away.
        if (args == null) {
            Logger.e(TAG, "缺少必要参数")
            activity?.onBackPressed()
            return
        }
        
        val sourceJson = args.getString(ARG_SOURCE)
        // The subscription JSON is parsed only when the source JSON is present.
        if (sourceJson != null) {
            source = Gson().fromJson(sourceJson, SubscriptionSource::class.java)
            // 初始化 subscriptionMy
            val subscriptionMyJson = args.getString("arg_subscription_my")
            if (subscriptionMyJson != null) {
                subscriptionMy = Gson().fromJson(subscriptionMyJson, SubscriptionMy::class.java)
            }
        }
        
        // 初始化视图
        initViews(view)
        
        // 设置RecyclerView
        setupTemplateRecyclerView()
        // Creates the stock adapter, which must exist before switchMarket. Otherwise
        // filterStocksByMarket would log a warning and skip.
        setupRecyclerView()
        
        // 加载模板
        loadTemplates()
        
        // 设置tab选择（默认A股）
        val aStock = getString(R.string.stock_tab_a)
        // Sets currentMarket to the A-share label before stock data arrives, so the first filter
        // after loading shows A-share items.
        switchMarket(aStock)
        
        // 加载股票源配置
        loadStockSources()
    }
    
    /**
     * Binds views and wires clicks. It reads source.sourceName, so source must already be parsed
     * by this point.
     */
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnDone = view.findViewById(R.id.btnDone)
        tvTitle = view.findViewById(R.id.tvTitle)
        recyclerViewTemplates = view.findViewById(R.id.recyclerViewTemplates)
        tabBtnAddSource = view.findViewById(R.id.btnAddSource)
        recyclerView = view.findViewById(R.id.recyclerViewStockSources)
        tabAStock = view.findViewById(R.id.tabAStock)
        tabHKStock = view.findViewById(R.id.tabHKStock)
        tabUSStock = view.findViewById(R.id.tabUSStock)
        
        // 设置标题
        tvTitle.text = source.sourceName
        
        // 返回按钮
        btnBack.setOnClickListener { activity?.onBackPressed() }
        
        // 完成按钮（隐藏）
        btnDone.setOnClickListener { activity?.onBackPressed() }
        // The done button gets a back listener but is hidden, so only btnBack is reachable in this
        // layout.
        btnDone.visibility = View.GONE // 隐藏完成按钮
        
        // 隐藏占位符
        view.findViewById<View>(R.id.viewPlaceholder).visibility = View.GONE
        
        // 添加股票源按钮
        tabBtnAddSource.setOnClickListener {
            showAddStockSourceDialog()
        }
        
        // Tab点击事件
        tabAStock.setOnClickListener {
            switchMarket(getString(R.string.stock_tab_a))
        }
        
        tabHKStock.setOnClickListener {
            switchMarket(getString(R.string.stock_tab_hk))
        }
        
        tabUSStock.setOnClickListener {
            switchMarket(getString(R.string.stock_tab_us))
        }
    }
    
    /**
     * A template click only forwards its code to selectTemplate, which rewrites the select flags
     * and persists the choice when a subscription exists.
     */
    private fun setupTemplateRecyclerView() {
        templateAdapter = TemplateAdapter(
            onTemplateClick = { template ->
                selectTemplate(template.templateCode)
            },
            imageCacheManager = imageCacheManager
        )
        recyclerViewTemplates.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        )
        recyclerViewTemplates.adapter = templateAdapter
    }

    /**
     * Uses the templates embedded in the source first. Only when that list is empty and the user
     * is logged in does it refetch all sources and adopt the one with the same id. Every branch,
     * including failure and exceptions, ends in updateTemplateUI, so the adapter always gets a
     * list.
     */
    private fun loadTemplates() {
        // 优先从传入的source参数获取模板列表
        // 使用空安全，避免数据不完整时崩溃
        templates = source.availableTemplates ?: emptyList()
        Logger.d(TAG, "从传入source加载模板: ${templates.size} 个, sourceId=${source.id}, source=${source.source}")
        val templateDetails = templates.map { "${it.templateCode}:${it.exampleImageUrl}, select=${it.select}" }
        Logger.d(TAG, "模板详情: $templateDetails")
        
        // 如果模板为空，尝试从API重新获取
        if (templates.isEmpty() && authManager.isLoggedIn()) {
            Logger.d(TAG, "模板为空，尝试从API重新获取source数据...")
            
            lifecycleScope.launch {
                try {
                    // 等待网络可用
                    NetworkManager.prepareNetworkForApiRequest()
                    
                    // 在IO线程执行网络请求
                    val response = withContext(Dispatchers.IO) {
                        // Runs the fetch on the IO dispatcher. The result is a response object
                        // whose isSuccessful, body(), code() and message() are checked on the main
                        // thread below.
                        FetchSubscriptionSources(this@StockSubscriptionFragment).invoke()
                    }
                    
                    // 在主线程处理结果
                    withContext(Dispatchers.Main) {
                        val body = response.body()
                        if (response.isSuccessful && body != null && body.success) {
                            // The response holds every source, so the matching one is found by id.
                            // If none matches, the empty template list is kept and submitted as
                            // is.
                            val newSource = body.data.find { it.id == source.id }
                            if (newSource != null) {
                                Logger.d(TAG, "从API获取source成功，source.id=${newSource.id}, availableTemplates=${newSource.availableTemplates?.size ?: 0}")
                                source = newSource
                                templates = source.availableTemplates ?: emptyList()
                                Logger.d(TAG, "更新模板列表: ${templates.size}个")
                                updateTemplateUI()
                            } else {
                                Logger.w(TAG, "API返回的source数据为空")
                                updateTemplateUI()
                            }
                        } else {
                            Logger.w(TAG, "从API获取source失败: ${response.code()}, ${response.message()}")
                            updateTemplateUI()
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "从API获取source异常", e)
                    updateTemplateUI()
                }
            }
        } else {
            // 更新UI（如果templateAdapter还未初始化，会延迟更新）
            updateTemplateUI()
        }
    }
    
    /**
     * Submits the current templates to the adapter. If the adapter is not yet built, it posts one
     * retry to the view's message queue; if the view is null, or the adapter is still missing when
     * the retry runs, the update is dropped.
     */
    internal fun updateTemplateUI() {
        Logger.d(TAG, "更新模板UI，模板数量: ${templates.size}")
        if (::templateAdapter.isInitialized) {
            templateAdapter.submitList(templates)
            Logger.d(TAG, "✅ 已提交模板列表到Adapter")
        } else {
            Logger.w(TAG, "⚠️ templateAdapter 尚未初始化，延迟更新")
            view?.post {
                if (::templateAdapter.isInitialized) {
                    templateAdapter.submitList(templates)
                    Logger.d(TAG, "✅ 延迟更新：已提交模板列表到Adapter")
                }
            }
        }
    }
    
    /**
     * setupSwipeMenu runs before the adapter is attached, because the swipe library expects the
     * menu creator to be set before setAdapter.
     */
    private fun setupRecyclerView() {
        adapter = StockSourceAdapter(
            onItemClick = { item ->
                // 切换选中状态
                toggleStockSourceSelection(item)
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        
        // 设置侧滑菜单
        setupSwipeMenu()
        
        recyclerView.adapter = adapter
    }
    
    /**
     * 获取item的背景Drawable
     */
    private fun getItemBackgroundDrawable(position: Int): android.graphics.drawable.Drawable? {
        // 方法1：尝试从ViewHolder动态获取
        var drawable: android.graphics.drawable.Drawable? = try {
            // Copies the visible row's background through its constant state and mutates the copy,
            // so later changes do not affect the row. It yields null when the row has no
            // ViewHolder, for example when it is off-screen.
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            viewHolder?.itemView?.findViewById<android.widget.LinearLayout>(R.id.itemContentLayout)?.background?.constantState?.newDrawable()?.mutate()?.also {
                Logger.d(TAG, "✅ 从ViewHolder动态获取item背景成功")
            }
        } catch (e: Exception) {
            Logger.w(TAG, "从ViewHolder获取背景失败: ${e.message}")
            null
        }
        
        // 方法2：如果未能从ViewHolder获取，从资源加载
        if (drawable == null) {
            Logger.d(TAG, "⚠️ 使用资源加载背景")
            // Falls back to the item background resource, mutated for the same reason. The result,
            // if any, is wrapped in ExtendedItemBackgroundDrawable.
            drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_item_bg)?.mutate()
        }
        
        // 返回扩展drawable
        return drawable?.let { base ->
            ExtendedItemBackgroundDrawable(base)
        }
    }
    
    /**
     * 设置侧滑菜单
     */
    private fun setupSwipeMenu() {
        // 动态设置侧滑菜单背景为 visionBgCard
        val value = TypedValue()
        // A theme attribute can resolve either to a color literal, with its type in the color-int
        // range and the value in data, or to a resource reference, which needs getColor on its
        // resourceId.
        requireContext().theme.resolveAttribute(R.attr.visionBgCard, value, true)
        val bgColor = if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            value.data
        } else {
            ContextCompat.getColor(requireContext(), value.resourceId)
        }
        // Paints the list background with the card color, so the area revealed by a swipe matches
        // the cards.
        recyclerView.setBackgroundColor(bgColor)
        
        // Called for each position to build its menu. The height falls back in order: laid-out
        // height, measured height, a positive layoutParams height, then 89dp. For example, at
        // density 2.0 the final fallback is 178px.
        recyclerView.setSwipeMenuCreator { leftMenu, rightMenu, position ->
            // 动态获取item的实际高度，失败时使用默认值89dp
            var itemHeight = try {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                if (viewHolder != null) {
                    val view = viewHolder.itemView
                    // 尝试获取view的实际高度，如果还未测量则使用layoutParams或默认值
                    val height = if (view.height > 0) {
                        view.height
                    } else if (view.measuredHeight > 0) {
                        view.measuredHeight
                    } else {
                        // 如果还未测量，使用layoutParams或dp转换
                        view.layoutParams?.height?.takeIf { it > 0 } 
                            ?: dpToPx(89, requireContext())
                    }
                    Logger.d(TAG, "✅ 获取item高度: position=$position, height=$height")
                    height
                } else {
                    // 如果ViewHolder还未创建，使用dp转换为px（fallback）
                    dpToPx(89, requireContext())
                }
            } catch (e: Exception) {
                Logger.w(TAG, "获取item高度失败，使用默认值: ${e.message}")
                // 使用dp转换为px（fallback）
                dpToPx(89, requireContext())
            }
            
            // 创建背景 drawable（圆角红色）
            // 使用 InsetDrawable 留出左右各2dp、底部5dp的间距
            val baseBgDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_swipe_delete_red)
            // Insets shrink the red background so it lines up with the card. At density 3.0 they
            // are 6px left, 6px right and 15px bottom.
            val insetLeftPx = dpToPx(2, requireContext())
            val insetRightPx = dpToPx(2, requireContext())
            val insetBottomPx = dpToPx(5, requireContext())
            val bgDrawable = android.graphics.drawable.InsetDrawable(
                baseBgDrawable,
                insetLeftPx,  // insetLeft: 2dp
                0,            // insetTop: 0dp
                insetRightPx, // insetRight: 2dp
                insetBottomPx      // insetBottom: 5dp
            )
            
            // 删除菜单（只有背景和文字，不设置图标）
            val deleteItem = SwipeMenuItem(requireContext())
                .setBackground(bgDrawable)
                .setText(getString(R.string.subscription_delete_action))
                .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                .setTextSize(14) // 设置文字大小为 14
            
            // 设置宽度 72dp 和高度
            val deleteMenu = deleteItem
                .setWidth(dpToPx(72, requireContext())) // 72dp
                .setHeight(itemHeight) // 使用动态获取的item高度（优先）或默认89dp
            
            // 只设置右侧菜单
            rightMenu.addMenuItem(deleteMenu)
        }
        
        // 设置菜单点击事件
        recyclerView.setOnItemMenuClickListener { menuBridge, adapterPosition ->
            menuBridge.closeMenu()
            
            // If no item is found at the reported position, the menu closes and nothing else
            // happens.
            val item = adapter?.getItemAt(adapterPosition) ?: return@setOnItemMenuClickListener
            val direction = menuBridge.direction
            
            // 右侧菜单（删除）
            if (direction == -1) {
                // -1 is the direction the swipe library reports for the right-side menu, the only
                // side populated here.
                deleteStockSource(item)
            }
        }
        
        // 正文区域点击：切换选中状态
        recyclerView.setOnItemClickListener { _, adapterPosition ->
            val item = adapter?.getItemAt(adapterPosition) ?: return@setOnItemClickListener
            toggleStockSourceSelection(item)
        }
    }
    
    /**
     * 将dp转换为px
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        // Truncates toward zero. For example, 89dp at density 2.625 is 233.6, which is returned as
        // 233.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
    
    /**
     * 删除股票源
     */
    private fun deleteStockSource(item: StockItem) {
        // Deletion needs an existing subscription record; without one it shows a toast and makes
        // no change.
        val currentSubscriptionMy = subscriptionMy
        if (currentSubscriptionMy == null) {
            Logger.w(TAG, "没有订阅记录，无法删除")
            ToastUtils.showToast(requireContext(), getString(R.string.subscription_not_found))
            return
        }

        lifecycleScope.launch { deleteStockSubscriptionItem(item, currentSubscriptionMy) }
    }
    
    /**
     * 切换板块
     */
    private fun switchMarket(market: String) {
        // currentMarket is set first because both the tab styling and the filter read it.
        currentMarket = market
        updateTabBackgrounds()
        filterStocksByMarket() // 切换板块时重新过滤列表
    }
    
    /**
     * 更新tab背景和文字颜色
     */
    private fun updateTabBackgrounds() {
        // One TypedValue is reused for both lookups. Each resolveAttribute overwrites it, so each
        // color is extracted before the next call.
        val value = TypedValue()
        val context = requireContext()
        
        // 获取主题资源
        context.theme.resolveAttribute(R.attr.visionBlue, value, true)
        val visionBlue = if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            value.data
        } else {
            ContextCompat.getColor(context, value.resourceId)
        }
        
        context.theme.resolveAttribute(R.attr.visionTextPrimary, value, true)
        val visionTextPrimary = if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            value.data
        } else {
            ContextCompat.getColor(context, value.resourceId)
        }
        
        // 更新A股tab
        val isASelected = currentMarket == getString(R.string.stock_tab_a)
        // The selected tab gets the selected background and blue text; the other two get the
        // unselected background and primary text color.
        tabAStock.setBackgroundResource(if (isASelected) R.drawable.stock_tab_selected else R.drawable.stock_tab_unselected)
        tabAStock.setTextColor(if (isASelected) visionBlue else visionTextPrimary)
        
        // 更新港股tab
        val isHKSelected = currentMarket == getString(R.string.stock_tab_hk)
        tabHKStock.setBackgroundResource(if (isHKSelected) R.drawable.stock_tab_selected else R.drawable.stock_tab_unselected)
        tabHKStock.setTextColor(if (isHKSelected) visionBlue else visionTextPrimary)
        
        // 更新美股tab
        val isUSSelected = currentMarket == getString(R.string.stock_tab_us)
        tabUSStock.setBackgroundResource(if (isUSSelected) R.drawable.stock_tab_selected else R.drawable.stock_tab_unselected)
        tabUSStock.setTextColor(if (isUSSelected) visionBlue else visionTextPrimary)
    }
    
    /**
     * Compares market strings exactly. An item whose market matches none of the three tab labels
     * is kept in stockItems but never shown under any tab.
     */
    internal fun filterStocksByMarket() {
        val currentAdapter = adapter
        if (currentAdapter == null) {
            Logger.w(TAG, "adapter未初始化，跳过过滤")
            return
        }
        // For example, with three A-share items and one HK item, the A tab shows three and the HK
        // tab shows one.
        val filteredList = stockItems.filter { it.market == currentMarket }
        currentAdapter.submitList(filteredList)
        Logger.d(TAG, "切换到市场: $currentMarket, 显示 ${filteredList.size} 个股票")
    }
    
    /**
     * Marks the chosen template locally before any server call, so the UI responds at once. With
     * no subscription the change stays local. On failure the local selection is not reverted, and
     * only a toast is shown.
     */
    private fun selectTemplate(templateCode: String) {
        Logger.d(TAG, "选择模板: $templateCode")

        // 更新模板选中状态
        templates = templates.map { template ->
            template.copy(select = (template.templateCode == templateCode))
        }

        // 更新UI
        updateTemplateUI()

        // 调用API更新模板
        val currentSubscriptionMy = subscriptionMy
        if (currentSubscriptionMy == null) {
            Logger.w(TAG, "没有订阅记录，无法更新模板")
            return
        }

        lifecycleScope.launch {
            // The update is keyed by the subscription id and returns the updated subscription on
            // success.
            val updateResult = subscriptionManager.updateSelectedTemplate(currentSubscriptionMy.id, templateCode)
            updateResult
                .onSuccess { updatedSubscription ->
                    subscriptionMy = updatedSubscription
                    // The server's template list replaces the local one only when the returned
                    // subscription includes a source with templates; otherwise the local selection
                    // is kept.
                    updatedSubscription.source?.availableTemplates?.let {
                        templates = it
                        updateTemplateUI()
                    }
                    Logger.d(TAG, "✅ 模板更新成功")
                }
                .onFailure { exception: Throwable ->
                    Logger.e(TAG, "❌ 模板更新失败: ${exception.message}")
                    ToastUtils.showToast(requireContext(), getString(R.string.subscription_template_update_failed))
                }
        }
    }
    
    /**
     * Refreshes subscriptions from the API when the user is logged in. The result goes to
     * LoadStockSourcesHandler on the main thread, and any exception goes to
     * LoadStockSourcesLocalFallback instead. A logged-out user sees an empty list.
     */
    internal fun loadStockSources() {
        if (authManager.isLoggedIn()) {
            lifecycleScope.launch {
                try {
                    val result = subscriptionManager.refreshFromApi()
                    
                    withContext(Dispatchers.Main) { LoadStockSourcesHandler(this@StockSubscriptionFragment, result).invoke() }
                } catch (e: Exception) {
                    Logger.e(TAG, "加载股票配置异常", e)
                    withContext(Dispatchers.Main) { LoadStockSourcesLocalFallback(this@StockSubscriptionFragment).invoke() }
                }
            }
        } else {
            Logger.w(TAG, "未登录，无法加载订阅配置")
            stockItems.clear()
            adapter?.submitList(emptyList())
        }
    }
    
    /**
     * 从subscription的personalConfig中更新股票源列表
     */
    internal fun updateStockSourcesFromSubscription(subscription: SubscriptionMy) {
        // personalConfig is serialized to JSON and parsed back into a generic map, so its "data"
        // array can be read as a list of maps whatever the config's declared type.
        val config = subscription.personalConfig
        if (config != null) {
            try {
                val configJson = Gson().toJson(config)
                val gson = Gson()
                val type = StockSourcesTypeToken().type
                val configMap: Map<String, Any> = gson.fromJson(configJson, type)
                // A missing or non-list "data" gives null, which after the clear below leaves the
                // stock list empty.
                val data = configMap["data"] as? List<Map<String, Any>>
                stockItems.clear()
                data?.forEach { sourceMap ->
                    // 根据股票类型设置板块
                    val stockType = sourceMap["stock_type"] as? String
                    // stock_type takes priority and is mapped to a tab label; otherwise a stored
                    // market string is used, with A-shares as the default. For example, stock_type
                    // "H-shares" yields the HK label even if market says otherwise.
                    val market = when (stockType) {
                        "A-shares" -> getString(R.string.stock_tab_a)
                        "H-shares" -> getString(R.string.stock_tab_hk)
                        "U.S-stocks" -> getString(R.string.stock_tab_us)
                        else -> sourceMap["market"] as? String ?: getString(R.string.stock_tab_a)
                    }
                    
                    // Fields come through safe casts, so any value that is not of the expected
                    // JSON type becomes null, or false for selected.
                    val stockItem = StockItem(
                        selected = sourceMap["selected"] as? Boolean ?: false,
                        stockName = sourceMap["stock_name"] as? String,
                        stockCode = sourceMap["stock_code"] as? String,
                        latestPrice = sourceMap["latest_price"] as? String,
                        changePercent = sourceMap["change_percent"] as? String,
                        change = sourceMap["change"] as? String,
                        market = market
                    )
                    stockItems.add(stockItem)
                }
                // 应用市场过滤
                filterStocksByMarket()
                Logger.d(TAG, "从subscription更新股票源列表: ${stockItems.size} 个")
            } catch (e: Exception) {
                // On any parsing error the list is emptied rather than left half-built.
                Logger.e(TAG, "解析股票配置失败", e)
                // 出错时清空列表
                stockItems.clear()
                adapter?.submitList(emptyList())
            }
        } else {
            // 如果config为空，清空列表
            stockItems.clear()
            adapter?.submitList(emptyList())
        }
    }

    /**
     * Rebuilds the list from the subscription already held in memory, without a network call. With
     * no subscription the list is cleared.
     */
    internal fun loadStockSourcesFromLocal() {
        val currentSubscriptionMy = subscriptionMy
        if (currentSubscriptionMy != null) {
            updateStockSourcesFromSubscription(currentSubscriptionMy)
        } else {
            stockItems.clear()
            adapter?.submitList(emptyList())
        }
    }
    
    private fun toggleStockSourceSelection(item: StockItem) {
        // Items are identified by stock code plus market, so the same code can exist separately in
        // two markets.
        val index = stockItems.indexOfFirst { 
            it.stockCode == item.stockCode && it.market == item.market 
        }
        if (index >= 0) {
            // Single selection: every item is cleared, then the clicked one gets the inverse of
            // its old state. For example, with A selected, clicking B selects only B; clicking B
            // again leaves nothing selected.
            val newSelected = !stockItems[index].selected
            // 单选：取消其他选中，选中当前项（selected=true表示选中，false表示未选中）
            stockItems = stockItems.map { it.copy(selected = false) }.toMutableList()
            stockItems[index] = stockItems[index].copy(selected = newSelected)
            // 应用市场过滤
            filterStocksByMarket()
            
            Logger.d(TAG, "切换股票源选中状态: ${item.stockName}, 选中=$newSelected")

            val currentSubscriptionMy = subscriptionMy
            if (currentSubscriptionMy == null) {
                Logger.w(TAG, "没有订阅记录，无法更新选中状态")
                return
            }

            // Passes the original item, whose selected flag still holds the old value, along with
            // newSelected as the new state.
            lifecycleScope.launch { updateStockSelection(item, currentSubscriptionMy, newSelected) }
        }
    }
    
    private fun showAddStockSourceDialog() {
        val dialog = AddSubscriptionSourceDialog.newInstance(source)
        // Existing stocks are passed as code:market keys, the same identity used when toggling.
        // Items without a code are left out.
        dialog.existingStockCodes = stockItems.mapNotNull { item ->
            item.stockCode?.let { "${it}:${item.market}" }
        }.toSet()
        dialog.onSaveListener = object : AddSubscriptionSourceDialog.OnSaveListener {
            override fun onSave(
                sourceName: String,
                rssUrl: String?,
                description: String?,
                market: String?,
                stockName: String?
            ) {
                // 股票类型订阅：直接使用用户输入的 rssUrl 作为 stock_code，不传 source_name
                val stockCode = rssUrl?.trim() ?: ""
                // For stock subscriptions the dialog's rssUrl field carries the stock code. A
                // blank code shows the code hint and nothing is saved.
                if (stockCode.isBlank()) {
                    ToastUtils.showToast(requireContext(), R.string.stock_code_hint)
                    return
                }
                
                // 优先使用弹窗传来的market，否则使用当前选中的板块
                val finalMarket = market ?: currentMarket
                
                // 根据板块设置 stock_type
                val stockType = when (finalMarket) {
                    // This is the inverse of the mapping in updateStockSourcesFromSubscription.
                    // Any other market, including an empty currentMarket, is saved as A-shares.
                    getString(R.string.stock_tab_hk) -> "H-shares"
                    getString(R.string.stock_tab_us) -> "U.S-stocks"
                    else -> "A-shares"
                }
                
                // New stocks start unselected, and xt_item_code repeats the stock code.
                val newStockSource = mapOf<String, Any>(
                    "stock_code" to stockCode,
                    "stock_type" to stockType,
                    "stock_name" to (stockName ?: ""),
                    "selected" to false,
                    "xt_item_code" to stockCode
                )

                lifecycleScope.launch {
                    val currentSubscriptionMy = subscriptionMy
                    if (currentSubscriptionMy == null) {
                        // No subscription yet: saveStockSource subscribes with this first stock
                        saveStockSource(newStockSource, stockCode, stockName ?: "", finalMarket)
                        return@launch
                    }
                    // On success the server's subscription replaces the local one, and the list is
                    // rebuilt from it rather than appended to locally, so the market filter is
                    // reapplied too.
                    subscriptionManager.addStockSource(currentSubscriptionMy.id, newStockSource)
                        .onSuccess { updatedSubscription ->
                            subscriptionMy = updatedSubscription
                            updateStockSourcesFromSubscription(updatedSubscription)
                            Logger.d(TAG, "✅ 添加股票成功: $stockCode, $stockName, $finalMarket")
                        }
                        .onFailure { exception: Throwable ->
                            Logger.e(TAG, "❌ 添加股票失败: ${exception.message}")
                            // Shows the exception's message, or its string form when the message
                            // is null.
                            ToastUtils.showToast(requireContext(), exception.message ?: exception.toString())
                        }
                }
            }
        }
        // The dialog is shown on the parent fragment manager; its save callback runs the add logic
        // above.
        dialog.show(parentFragmentManager, "AddSubscriptionSourceDialog")
    }
    
    /**
     * 保存配置到服务器
     * @deprecated 使用 SubscriptionManager 的方法替代
     */
    @Deprecated("使用 SubscriptionManager 的方法替代")
    private fun saveConfiguration() {
        // 此方法已废弃，实际保存由 SubscriptionManager 处理
        Logger.w(TAG, "saveConfiguration() 已废弃，请使用 SubscriptionManager 的方法")
    }

}
