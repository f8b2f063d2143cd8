/*
 * Edits one subscription source's settings: the source's template strip, and a list of shenqing
 * entries stored in the subscription's personalConfig under "data". The source, and optionally the
 * user's subscription, arrive as Gson JSON in the fragment arguments and are decoded in
 * onViewCreated before any view is set up. Template taps and row taps first change local state and
 * the UI, then push the change through SubscriptionManager inside lifecycleScope. Each successful
 * server reply replaces subscriptionMy, so later edits start from the newest personalConfig.
 * shenqingItems is the local copy of the "data" entries, and the adapter is always given a
 * snapshot of it.
 */
package com.calnolia.xtplushpaper.fragment.vision

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.ShenqingSourceAdapter
import com.calnolia.xtplushpaper.adapter.TemplateAdapter
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.ShenqingItem
import com.calnolia.xtplushpaper.data.Template
import com.calnolia.xtplushpaper.dialog.AddSubscriptionSourceDialog
import com.calnolia.xtplushpaper.drawable.ExtendedItemBackgroundDrawable
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuItem

/**
 * Shenqing source subscription configuration fragment
 */
class ShenqingSubscriptionFragment : BaseServiceFragment() {

    /**
     * Assigned only in initViews, so any method that touches them must run after onViewCreated has
     * reached initViews.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var btnDone: TextView
    private lateinit var tvTitle: TextView
    private lateinit var recyclerViewTemplates: RecyclerView
    private lateinit var btnAddSource: TextView
    private lateinit var recyclerView: SwipeRecyclerView
    
    // API service
    internal val apiService: ApiService
        get() = NetworkManager.getApiService()
    
    // Adapters
    lateinit var adapter: ShenqingSourceAdapter
    /**
     * Nullable rather than lateinit so that updateTemplateUI can test whether
     * setupTemplateRecyclerView has run yet.
     */
    private var templateAdapter: TemplateAdapter? = null
    private lateinit var authManager: com.calnolia.xtplushpaper.manager.AuthManager
    internal lateinit var subscriptionManager: com.calnolia.xtplushpaper.manager.SubscriptionManager
    private lateinit var imageCacheManager: ImageCacheManager
    
    // 模板列表与深擎源列表
    internal var templates: List<Template> = emptyList()
    /**
     * Mutated in place by the toggle, bulk-select and reload paths; the adapter never holds this
     * list itself, only copies made with toList().
     */
    internal val shenqingItems: MutableList<ShenqingItem> = mutableListOf()
    
    companion object {
        private const val TAG = "ShenqingSubscriptionFragment"
        private const val ARG_SOURCE_ID = "arg_source_id"
        private const val ARG_SOURCE = "arg_source"
        
        // Both objects are serialised to JSON strings, so the bundle holds only strings;
        // onViewCreated turns them back into objects with the same Gson class types.
        fun newInstance(source: com.calnolia.xtplushpaper.data.SubscriptionSource, subscriptionMy: com.calnolia.xtplushpaper.data.SubscriptionMy? = null): ShenqingSubscriptionFragment {
            val fragment = ShenqingSubscriptionFragment()
            val args = Bundle().apply {
                putString(ARG_SOURCE_ID, source.id)
                // 使用 Gson 序列化整个 source 对象
                putString(ARG_SOURCE, Gson().toJson(source))
                // 如果提供了 subscriptionMy，也序列化传递
                subscriptionMy?.let {
                    // This key is written as a literal here and read with the same literal in
                    // onViewCreated, so the two must change together.
                    putString("arg_subscription_my", Gson().toJson(it))
                }
            }
            fragment.arguments = args
            return fragment
        }
    }
    
    /**
     * Set from the ARG_SOURCE JSON in onViewCreated; initViews reads sourceName and the load
     * methods read id and availableTemplates, so all of them depend on that step having run.
     */
    lateinit var source: com.calnolia.xtplushpaper.data.SubscriptionSource
    /**
     * Replaced by the subscription returned from each successful update call, so later edits build
     * on the server's latest personalConfig.
     */
    var subscriptionMy: com.calnolia.xtplushpaper.data.SubscriptionMy? = null  // 用于更新深擎源列表
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shenqing_subscription, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns before anything is set up when safeContext() gives null, leaving every lateinit
        // field unassigned.
        val context = safeContext() ?: return
        authManager = com.calnolia.xtplushpaper.manager.AuthManager.getInstance(context)
        subscriptionManager = com.calnolia.xtplushpaper.manager.SubscriptionManager.getInstance(context)
        imageCacheManager = ImageCacheManager(context)
        
