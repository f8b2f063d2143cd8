/*
 * Shows one subscription source's template strip and its list of RSS links, and lets the user pick
 * a template, select one RSS link, add links through a dialog and delete them by swiping. The
 * source and the optional subscription arrive as JSON in the arguments and are decoded in
 * onViewCreated. Views, both lists and the two loads are then set up in a fixed order. templates
 * and rssItems mirror what the two adapters show. Local edits change these first, and then a
 * coroutine in lifecycleScope calls SubscriptionManager. Deletes, save results and save errors are
 * handled by separate action objects that receive this fragment.
 */
package com.calnolia.xtplushpaper.fragment.vision

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.RssSourceAdapter
import com.calnolia.xtplushpaper.adapter.TemplateAdapter
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.RssSubscriptionItem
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
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * RSS订阅详情Fragment
 * 显示订阅源的RSS链接列表，支持管理RSS链接
 */
class RssSubscriptionFragment : BaseServiceFragment() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnDone: TextView
    private lateinit var tvTitle: TextView
    private lateinit var recyclerViewTemplates: androidx.recyclerview.widget.RecyclerView
    private lateinit var btnAddSource: TextView
    private lateinit var recyclerView: SwipeRecyclerView
    /**
     * Created in setupRecyclerView. Any call that submits RSS items, including loadRssSources,
     * must run after that, or the lateinit access throws.
     */
    internal lateinit var adapter: RssSourceAdapter
    /**
     * Nullable rather than lateinit, so updateTemplateUI can test whether
     * setupTemplateRecyclerView has run yet.
     */
    private var templateAdapter: TemplateAdapter? = null

    private lateinit var authManager: AuthManager
    internal lateinit var subscriptionManager: SubscriptionManager
    private lateinit var imageCacheManager: ImageCacheManager
    
    /**
     * Decoded from the arguments in onViewCreated. initViews reads it for the title, and
     * loadTemplates and the add dialog also read it, so they all depend on that decode having set
     * it.
     */
    internal lateinit var source: SubscriptionSource
    /**
     * Null when no subscription was passed. Template changes, selection changes and deletes are
     * then skipped with a log or toast. A successful template update replaces it with the server's
     * copy.
     */
    internal var subscriptionMy: SubscriptionMy? = null
    // 模板列表
    internal var templates: List<Template> = emptyList()
    // RSS源列表
    internal var rssItems: MutableList<RssSubscriptionItem> = mutableListOf()

    /**
     * Read from NetworkManager on every access rather than kept in a field.
     */
    internal val apiService: ApiService
        get() = NetworkManager.getApiService()

    companion object {
        private const val TAG = "RssSubscriptionFragment"
        private const val ARG_SOURCE = "arg_source"
        private const val ARG_SOURCE_ID = "arg_source_id"

        // Packs the source, and the subscription when given, as Gson JSON strings under the keys
        // onViewCreated reads back. The subscription key is left out entirely when it is null, and
        // onViewCreated then leaves subscriptionMy null.
        fun newInstance(source: SubscriptionSource, subscriptionMy: SubscriptionMy? = null): RssSubscriptionFragment {
            return RssSubscriptionFragment().apply {
                arguments = Bundle().apply {
                    putString("arg_source_id", source.id)
                    putString("arg_source", Gson().toJson(source))
                    if (subscriptionMy != null) {
                        putString("arg_subscription_my", Gson().toJson(subscriptionMy))
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_rss_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If no context is available, all the setup below is skipped and every lateinit view stays
        // unset.
        val context = safeContext() ?: return
        authManager = AuthManager.getInstance(context)
        subscriptionManager = SubscriptionManager.getInstance(context)
        imageCacheManager = ImageCacheManager(context)

        // 获取参数
        arguments?.let { args ->
            args.getString(ARG_SOURCE)?.let { sourceJson ->
                source = Gson().fromJson(sourceJson, SubscriptionSource::class.java)
                
                // This sits inside the source block, so the subscription is only decoded when the
                // source JSON is present.
                args.getString("arg_subscription_my")?.let { subscriptionJson ->
                    subscriptionMy = Gson().fromJson(subscriptionJson, SubscriptionMy::class.java)
                }
            }
            // Gives the let block a non-null result, so the run fallback below fires only when
            // arguments itself is null, not when a key is missing.
            Unit
        } ?: run {
            Logger.e(TAG, "缺少必要参数")
            activity?.onBackPressed()
            return
        }

        // Order matters. initViews reads source for the title, the two setup calls create the
        // adapters, and only then do the loads submit data to them.
        initViews(view)
        setupTemplateRecyclerView()
        setupRecyclerView()
        loadTemplates()
        loadRssSources()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnDone = view.findViewById(R.id.btnDone)
        tvTitle = view.findViewById(R.id.tvTitle)
        recyclerViewTemplates = view.findViewById(R.id.recyclerViewTemplates)
        btnAddSource = view.findViewById(R.id.btnAddSource)
        recyclerView = view.findViewById(R.id.recyclerViewRssSources)

        // 设置标题为source的名称
        tvTitle.text = source.sourceName

        // 设置返回按钮
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // 设置完成按钮（隐藏）
        btnDone.visibility = View.GONE
        btnDone.setOnClickListener {
            activity?.onBackPressed()
        }
        // 隐藏占位视图
        view.findViewById<View>(R.id.viewPlaceholder).visibility = View.GONE

        // 设置添加订阅源按钮
        btnAddSource.setOnClickListener {
            showAddRssSourceDialog()
        }
        
        // 设置添加订阅源按钮文字颜色
        val typedValue = android.util.TypedValue()
        // If the theme attribute holds a literal color, the value is in data. Otherwise it is
        // taken as a color resource id and loaded through ContextCompat.
        requireContext().theme.resolveAttribute(R.attr.visionBlue, typedValue, true)
        val blueColor = if (typedValue.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT && 
                           typedValue.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            androidx.core.content.ContextCompat.getColor(requireContext(), typedValue.resourceId)
        }
        btnAddSource.setTextColor(blueColor)
    }

    private fun setupTemplateRecyclerView() {
        // Tapping a template card passes its templateCode to selectTemplate. The image cache
        // manager created in onViewCreated is handed to the adapter.
        templateAdapter = TemplateAdapter(
            { template ->
                selectTemplate(template.templateCode)
            },
            imageCacheManager
        )
        recyclerViewTemplates.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
            requireContext(),
            androidx.recyclerview.widget.RecyclerView.HORIZONTAL,
            false
        )
        recyclerViewTemplates.adapter = templateAdapter
    }

    private fun loadTemplates() {
        // 从传入的source中直接获取模板数据
        templates = source.availableTemplates ?: emptyList()
        Logger.d(TAG, "从传入source加载模板: ${templates.size} 个, sourceId=${source.id}, source=${source.source}")
        
        // 打印每个模板的详细信息
        val templateDetails = templates.map { "${it.templateCode}:${it.exampleImageUrl}, select=${it.select}" }
        Logger.d(TAG, "模板详情: $templateDetails")
        
        // 如果传入的source中没有模板数据，且已登录，则尝试从API重新获取
        if (templates.isEmpty() && authManager.isLoggedIn()) {
            Logger.d(TAG, "模板为空，尝试从API重新获取source数据...")
            lifecycleScope.launch {
                try {
                    // The fetch itself runs on IO, and its response is handled back on Main.
                    NetworkManager.prepareNetworkForApiRequest()
                    
                    val sourcesResponse = withContext(Dispatchers.IO) {
                        fetchSubscriptionSources()
                    }
                    
                    withContext(Dispatchers.Main) { handleTemplatesResponse(sourcesResponse) }
                } catch (e: Exception) {
                    Logger.e(TAG, "从API获取source异常", e)
                    // On any failure the current template list is still submitted, so the strip
                    // gets updated either way.
                    updateTemplateUI()
                }
            }
        } else {
            updateTemplateUI()
        }
    }

    /**
     * When the adapter does not exist yet, the submit is retried once after the view's message
     * queue runs. If the view is gone, or the adapter is still missing at that point, nothing is
     * submitted.
     */
    internal fun updateTemplateUI() {
        Logger.d(TAG, "更新模板UI，模板数量: ${templates.size}")
        // 更新模板UI，提交模板列表到 Adapter
        if (templateAdapter != null) {
            templateAdapter?.submitList(templates)
            Logger.d(TAG, "✅ 已提交模板列表到Adapter")
        } else {
            // Adapter 尚未创建时，等待视图布局后再提交
            Logger.w(TAG, "⚠️ templateAdapter 尚未初始化，延迟更新")
            view?.post {
                templateAdapter?.let {
                    it.submitList(templates)
                    Logger.d(TAG, "✅ 延迟更新：已提交模板列表到Adapter")
                }
            }
        }
    }

    /**
     * Both this adapter callback and the SwipeRecyclerView item click listener route to
     * toggleRssSourceSelection. The swipe menu is configured before the adapter is attached.
     */
    private fun setupRecyclerView() {
        adapter = RssSourceAdapter(
            { item ->
                // 点击切换选中状态
                toggleRssSourceSelection(item)
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        setupSwipeMenu()
        recyclerView.adapter = adapter
    }
    
    /**
     * 获取 item 布局的背景 Drawable
     */
    private fun getItemBackgroundDrawable(position: Int): Drawable? {
        // 尝试从ViewHolder中获取背景
        var extendedDrawable: Drawable? = null
        try {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            if (viewHolder != null) {
                val itemContentLayout = viewHolder.itemView.findViewById<LinearLayout>(R.id.itemContentLayout)
                val currentBackground = itemContentLayout?.background
                
                // 复制背景Drawable（使用新实例避免状态影响）
                extendedDrawable = currentBackground?.constantState?.newDrawable()?.mutate()
                if (extendedDrawable != null) {
                    Logger.d(TAG, "✅ 从ViewHolder动态获取item背景成功")
                }
            }
        } catch (e: Exception) {
            Logger.w(TAG, "从ViewHolder获取背景失败: ${e.message}")
        }
        
        // 如果从ViewHolder获取失败，使用资源加载
        if (extendedDrawable == null) {
            Logger.d(TAG, "⚠️ 使用资源加载背景")
            val bgDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_item_bg)
            extendedDrawable = bgDrawable?.mutate()
        }
        
        return extendedDrawable?.let { 
            ExtendedItemBackgroundDrawable(it)
        }
    }

    /**
     * 设置侧滑菜单（用于删除RSS链接）
     */
    private fun setupSwipeMenu() {
        // 设置SwipeRecyclerView背景色为主题中定义的背景色
        val typedValue = android.util.TypedValue()
        // Resolved the same way as the button color in initViews. A literal color is used
        // directly; otherwise the value is treated as a resource id.
        requireContext().theme.resolveAttribute(R.attr.visionBgCard, typedValue, true)
        val backgroundColor = if (typedValue.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT && 
                                 typedValue.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            ContextCompat.getColor(requireContext(), typedValue.resourceId)
        }
        recyclerView.setBackgroundColor(backgroundColor)
        
        // 侧滑菜单创建器：为每个item创建删除菜单
        recyclerView.setSwipeMenuCreator { swipeLeftMenu, rightMenu, viewType ->
            // 获取item的实际高度，确保删除按钮填充整个item高度
            val itemHeight = try {
                // 尝试从ViewHolder获取itemView的实际高度
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(viewType)
                // Prefers the laid-out height, then the measured height, then a positive fixed
                // layout height. It falls back to 89dp when none of these is known or the lookup
                // throws.
                if (viewHolder != null) {
                    val itemView = viewHolder.itemView
                    // 优先使用height（已布局完成），其次使用measuredHeight（已测量），最后使用LayoutParams
                    when {
                        itemView.height > 0 -> itemView.height
                        itemView.measuredHeight > 0 -> itemView.measuredHeight
                        else -> itemView.layoutParams?.height?.takeIf { it > 0 } ?: dpToPx(89)
                    }.also { height ->
                        Logger.d(TAG, "✅ 获取item高度: position=$viewType, height=$height")
                    }
                } else {
                    // 如果ViewHolder不存在，使用默认高度
                    dpToPx(89)
                }
            } catch (e: Exception) {
                Logger.w(TAG, "获取item高度失败，使用默认值: ${e.message}")
                dpToPx(89) // 默认高度
            }
            
            // 创建删除按钮背景 - 使用红色背景drawable
            // 删除按钮左侧缩进2dp，上方不缩进，下方缩进5dp
            val deleteBgDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_swipe_delete_red)
            // At density 3 the insets are 6, 0, 6 and 15 px. The 216 px wide button then draws its
            // red background 6 px in from each side and stops 15 px above the bottom.
            val leftInset = dpToPx(2) // 左侧缩进2dp
            val topInset = 0 // 上方不缩进
            val rightInset = dpToPx(2) // 右边也需要内部间隔
            val bottomInset = dpToPx(5) // 下方缩进5dp
            
            val insetDrawable = InsetDrawable(
                deleteBgDrawable,
                leftInset,
                topInset,
                rightInset,
                bottomInset
            )
            
            // 删除按钮（右侧）
            val deleteItem = SwipeMenuItem(requireContext())
                .setBackground(insetDrawable)
                .setText(getString(R.string.subscription_delete_action))
                .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                .setTextSize(14)
                .setWidth(dpToPx(72))
                .setHeight(itemHeight) // 使用item的实际高度，确保填充整个高度
            
            // Only the right menu gets an item, so swiping reveals a single delete button on the
            // right.
            rightMenu.addMenuItem(deleteItem)
        }
        
        // 侧滑菜单点击监听器
        recyclerView.setOnItemMenuClickListener { bridge, position ->
            bridge.closeMenu()
            // The menu is closed before the lookup. A position with no item ends the handler with
            // nothing else done.
            val item = adapter.getItemAt(position) ?: return@setOnItemMenuClickListener
            
            // 右侧菜单：删除RSS源
            if (bridge.direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                // Only a click in the right-side menu deletes. Clicks from any other direction are
                // ignored.
                deleteRssSource(item)
            }
        }
        
        // 主item点击监听器 - 点击切换选中状态
        recyclerView.setOnItemClickListener { _, position ->
            val item = adapter.getItemAt(position) ?: return@setOnItemClickListener
            toggleRssSourceSelection(item)
        }
    }
    
    /**
     * dp转px工具方法
     */
    private fun dpToPx(dp: Int): Int {
        // Truncates rather than rounds. For example, 89dp at density 2.75 gives 244.75, which is
        // returned as 244 px.
        val density = requireContext().resources.displayMetrics.density
        return (dp * density).toInt()
    }
    
    /**
     * 删除RSS源
     */
    private fun deleteRssSource(item: RssSubscriptionItem) {
        // Captured in a local, so the coroutine works on the subscription as it was at swipe time,
        // even if subscriptionMy is replaced later.
        val currentSubscription = subscriptionMy
        if (currentSubscription != null) {
            lifecycleScope.launch { DeleteRssSourceAction(item, this@RssSubscriptionFragment, currentSubscription).run() }
        } else {
            Logger.w(TAG, "没有订阅记录，无法删除")
            ToastUtils.showToast(requireContext(), getString(R.string.subscription_not_found))
        }
    }

    /**
     * 选择模板
     */
    private fun selectTemplate(templateCode: String) {
        // Marks only the tapped code as selected and shows it at once, before the server answers.
        // If the server call fails, the local selection stays and only a toast is shown.
        Logger.d(TAG, "选择模板: $templateCode")

        // 更新模板选中状态
        templates = templates.map { template ->
            template.copy(select = template.templateCode == templateCode)
        }

        updateTemplateUI()

        // 通过 SubscriptionManager 更新当前选中模板
        val currentSubscription = subscriptionMy
        if (currentSubscription != null) {
            lifecycleScope.launch {
                // On success, the returned subscription replaces subscriptionMy. Its source's
                // template list, when present, replaces the local one, so the strip shows the
                // server's selection.
                subscriptionManager.updateSelectedTemplate(currentSubscription.id, templateCode)
                    .onSuccess { updated ->
                        subscriptionMy = updated
                        updated.source?.availableTemplates?.let { availableTemplates ->
                            templates = availableTemplates
                            updateTemplateUI()
                        }
                        Logger.d(TAG, "✅ 模板更新成功")
                    }
                    .onFailure { error ->
                        Logger.e(TAG, "❌ 模板更新失败: ${error.message}")
                        ToastUtils.showToast(requireContext(), getString(R.string.subscription_template_update_failed))
                    }
            }
        } else {
            Logger.w(TAG, "没有订阅记录，无法更新模板")
        }
    }

    /**
     * 加载RSS源列表
     * 从服务器刷新订阅配置，失败时回退到本地数据
     */
    internal fun loadRssSources() {
        // When logged out, the list is cleared and nothing is fetched.
        if (!authManager.isLoggedIn()) {
            Logger.w(TAG, "未登录，无法加载订阅配置")
            rssItems.clear()
            adapter.submitList(emptyList())
            return
        }

        lifecycleScope.launch {
            try {
                // The result is handled on Main by handleRssSourcesResult. An exception instead
                // falls back to reloadLocalRssSourcesIfAdded, so the page is not left blank.
                val result = subscriptionManager.refreshFromApi()
                withContext(Dispatchers.Main) { handleRssSourcesResult(result) }
            } catch (e: Exception) {
                Logger.e(TAG, "加载RSS配置异常", e)
                withContext(Dispatchers.Main) {
                    // 加载配置异常时也尝试展示本地数据，避免空白页面。
                    reloadLocalRssSourcesIfAdded()
                }
            }
        }
    }
    
    /**
     * 从subscription更新RSS源列表
     */
    internal fun updateRssSourcesFromSubscription(subscription: SubscriptionMy) {
        // 从 personal_config 中解析 RSS 列表
        subscription.personalConfig?.let { config ->
            try {
                // 解析 personal_config
                val configJson = Gson().toJson(config)
                // The config is serialized back to JSON and parsed as a generic map, so its
                // entries can be read by key whatever its declared type.
                val mapType = RssSourcesMapType().type
                val configMap: Map<String, Any?> = Gson().fromJson(configJson, mapType)
                
                // 提取 data 字段
                val data = configMap["data"] as? List<Map<String, Any?>>
                
                // The list is rebuilt from scratch, so earlier items not in data disappear. A
                // missing or non-list data value leaves the list empty.
                rssItems.clear()
                // Each entry defaults selected to false when it is missing or not a Boolean.
                // rss_link wins over rss_url, and the name and description stay null when absent
                // or not strings. For example, {rss_url: u, selected: true} gives URL u, selected,
                // with no name.
                data?.forEach { itemMap ->
                    val selected = itemMap["selected"] as? Boolean ?: false
                    // 兼容 rss_link 和 rss_url
                    val rssUrl = (itemMap["rss_link"] as? String) ?: (itemMap["rss_url"] as? String)
                    val item = RssSubscriptionItem(
                        selected = selected,
                        rssUrl = rssUrl,
                        rssName = itemMap["rss_name"] as? String,
                        rssDes = itemMap["rss_des"] as? String
                    )
                    rssItems.add(item)
                }
                
                // A copy is submitted, so later in-place changes to rssItems do not alter the list
                // the adapter holds.
                adapter.submitList(rssItems.toList())
                Logger.d(TAG, "从subscription更新RSS源列表: ${rssItems.size} 个")
                
            } catch (e: Exception) {
                // Any parse failure empties the list instead of keeping stale entries.
                Logger.e(TAG, "解析RSS配置失败", e)
                rssItems.clear()
                adapter.submitList(emptyList())
            }
        } ?: run {
            rssItems.clear()
            adapter.submitList(emptyList())
        }
    }
    
    /**
     * 从本地数据加载RSS源列表
     */
    internal fun loadRssSourcesFromLocal() {
        val currentSubscription = subscriptionMy
        // Without a subscription the list is simply emptied.
        if (currentSubscription != null) {
            updateRssSourcesFromSubscription(currentSubscription)
        } else {
            rssItems.clear()
            adapter.submitList(emptyList())
        }
    }

    /**
     * 切换RSS源选中状态
     */
    private fun toggleRssSourceSelection(item: RssSubscriptionItem) {
        // 找到对应的item并切换选中状态
        val index = rssItems.indexOfFirst { it.rssUrl == item.rssUrl }
        // Items are matched by rssUrl, so the first item with that URL is the one toggled. An item
        // with no match is ignored.
        if (index >= 0) {
            // Single selection: with A selected and B not, tapping A leaves none selected, and
            // tapping B leaves only B selected. The list is rebuilt from copies rather than
            // changed in place.
            val newSelected = !rssItems[index].selected
            
            // 单选逻辑：将所有其他 item 的 selected 设置为 false
            rssItems = rssItems.map { it.copy(selected = false) }.toMutableList()
            // 更新当前点击的 item
            rssItems[index] = rssItems[index].copy(selected = newSelected)
            
            // 更新UI
            adapter.submitList(rssItems.toList())
            Logger.d(TAG, "切换RSS源选中状态: ${item.rssName}, 选中=$newSelected")
            
            // 单选：在后台更新选中状态到服务器
            val currentSubscription = subscriptionMy
            if (currentSubscription != null) {
                // The server update runs after the UI change and gets the tapped item and its new
                // state.
                lifecycleScope.launch { applyRssSourceSelection(item, currentSubscription, newSelected) }
            } else {
                Logger.w(TAG, "没有订阅记录，无法更新选中状态")
            }
        }
    }

    /**
     * 显示添加订阅源弹框
     */
    private fun showAddRssSourceDialog() {
        val dialog = AddSubscriptionSourceDialog.newInstance(source)
        
        // 设置已存在的 rssUrl 列表（用于查重）
        val existingUrls = rssItems.mapNotNull { it.rssUrl }
        dialog.setExistingRssUrls(existingUrls)
        
        dialog.setOnSaveListener(object : AddSubscriptionSourceDialog.OnSaveListener {
            override fun onSave(sourceName: String, rssUrl: String?, description: String?, market: String?, stockName: String?) {
                // Input is trimmed before the checks. A blank URL is rejected first, then a blank
                // name, each with a hint toast, and nothing is sent.
                val trimmedRssUrl = rssUrl?.trim()
                val trimmedSourceName = sourceName.trim()
                val trimmedDescription = description?.trim()
                
                if (trimmedRssUrl.isNullOrBlank()) {
                    ToastUtils.showToast(requireContext(), R.string.rss_url_hint)
                    return
                }
                if (trimmedSourceName.isBlank()) {
                    ToastUtils.showToast(requireContext(), R.string.subscription_source_name_hint)
                    return
                }
                
                // 保存RSS源到云端
                Logger.d(TAG, "添加RSS源到云端: $trimmedSourceName ($trimmedRssUrl), 描述: $trimmedDescription")
                addRssSourceToSubscription(trimmedSourceName, trimmedRssUrl, trimmedDescription)
            }
        })
        
        dialog.show(parentFragmentManager, "AddSubscriptionSourceDialog")
    }

    /**
     * 添加RSS源到订阅配置
     * @param rssName RSS名称
     * @param rssUrl RSS链接
     * @param rssDes RSS描述（可选）
     */
    private fun addRssSourceToSubscription(rssName: String, rssUrl: String, rssDes: String? = null) {
        lifecycleScope.launch {
            try {
                // Only the first template marked select is passed. With none selected, the
                // template code sent is null.
                val selectedTemplate = templates.firstOrNull { it.select }
                // The new entry uses rss_link, the key updateRssSourcesFromSubscription checks
                // first. It repeats the URL as xt_item_code, starts unselected, and stores a
                // missing description as an empty string.
                val item = mapOf(
                    "rss_link" to rssUrl,
                    "rss_name" to rssName,
                    "rss_des" to (rssDes ?: ""),
                    "selected" to false,
                    "xt_item_code" to rssUrl
                )
                val newSubscription = subscriptionManager.addItemToSubscription(
                    source.id,
                    item,
                    selectedTemplate?.templateCode
                )
                // Success and failure are each handed on Main to an action object, together with
                // this fragment.
                withContext(Dispatchers.Main) { SaveRssSourceResultAction(this@RssSubscriptionFragment, newSubscription).run() }
            } catch (e: Exception) {
                Logger.e(TAG, "保存RSS源异常", e)
                withContext(Dispatchers.Main) { SaveRssSourceErrorAction(this@RssSubscriptionFragment, e).run() }
            }
        }
    }

    /**
     * 保存配置到服务器
     * 此方法已废弃，现在使用 SubscriptionManager 的方法
     */
    @Deprecated("使用 SubscriptionManager 的方法替代")
    private fun saveConfiguration() {
        Logger.w(TAG, "saveConfiguration() 已废弃，请使用 SubscriptionManager 的方法")
    }
}