        // Get arguments
        arguments?.let {
            // Only ARG_SOURCE and "arg_subscription_my" are read back; the subscription is decoded
            // only when the source JSON is present.
            val sourceJson = it.getString(ARG_SOURCE)
            if (sourceJson != null) {
                // 从 JSON 反序列化 source 对象
                source = Gson().fromJson(sourceJson, com.calnolia.xtplushpaper.data.SubscriptionSource::class.java)
                
                // 从参数中获取 subscriptionMy
                it.getString("arg_subscription_my")?.let { jsonMy ->
                    subscriptionMy = Gson().fromJson(jsonMy, com.calnolia.xtplushpaper.data.SubscriptionMy::class.java)
                }
            }
        } ?: run {
            // Reached only when the fragment has no arguments bundle at all; it logs, goes back,
            // and skips every view setup step below.
            Logger.e(TAG, "缺少必要参数")
            activity?.onBackPressed()
            return
        }
        
        // The order matters: the template adapter must exist before loadTemplates submits to it,
        // and the source adapter must exist before loadShenqingSources can reach
        // updateShenqingSourcesFromSubscription, which uses adapter without an initialization
        // check.
        initViews(view)
        setupTemplateRecyclerView()
        setupRecyclerView()
        loadTemplates()
        loadShenqingSources()
    }
    
    /**
     * Looks up every view and wires the click handlers. The Done button, the add button with its
     * row, and the shenqing list all start hidden (GONE).
     */
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnDone = view.findViewById(R.id.btnDone)
        tvTitle = view.findViewById(R.id.tvTitle)
        recyclerViewTemplates = view.findViewById(R.id.recyclerViewTemplates)
        btnAddSource = view.findViewById(R.id.btnAddSource)
        recyclerView = view.findViewById(R.id.recyclerViewShenqingSources)
        
        // Set title
        tvTitle.text = source.sourceName
        
        // Back button
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }
        
        // Done button
        btnDone.setOnClickListener {
            // saveConfiguration only logs a warning and has no other effect.
            saveConfiguration()
        }
        btnDone.visibility = View.GONE  // 隐藏完成按钮
        
        // Hide divider line below toolbar
        view.findViewById<View>(R.id.viewPlaceholder).visibility = View.GONE
        
        // Add source button
        btnAddSource.setOnClickListener {
            showAddShenqingSourceDialog()
        }
        btnAddSource.visibility = View.GONE  // 隐藏添加按钮
        
        recyclerView.visibility = View.GONE  // 隐藏深擎源列表
        (btnAddSource.parent as? ViewGroup)?.visibility = View.GONE  // 隐藏添加按钮行
    }
    
    /**
     * A template tap hands only the template's code to selectTemplate, which then rebuilds the
     * select flags from that code.
     */
    private fun setupTemplateRecyclerView() {
        templateAdapter = TemplateAdapter(
            onTemplateClick = { template ->
                selectTemplate(template.templateCode)
            },
            imageCacheManager = imageCacheManager
        )
        // 模板水平排列
        recyclerViewTemplates.layoutManager = LinearLayoutManager(
            requireContext(),
            RecyclerView.HORIZONTAL,
            false
        )
        recyclerViewTemplates.adapter = templateAdapter
    }
    
    /**
     * 从 source 对象中加载模板列表
     * 模板为空且已登录时，从API重新获取source数据
     */
    private fun loadTemplates() {
        // 从 source 对象中直接获取模板列表
        templates = source.availableTemplates ?: emptyList()
        Logger.d(TAG, "从传入source加载模板: ${templates.size} 个, sourceId=${source.id}, source=${source.source}")
        val templateInfo = templates.map { template ->
            "${template.templateCode}:${template.exampleImageUrl}, select=${template.select}"
        }
        Logger.d(TAG, "模板详情: $templateInfo")
        
        // 尝试从API重新获取该source的完整信息（包含模板信息）
        if (templates.isEmpty() && authManager.isLoggedIn()) {
            Logger.d(TAG, "模板为空，尝试从API重新获取source数据...")
            // The API fetch runs only when the passed-in source had no templates and the user is
            // logged in. In every other case the strip is filled straight from the source.
            lifecycleScope.launch {
                try {
                    // 准备网络连接
                    NetworkManager.prepareNetworkForApiRequest()
                    
                    // The network call runs on the IO dispatcher, and the response is handled back
                    // on Main because it updates adapters.
                    val response = withContext(Dispatchers.IO) {
                        apiService.getSubscriptionSources()
                    }
                    
                    withContext(Dispatchers.Main) { applyTemplateResponse(response) }
                } catch (e: Exception) {
                    Logger.e(TAG, "从API获取source异常", e)
                    // On any failure the strip is still refreshed with the current, usually empty,
                    // templates list, so the UI never stays in its pre-load state.
                    updateTemplateUI()
                }
            }
        } else {
            updateTemplateUI()
        }
    }
    
    /**
     * 更新模板UI显示
     */
    internal fun updateTemplateUI() {
        // 总是更新UI，即使模板为空也要显示
        Logger.d(TAG, "更新模板UI，模板数量: ${templates.size}")
        
        // In the onViewCreated order the adapter already exists, so this direct branch is the
        // usual path.
        if (templateAdapter != null) {
            templateAdapter!!.submitList(templates)
            Logger.d(TAG, "✅ 已提交模板列表到Adapter")
        } else {
            // The deferred submit reads templates when the posted runnable runs, not now. If the
            // fragment has no view at that point, nothing is posted and the update is dropped.
            Logger.w(TAG, "⚠️ templateAdapter 尚未初始化，延迟更新")
            // 如果 Adapter 还没初始化，延迟更新
            view?.post {
                templateAdapter?.let { adapter ->
                    adapter.submitList(templates)
                    Logger.d(TAG, "✅ 延迟更新：已提交模板列表到Adapter")
                }
            }
        }
    }
    
    /**
     * The swipe menu creator and the click listeners are installed before the adapter is attached
     * to the SwipeRecyclerView.
     */
    private fun setupRecyclerView() {
        adapter = ShenqingSourceAdapter(
            onItemClick = { item ->
                // 点击item切换选中状态
                toggleShenqingSourceSelection(item)
            }
        )
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        
        setupSwipeMenu()
        
        recyclerView.adapter = adapter
    }
    
    
    /**
     * 从ViewHolder动态获取item背景，失败时使用资源文件
     */
    private fun getItemBackgroundDrawable(position: Int): Drawable? {
        // This only works for a row that is currently bound. findViewHolderForAdapterPosition
        // gives null for an off-screen position, and that null flows through to the resource
        // fallback below.
        val drawable = try {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            val itemView = viewHolder?.itemView
            
            // 从item的LinearLayout (itemContentLayout) 获取背景drawable
            val itemContentLayout = itemView?.findViewById<LinearLayout>(R.id.itemContentLayout)
            
            // 获取LinearLayout的background drawable
            val background = itemContentLayout?.background
            
            // 复制drawable以避免影响原始背景
            val copiedDrawable = background?.constantState?.newDrawable()?.mutate()
            
            // constantState.newDrawable().mutate() gives a separate instance, so changes to it do
            // not affect the row's own background.
            if (copiedDrawable != null) {
                Logger.d(TAG, "✅ 从ViewHolder动态获取item背景成功")
            }
            copiedDrawable
        } catch (e: Exception) {
            Logger.w(TAG, "从ViewHolder获取背景失败: ${e.message}")
            null
        } ?: run {
            // 如果无法从ViewHolder获取，使用资源文件作为备选方案
            Logger.d(TAG, "⚠️ 使用资源加载背景")
            // Used both when a lookup step yields null and when it throws. The result is wrapped
            // in ExtendedItemBackgroundDrawable only when this also gives a non-null drawable.
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_item_bg)?.mutate()
        }
        
        // 包装为可以扩展宽度的Drawable
        return drawable?.let { ExtendedItemBackgroundDrawable(it) }
    }
    
    /**
     * The list background comes from the theme attribute visionBgCard. The creator builds one red
     * delete item per row, sized to the row.
     */
    private fun setupSwipeMenu() {
        val typedValue = TypedValue()
        requireContext().theme.resolveAttribute(R.attr.visionBgCard, typedValue, true)
        // A color literal in the theme arrives as an inline color type and its value is used
        // directly. Otherwise resourceId is read as a color resource, which must then exist.
        val backgroundColor = if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
            typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            ContextCompat.getColor(requireContext(), typedValue.resourceId)
        }
        recyclerView.setBackgroundColor(backgroundColor)
        // Runs each time a row's menu is built. The row height is resolved in order: laid-out
        // height, measured height, a positive layoutParams height (MATCH_PARENT and WRAP_CONTENT
        // are negative and skipped), then 89dp.
        recyclerView.setSwipeMenuCreator { _: SwipeMenu, menu: SwipeMenu, position: Int ->
            // 动态获取item的高度，确保删除按钮的高度与item完全匹配
            val itemHeight = try {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
                val itemView = viewHolder?.itemView
                val height = if (itemView != null) {
                    // 尝试获取item的实际高度
                    val actualHeight = if (itemView.height > 0) {
                        itemView.height
                    } else if (itemView.measuredHeight > 0) {
                        itemView.measuredHeight
                    } else {
                        // 如果还未测量，使用布局参数或默认值
                        itemView.layoutParams?.height?.takeIf { it > 0 } ?: dpToPx(89, requireContext())
                    }
                    Logger.d(TAG, "✅ 获取item高度: position=$position, height=$actualHeight")
                    actualHeight
                } else {
                    // Example: with no bound view holder and a density of 2.75, the height becomes
                    // 89 × 2.75 = 244.75, which is truncated to 244 px.
                    dpToPx(89, requireContext())
                }
                height
            } catch (e: Exception) {
                Logger.w(TAG, "获取item高度失败，使用默认值: ${e.message}")
                dpToPx(89, requireContext())
            }
            
            // 深擎源的删除按钮背景
            val background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_swipe_delete_red)
            // 转换为 InsetDrawable，实现左右各2dp间距
            val insetDrawable = android.graphics.drawable.InsetDrawable(
                background,
                dpToPx(2, requireContext()), // left: 左间距2dp
                0, // top
                dpToPx(2, requireContext()), // right: 右间距2dp
                dpToPx(5, requireContext()) // bottom: 底部间距5dp
            )
            
            // The InsetDrawable leaves 2dp on each side and 5dp at the bottom, so the red area is
            // 68dp wide inside the 72dp item.
            val deleteItem = SwipeMenuItem(requireContext())
                .setBackground(insetDrawable)
                .setText(getString(R.string.subscription_delete_action))
                .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                .setTextSize(14) // 文字大小14sp
            // 使用InsetDrawable后，item的宽度包含左右间距
            deleteItem
                .setWidth(dpToPx(72, requireContext())) // 按钮宽度72dp（含左右间距）
                .setHeight(itemHeight) // 使用动态获取的item高度
            
            menu.addMenuItem(deleteItem)
        }
        
        // The menu is closed before the item lookup, so it also closes when getItemAt gives null
        // for the position.
        recyclerView.setOnItemMenuClickListener { menuBridge: SwipeMenuBridge, adapterPosition: Int ->
            menuBridge.closeMenu()
            
            val item = adapter.getItemAt(adapterPosition)
            item ?: return@setOnItemMenuClickListener
            
            // Only the right-side menu is handled; a menu in any other direction does nothing
            // here.
            when (menuBridge.direction) {
                SwipeRecyclerView.RIGHT_DIRECTION -> {
                    // 右侧菜单：删除深擎源
                    deleteShenqingSource(item)
                }
            }
        }
        
        // A row tap and the adapter's own onItemClick both go to toggleShenqingSourceSelection,
        // which finds the row by shenqingId.
        recyclerView.setOnItemClickListener { view: View?, position: Int ->
            // 点击item切换选中状态
            val item = adapter.getItemAt(position)
            item?.let {
                toggleShenqingSourceSelection(it)
            }
        }
    }
    
    /**
     * dp转px辅助函数
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        // The result is truncated toward zero, not rounded: 5dp at a density of 1.5 gives 7.5,
        // which becomes 7 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
    
    /**
     * 删除深擎源（从订阅配置中删除，只删除对应的 item）
     */
    private fun deleteShenqingSource(item: ShenqingItem) {
        // Deletion needs an existing subscription record. Without one, the user gets a toast and
        // nothing is removed locally or on the server.
        val currentSubscriptionMy = subscriptionMy
        if (currentSubscriptionMy == null) {
            Logger.w(TAG, "没有订阅记录，无法删除")
            ToastUtils.showToast(requireContext(), getString(R.string.subscription_not_found))
            return
        }
        
        // The delete work runs in a lifecycleScope coroutine, so it is tied to the fragment's
        // lifecycle.
        lifecycleScope.launch { ShenqingItemDeleter(this@ShenqingSubscriptionFragment, currentSubscriptionMy, item).delete() }
    }
    
    /**
     * 选择模板并自动保存
     */
    private fun selectTemplate(templateCode: String) {
        // The new flags show at once, before any server call. Every template whose code equals
        // templateCode gets select = true and all others get false.
        Logger.d(TAG, "选择模板: $templateCode")
        
        // 1. 立即更新本地UI
        templates = templates.map { t ->
            t.copy(select = (t.templateCode == templateCode))
        }
        updateTemplateUI()
        
        // 2. 查找或创建订阅记录，并设置模板
        lifecycleScope.launch {
            try {
                // 先检查是否已经存在该 source 的订阅
                val existingSubscription = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // Finding an existing subscription for this source happens on the IO
                    // dispatcher; a null result means the user has none yet.
                    SelectTemplateExistingSubscription(this@ShenqingSubscriptionFragment).run()
                }
                
                if (existingSubscription == null) {
                    // 使用 SubscriptionManager 创建新订阅并设置模板
                    Logger.d(TAG, "未发现订阅，创建新订阅并设置模板: sourceId=${source.id}")
                    // A new subscription starts with one data entry that holds only a selected
                    // flag and no shenqing_id. The list parser later skips this entry as a
                    // placeholder.
                    val item = mapOf("selected" to true)
                    val result = subscriptionManager.addItemToSubscription(source.id, item, templateCode)
                    // Result handling runs on Main, because it may show toasts and touch adapters.
                    withContext(Dispatchers.Main) { SelectTemplateResultHandler(this@ShenqingSubscriptionFragment, result).run() }
                } else {
                    Logger.d(TAG, "发现已存在订阅，更新模板: subscriptionId=${existingSubscription.id}")
                    // Stored before the update call, so subscriptionMy points at the found record
                    // even if the template update fails.
                    subscriptionMy = existingSubscription
                    val result = subscriptionManager.updateSelectedTemplate(existingSubscription.id, templateCode)
                    // Both callbacks run in the lifecycleScope coroutine, which uses the main
                    // dispatcher, so the UI calls inside them are made from the main thread.
                    result.onSuccess { updatedSubscription ->
                        subscriptionMy = updatedSubscription
                        // The local templates list is replaced only when the server returns a
                        // source with availableTemplates. Otherwise the optimistic flags set above
                        // stay.
                        updatedSubscription.source?.availableTemplates?.let {
                            templates = it
                            updateTemplateUI()
                        }
                        Logger.d(TAG, "✅ 模板更新成功")
                        
                        // 确保 data 中每一项的 selected 为 true
                        val personalConfig = updatedSubscription.personalConfig ?: mutableMapOf()
                        // The next steps make sure every data entry is selected. Example:
                        // [{shenqing_id: a, selected: false}, {shenqing_id: b}] becomes two
                        // entries with selected true, and needsUpdate becomes true.
                        @Suppress("UNCHECKED_CAST")
                        val dataList = (personalConfig["data"] as? List<Map<String, Any>>)?.toMutableList()
                            ?: mutableListOf()
                        val hasSelectedField = dataList.any { it.containsKey("selected") }
                        var foundSelectedField = false
                        var needsUpdate = false
                        // An empty data list gets one placeholder entry, so the written-back
                        // config is never empty after a template change.
                        if (dataList.isEmpty()) {
                            Logger.d(TAG, "data 为空，添加占位对象，selected 设置为 true")
                            dataList.add(mapOf("selected" to true))
                            needsUpdate = true
                        } else {
                            // Entries are replaced by index with new maps rather than edited in
                            // place, because the elements come from personalConfig as read-only
                            // Map values.
                            dataList.forEachIndexed { index, dataItem ->
                                if (!dataItem.containsKey("selected")) {
                                    dataList[index] = dataItem.toMutableMap().apply { put("selected", true) }
                                    needsUpdate = true
                                } else {
                                    foundSelectedField = true
                                    if (dataItem["selected"] as? Boolean != true) {
                                        dataList[index] = dataItem.toMutableMap().apply { put("selected", true) }
                                        needsUpdate = true
                                    }
                                }
                            }
                        }
                        
                        // Written back only when some entry changed; the list is then reloaded
                        // from the server.
                        if (needsUpdate) {
                            Logger.d(TAG, "更新模板后，需要更新 data 中的 selected 字段为 true")
                            val newPersonalConfig = personalConfig.toMutableMap()
                            newPersonalConfig["data"] = dataList
                            // The write-back runs in its own coroutine, so the toast below is
                            // shown without waiting for it.
                            lifecycleScope.launch { SelectTemplateSelectedUpdate(this@ShenqingSubscriptionFragment, updatedSubscription, newPersonalConfig).run() }
                        } else {
                            // When the server data already has every entry selected, only the
                            // local items are brought in line. setAllShenqingItemsSelected still
                            // calls the API for any local item that differs.
                            setAllShenqingItemsSelected(true)
                        }
                        
                        // Shown once the template update itself succeeds, whether or not the data
                        // write-back above is still running.
                        ToastUtils.showToast(requireContext(), getString(R.string.subscription_template_updated))
                    }.onFailure { e ->
                        Logger.e(TAG, "❌ 模板更新失败: ${e.message}")
                        // On failure the optimistic select flags from the start of this method
                        // stay as they are; only a toast is shown.
                        ToastUtils.showToast(requireContext(), getString(R.string.subscription_template_update_failed))
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "选择模板异常", e)
                // Any exception from the lookup, create or update path reaches this handler, which
                // runs on Main.
                withContext(kotlinx.coroutines.Dispatchers.Main) { SelectTemplateErrorHandler(this@ShenqingSubscriptionFragment, e).run() }
            }
        }
    }
    
    /**
     * 加载深擎源配置
     * 通过SubscriptionManager的refreshFromApi统一管理，未登录时显示空列表
     */
    internal fun loadShenqingSources() {
        // 如果未登录，不加载，直接显示空列表
        if (!authManager.isLoggedIn()) {
            // When logged out, the list is cleared locally and no request is made.
            Logger.w(TAG, "未登录，无法加载订阅配置")
            shenqingItems.clear()
            // The check is needed because this method can be reached before setupRecyclerView has
            // assigned the adapter.
            if (::adapter.isInitialized) {
                adapter.submitList(emptyList())
            }
            return
        }
        
        // 使用SubscriptionManager统一管理订阅数据（通过refreshFromApi）
        lifecycleScope.launch {
            try {
                // refreshFromApi is called directly, not wrapped in withContext. Its result is
                // applied on Main because that step rebuilds the list.
                val result = subscriptionManager.refreshFromApi()
                withContext(kotlinx.coroutines.Dispatchers.Main) { applyRefreshedSubscriptions(result) }
            } catch (e: Exception) {
                Logger.e(TAG, "加载Shenqing配置异常", e)
                // On any exception, the fallback reload runs on Main instead of leaving the list
                // in its previous state.
                withContext(kotlinx.coroutines.Dispatchers.Main) { reloadLocalSourcesIfAdded() }
            }
        }
    }
    
    /**
     * 更新深擎源列表（从订阅记录）
     */
    internal fun updateShenqingSourcesFromSubscription(subscription: com.calnolia.xtplushpaper.data.SubscriptionMy) {
        // Rebuilds shenqingItems entirely from one subscription's personalConfig "data" and pushes
        // a snapshot to the adapter. The adapter must already be initialized.
        val personalConfig = subscription.personalConfig
        if (personalConfig != null) {
            try {
                // The JSON round trip turns personalConfig into plain Gson maps and lists of the
                // type ShenqingSourcesMapType gives, whatever map type it held before.
                val personalConfigJson = Gson().toJson(personalConfig)
                val type = ShenqingSourcesMapType().type
                val personalConfigMap: Map<String, Any> = Gson().fromJson(personalConfigJson, type)
                
                // A missing or non-list "data" value leaves the list empty after the clear below,
                // with no error.
                val dataList = personalConfigMap["data"] as? List<*>
                
                // Cleared before parsing, so a failure partway ends in the catch block, which
                // clears again and shows an empty list.
                shenqingItems.clear()
                dataList?.forEach { dataItem ->
                    val dataMap = dataItem as Map<*, *>
                    val shenqingId = dataMap["shenqing_id"] as? String
                    // Entries without a non-blank shenqing_id are dropped. These include the
                    // selected-only placeholders written by selectTemplate.
                    if (shenqingId.isNullOrBlank()) {
                        Logger.d(TAG, "跳过占位对象（没有 shenqing_id）")
                        return@forEach
                    }
                    
                    // A missing or non-boolean selected value counts as unselected. A non-map data
                    // entry throws at the cast above and lands in the catch.
                    val selected = dataMap["selected"] as? Boolean ?: false
                    val shenqingName = dataMap["shenqing_name"] as? String
                    val item = ShenqingItem(
                        selected,
                        shenqingId,
                        shenqingName
                    )
                    shenqingItems.add(item)
                }
                
                // A copy is submitted, so later in-place changes to shenqingItems do not alter the
                // list the adapter was given.
                adapter.submitList(shenqingItems.toList())
                Logger.d(TAG, "从subscription更新深擎源列表: ${shenqingItems.size} 个")
            } catch (e: Exception) {
                // Any parse failure shows an empty list instead of a partial one.
                Logger.e(TAG, "解析深擎配置失败", e)
                shenqingItems.clear()
                adapter.submitList(emptyList())
            }
        } else {
            shenqingItems.clear()
            adapter.submitList(emptyList())
            Logger.d(TAG, "没有订阅配置，显示空列表")
        }
    }
    
    /**
     * 从内存中的订阅记录加载深擎源数据（不调用API）
     */
    internal fun loadShenqingSourcesFromLocal() {
        // 直接使用内存中的subscriptionMy数据（如果已创建订阅记录）
        subscriptionMy?.let {
            // Uses only the in-memory subscriptionMy, with no network call, so the list can lag
            // behind the server.
            updateShenqingSourcesFromSubscription(it)
        } ?: run {
            // 如果没有subscriptionMy，显示空列表
            shenqingItems.clear()
            adapter.submitList(emptyList())
            Logger.d(TAG, "没有订阅配置，显示空列表")
        }
    }
    
    /**
     * 将所有深擎项的 selected 设置为指定值
     */
    fun setAllShenqingItemsSelected(selected: Boolean) {
        // Returns with no network call when the list is empty or there is no subscription record.
        if (shenqingItems.isEmpty()) {
            Logger.d(TAG, "深擎项列表为空，跳过设置")
            return
        }
        
        Logger.d(TAG, "开始将所有深擎项的 selected 设置为 $selected，共 ${shenqingItems.size} 个")
        
        val currentSubscriptionMy = subscriptionMy
        if (currentSubscriptionMy == null) {
            Logger.w(TAG, "没有订阅记录，无法更新选中状态")
            return
        }
        
        lifecycleScope.launch {
            // changedIds is worked out before the local update, because afterwards every item
            // already has the target value. Items with a null shenqingId change locally but are
            // never synced.
            try {
                // 1. 更新本地UI
                val changedIds = shenqingItems.filter { it.selected != selected }.mapNotNull { it.shenqingId }.toSet()
                // The local rows change first, and each changed index is reported to the adapter
                // on its own.
                for (i in shenqingItems.indices) {
                    val item = shenqingItems[i]
                    if (item.selected != selected) {
                        shenqingItems[i] = item.copy(selected = selected)
                        adapter.notifyItemChanged(i) // 更新UI
                    }
                }
                
                // 2. 同步到API
                var successCount = 0
                var failCount = 0
                
                // 遍历所有深擎项（此时本地已更新）
                for (item in shenqingItems) {
                    // One update call is made per changed item, one after another, not as a single
                    // batched write.
                    val shenqingId = item.shenqingId ?: continue
                    // 只更新需要变化的项，已是目标状态的项计为成功
                    if (shenqingId in changedIds) {
                        val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
                            // Each call starts from the newest subscriptionMy, which the previous
                            // success replaced. So every write carries the earlier changes, and a
                            // failed write leaves the previous config as the base.
                            val personalConfig = (subscriptionMy ?: currentSubscriptionMy).personalConfig ?: mutableMapOf()
                            @Suppress("UNCHECKED_CAST")
                            val dataList = (personalConfig["data"] as? List<Map<String, Any>>)?.map { dataItem ->
                                if (dataItem["shenqing_id"] == shenqingId) {
                                    dataItem.toMutableMap().apply { put("selected", selected) }
                                } else {
                                    dataItem
                                }
                            } ?: emptyList()
                            val newPersonalConfig = personalConfig.toMutableMap().apply { put("data", dataList) }
                            // Every write goes to the captured subscription id, even if
                            // subscriptionMy is replaced during the loop.
                            subscriptionManager.updatePersonalConfig(currentSubscriptionMy.id, newPersonalConfig)
                        }
                        result.onSuccess { updatedSubscription ->
                            subscriptionMy = updatedSubscription
                            successCount++
                            Logger.d(TAG, "✅ 深擎项选中状态更新成功: $shenqingId -> $selected")
                        }.onFailure { e ->
                            failCount++
                            Logger.e(TAG, "❌ 深擎项选中状态更新失败: $shenqingId, ${e.message}")
                        }
                    } else {
                        // Items that were already at the target value count as successes. Example:
                        // three items with two changed and one of those failing gives successCount
                        // 2 and failCount 1.
                        successCount++
                    }
                }
                
                // The list is reloaded from the server whenever at least one item counted as a
                // success, including unchanged ones.
                if (successCount > 0) {
                    // 重新加载列表以确保显示最新的服务器数据
                    loadShenqingSources()
                    Logger.d(TAG, "✅ 批量更新完成: 成功 $successCount 个，失败 $failCount 个")
                } else {
                    Logger.w(TAG, "⚠️ 所有项都已是最新状态，无需更新")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "批量更新深擎项选中状态异常", e)
                // Any exception during the loop goes to this handler on Main; local rows already
                // changed are not rolled back here.
                withContext(kotlinx.coroutines.Dispatchers.Main) { SetAllItemsSelectedError(this@ShenqingSubscriptionFragment, e).run() }
            }
        }
    }
    
    /**
     * 切换深擎源选中状态
     */
    private fun toggleShenqingSourceSelection(item: ShenqingItem) {
        // 1. 立即更新本地UI（避免卡顿）
        val index = shenqingItems.indexOfFirst { it.shenqingId == item.shenqingId }
        // Matched by shenqingId, so a copy of the item handed back by the adapter still finds its
        // row. The new value is taken from the stored item, not the passed one.
        if (index >= 0) {
            val current = shenqingItems[index]
            val newSelected = !current.selected
            shenqingItems[index] = current.copy(selected = newSelected)
            // The UI shows the flipped value before the server call starts.
            adapter.submitList(shenqingItems.toList())
            
            // 2. 异步同步到API
            val currentSubscriptionMy = subscriptionMy
            // Without a subscription record, the local flip stays in place but is never sent to
            // the server.
            if (currentSubscriptionMy == null) {
                Logger.w(TAG, "没有订阅记录，无法更新选中状态")
                return
            }
            
            lifecycleScope.launch {
                try {
                    // The write is built from the subscription captured at tap time, and only the
                    // entry whose shenqing_id matches gets the new value.
                    val personalConfig = currentSubscriptionMy.personalConfig ?: mutableMapOf()
                    @Suppress("UNCHECKED_CAST")
                    val dataList = (personalConfig["data"] as? List<Map<String, Any>>)?.map { dataItem ->
                        if (dataItem["shenqing_id"] == item.shenqingId) {
                            dataItem.toMutableMap().apply { put("selected", newSelected) }
                        } else {
                            dataItem
                        }
                    } ?: emptyList()
                    // When personalConfig has no list under "data", an empty list is written in
                    // its place.
                    val newPersonalConfig = personalConfig.toMutableMap().apply { put("data", dataList) }
                    // The update call runs on the IO dispatcher, and its result callbacks run back
                    // in this main-thread coroutine.
                    val result = withContext(Dispatchers.IO) {
                        subscriptionManager.updatePersonalConfig(currentSubscriptionMy.id, newPersonalConfig)
                    }
                    // On success only subscriptionMy is replaced; the list keeps the optimistic
                    // value and is not reloaded.
                    result.onSuccess { updatedSubscription ->
                        subscriptionMy = updatedSubscription
                    }.onFailure { e ->
                        Logger.e(TAG, "❌ 深擎项选中状态更新失败: ${item.shenqingId}, ${e.message}")
                        // 同步失败，恢复本地状态
                        val revertIndex = shenqingItems.indexOfFirst { it.shenqingId == item.shenqingId }
                        if (revertIndex >= 0) {
                            // Restores the stored item, so the row returns to the state it had
                            // when it was clicked.
                            shenqingItems[revertIndex] = current
                            adapter.submitList(shenqingItems.toList())
                        }
                    }
                } catch (e: Exception) {
                    // An exception here only logs; unlike the onFailure path, the local flip is
                    // not undone.
                    Logger.e(TAG, "更新深擎项选中状态异常", e)
                }
            }
        }
    }
    
    
    /**
     * 显示添加深擎源弹窗
     * 使用与部落格源相同的弹窗
     */
    private fun showAddShenqingSourceDialog() {
        // The add dialog is built for the current source; only the name and the rssUrl field are
        // used here.
        val dialog = AddSubscriptionSourceDialog.newInstance(source)
        dialog.setOnSaveListener(object : AddSubscriptionSourceDialog.OnSaveListener {
            override fun onSave(
                sourceName: String,
                rssUrl: String?,
                description: String?,
                market: String?,
                stockName: String?
            ) {
                // The dialog's rssUrl field carries the shenqing id, and sourceName carries the
                // display name. Both are trimmed, and the description, market and stockName values
                // are ignored.
                val shenqingId = rssUrl?.trim() ?: ""
                val shenqingName = sourceName.trim()
                
                // The id is checked before the name, so if both are blank, only the id toast is
                // shown.
                if (shenqingId.isBlank()) {
                    ToastUtils.showToast(requireContext(), getString(R.string.subscription_please_enter_shenqing_id))
                    return
                }
                
                if (shenqingName.isBlank()) {
                    ToastUtils.showToast(requireContext(), getString(R.string.subscription_please_enter_name))
                    return
                }
                
                // 创建新的深擎源对象
                val newShenqingSource = mapOf(
                    "shenqing_id" to shenqingId,
                    "shenqing_name" to shenqingName,
                    "selected" to false
                )
                
                // The new entry starts unselected. It is added with the currently selected
                // template code, or no code when no template is selected.
                lifecycleScope.launch {
                    try {
                        // Exceptions from saving are only logged, and no toast is shown here.
                        saveShenqingSource(newShenqingSource, shenqingName, shenqingId)
                    } catch (e: Exception) {
                        Logger.e(TAG, "添加深擎源异常", e)
                    }
                }
            }
        })
        
        // The dialog is shown through parentFragmentManager under a fixed tag.
        dialog.show(parentFragmentManager, "AddShenqingSourceDialog")
    }
    
    /**
     * 保存配置（已废弃）
     */
    @Deprecated("使用 SubscriptionManager 的方法替代")
    private fun saveConfiguration() {
        // 此方法已废弃，只输出警告
        Logger.w(TAG, "saveConfiguration() 已废弃，请使用 SubscriptionManager 的方法")
    }
}
