/*
 * Configures one weather subscription source by showing the source's templates in a horizontal
 * list and the user's saved weather locations in a swipe-to-delete list. newInstance packs the
 * source and an optional existing subscription into the arguments as Gson JSON. onViewCreated
 * decodes them, binds the views and builds both adapters, and only then starts loading, because
 * the loaders submit into those adapters. Template picks, location toggles, deletions and
 * additions change local state first and then launch server calls in lifecycleScope against
 * subscriptionMy, which each of those server calls requires. Location rows are read from the
 * subscription's personalConfig into weatherItems, which is handed to the adapter as a copied
 * list.
 */
package com.calnolia.xtplushpaper.fragment.vision

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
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
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.TemplateAdapter
import com.calnolia.xtplushpaper.adapter.WeatherSourceAdapter
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.SubscriptionSource
import com.calnolia.xtplushpaper.data.Template
import com.calnolia.xtplushpaper.data.WeatherItem
import com.calnolia.xtplushpaper.dialog.AddWeatherAddressDialog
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
 * 天气订阅配置页面Fragment
 */
class WeatherSubscriptionFragment : BaseServiceFragment() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnDone: TextView
    private lateinit var tvTitle: TextView
    private lateinit var recyclerViewTemplates: RecyclerView
    private lateinit var btnAddSource: TextView
    private lateinit var recyclerView: SwipeRecyclerView

    /**
     * Public and lateinit, assigned in setupRecyclerView, so code that can run before that point
     * guards with ::adapter.isInitialized.
     */
    lateinit var adapter: WeatherSourceAdapter
    private lateinit var authManager: AuthManager
    lateinit var subscriptionManager: SubscriptionManager
    private lateinit var imageCacheManager: ImageCacheManager

    /**
     * Decoded from the ARG_SOURCE JSON in onViewCreated; initViews reads sourceName, so this must
     * be assigned before initViews runs.
     */
    lateinit var source: SubscriptionSource

    /**
     * Backing list of the location rows; toggleWeatherSourceSelection replaces the whole list
     * instead of editing it in place, so a reference kept elsewhere can go stale.
     */
    var weatherItems = mutableListOf<WeatherItem>()
    private var templateAdapter: TemplateAdapter? = null
    /**
     * Replaced wholesale on every change, whether a local selection or a server response, and then
     * pushed to the adapter through updateTemplateUI.
     */
    var templates: List<Template> = emptyList()

    /** 当前正在编辑的订阅 */
    var subscriptionMy: SubscriptionMy? = null

    /**
     * Read through on every access, so it follows whatever NetworkManager.apiService holds at that
     * moment.
     */
    val apiService: ApiService
        get() = NetworkManager.apiService

    companion object {
        private const val TAG = "WeatherSubscriptionFragment"
        private const val ARG_SOURCE_ID = "arg_source_id"
        private const val ARG_SOURCE = "arg_source"

        /**
         * The subscription is stored under the literal key "arg_subscription_my", and
         * onViewCreated reads it back with the same literal, so renaming one side silently drops
         * the subscription; both objects pass through Gson, so only their Gson-serializable fields
         * survive.
         */
        fun newInstance(source: SubscriptionSource, subscriptionMy: SubscriptionMy? = null): WeatherSubscriptionFragment {
            val fragment = WeatherSubscriptionFragment()
            val args = Bundle()
            args.putString(ARG_SOURCE_ID, source.id)
            args.putString(ARG_SOURCE, Gson().toJson(source))
            subscriptionMy?.let {
                args.putString("arg_subscription_my", Gson().toJson(it))
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_weather_subscription, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When safeContext() gives null, setup ends here and every lateinit field stays unset.
        val context = safeContext() ?: return

        authManager = AuthManager.getInstance(context)
        subscriptionManager = SubscriptionManager.getInstance(context)
        imageCacheManager = ImageCacheManager(context)

        // 获取参数
        val args = arguments ?: run {
            Logger.e(TAG, "缺少必要参数")
            activity?.onBackPressed()
            return
        }

        // The subscription is decoded only when a source JSON is present.
        args.getString(ARG_SOURCE)?.let { json ->
            source = Gson().fromJson(json, SubscriptionSource::class.java)

            // 获取已有订阅（可选）
            args.getString("arg_subscription_my")?.let { subscriptionJson ->
                subscriptionMy = Gson().fromJson(subscriptionJson, SubscriptionMy::class.java)
            }
        }

        // Order matters here: initViews needs source, the two setup calls create the adapters, and
        // only after that do the loaders submit lists into them.
        initViews(view)
        setupTemplateRecyclerView()
        setupRecyclerView()
        loadTemplates()
        loadWeatherSources()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnDone = view.findViewById(R.id.btnDone)
        tvTitle = view.findViewById(R.id.tvTitle)
        recyclerViewTemplates = view.findViewById(R.id.recyclerViewTemplates)
        btnAddSource = view.findViewById(R.id.btnAddSource)
        recyclerView = view.findViewById(R.id.recyclerViewWeatherSources)

        // 设置标题为源名称
        tvTitle.text = source.sourceName

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // 隐藏完成按钮
        btnDone.setOnClickListener {
            activity?.onBackPressed()
        }
        // The done button keeps a back handler but is hidden, which leaves btnBack as the visible
        // way out.
        btnDone.visibility = View.GONE

        // 隐藏占位视图
        val viewPlaceholder = view.findViewById<View>(R.id.viewPlaceholder)
        viewPlaceholder.visibility = View.GONE

        // 设置添加天气来源按钮点击事件
        btnAddSource.setOnClickListener {
            showAddWeatherSourceDialog()
        }
    }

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

    private fun loadTemplates() {
        // A null availableTemplates becomes an empty list, and for a logged-in user that empty
        // list triggers the API retry below.
        templates = source.availableTemplates ?: emptyList()
        Logger.d(TAG, "从传入source加载模板: ${templates.size} 个, sourceId=${source.id}, source=${source.source}")
        Logger.d(TAG, "模板详情: ${templates.map { "${it.templateCode}:${it.exampleImageUrl}, select=${it.select}" }}")

        // 如果模板为空，且用户已登录，尝试从API重新获取source数据
        if (templates.isEmpty() && authManager.isLoggedIn()) {
            Logger.d(TAG, "模板为空，尝试从API重新获取source数据...")
            lifecycleScope.launch {
                try {
                    // 准备网络连接
                    NetworkManager.prepareNetworkForApiRequest()

                    // The fetch runs on IO, and the result is applied back on Main because
                    // applying it touches the adapters.
                    val result = withContext(Dispatchers.IO) {
                        fetchSubscriptionSources()
                    }

                    withContext(Dispatchers.Main) {
                        applySourcesResponse(result)
                    }
                } catch (e: Exception) {
                    // On any failure the templates already taken from source are still shown, even
                    // if that list is empty.
                    Logger.e(TAG, "从API获取source异常", e)
                    // 失败后仍然更新UI（使用已有数据）
                    updateTemplateUI()
                }
            }
        } else {
            // 直接更新UI
            updateTemplateUI()
        }
    }

    /**
     * 更新模板列表UI
     */
    fun updateTemplateUI() {
        Logger.d(TAG, "更新模板UI，模板数量: ${templates.size}")

        // 更新 TemplateAdapter（如果已初始化）
        if (templateAdapter != null) {
            templateAdapter?.submitList(templates)
            Logger.d(TAG, "✅ 已提交模板列表到Adapter")
        } else {
            Logger.w(TAG, "⚠️ templateAdapter 尚未初始化，延迟更新")
            // 延迟更新，等待 Adapter 初始化
            view?.post {
                if (templateAdapter != null) {
                    templateAdapter?.submitList(templates)
                    Logger.d(TAG, "✅ 延迟更新：已提交模板列表到Adapter")
                }
            }
        }
    }

    private fun setupRecyclerView() {
        adapter = WeatherSourceAdapter(
            onItemClick = { item ->
                toggleWeatherSourceSelection(item)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // 设置侧滑删除功能
        setupSwipeMenu()

        recyclerView.adapter = adapter
    }

    /**
     * 获取 item 的背景 Drawable（用于创建扩展背景）
     */
    private fun getItemBackgroundDrawable(position: Int): Drawable? {
        // 从对应位置的 ViewHolder 复制背景
        val background = try {
            // Copies the live row background through its constant state and mutates the copy, so
            // changes do not reach the drawable the row shares; an off-screen row yields null and
            // the resource drawable is used instead.
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            viewHolder?.itemView?.findViewById<LinearLayout>(R.id.itemContentLayout)?.background
                ?.constantState?.newDrawable()?.mutate()
                ?.also { Logger.d(TAG, "✅ 从ViewHolder动态获取item背景成功") }
        } catch (e: Exception) {
            Logger.w(TAG, "从ViewHolder获取背景失败: ${e.message}")
            null
        } ?: run {
            // 如果获取不到，尝试从资源加载
            Logger.d(TAG, "⚠️ 使用资源加载背景")
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_item_bg)?.mutate()
        }

        return background?.let {
            ExtendedItemBackgroundDrawable(it)
        }
    }

    /**
     * 设置侧滑删除功能
     */
    private fun setupSwipeMenu() {
        // 使用主题中的背景色
        val typedValue = TypedValue()
        // With resolveRefs set to true, a color literal comes back directly as data; otherwise
        // resourceId is looked up as a color. The list background is painted with the result.
        requireContext().theme.resolveAttribute(R.attr.visionBgCard, typedValue, true)
        val bgColor = if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                          typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            ContextCompat.getColor(requireContext(), typedValue.resourceId)
        }
        recyclerView.setBackgroundColor(bgColor)

        // 设置侧滑菜单创建器
        recyclerView.setSwipeMenuCreator { _, rightMenu, position ->
            // 动态获取item高度
            val itemHeight = try {
                // The creator can run for a row that is not laid out yet, so the height falls back
                // from laid-out height to measured height to layout params to 89dp, keeping the
                // delete button as tall as the row; for example, at density 2.75, 89dp gives
                // 244px.
                val view = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
                if (view != null) {
                    val height = when {
                        view.height > 0 -> view.height
                        view.measuredHeight > 0 -> view.measuredHeight
                        (view.layoutParams?.height ?: 0) > 0 -> view.layoutParams.height
                        else -> dpToPx(89, requireContext())
                    }
                    Logger.d(TAG, "✅ 获取item高度: position=$position, height=$height")
                    height
                } else {
                    dpToPx(89, requireContext())
                }
            } catch (e: Exception) {
                Logger.w(TAG, "获取item高度失败，使用默认值: ${e.message}")
                dpToPx(89, requireContext())
            }

            // 删除菜单
            // 使用 InsetDrawable 让背景有内边距
            val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.bg_swipe_delete_red)
            // Shrinks the red background by 2dp on the left and right and 5dp at the bottom,
            // inside the 72dp-wide menu item.
            val insetDrawable = InsetDrawable(drawable,
                dpToPx(2, requireContext()),  // left: 2dp
                0,                   // top: 0
                dpToPx(2, requireContext()),  // right: 2dp
                dpToPx(5, requireContext())   // bottom: 5dp
            )
            val deleteItem = SwipeMenuItem(requireContext())
                .setBackground(insetDrawable)
                .setText(getString(R.string.subscription_delete_action))
                    .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                    .setTextSize(14)
                    .setWidth(dpToPx(72, requireContext()))
                    .setHeight(itemHeight)

            rightMenu.addMenuItem(deleteItem)
        }

        // 设置侧滑菜单点击事件
        recyclerView.setOnItemMenuClickListener { bridge, position ->
            bridge.closeMenu()
            val item = adapter.getItemAt(position) ?: return@setOnItemMenuClickListener

            if (bridge.direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                deleteWeatherSource(item)
            }
        }

        // 设置列表项点击事件（切换选中状态）
        recyclerView.setOnItemClickListener { _, position ->
            val item = adapter.getItemAt(position) ?: return@setOnItemClickListener
            toggleWeatherSourceSelection(item)
        }
    }

    /**
     * dp 转 px
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        // Truncates rather than rounds: 5dp at density 2.75 is 13.75, which gives 13px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * 删除天气来源（直接删除不弹窗）
     */
    private fun deleteWeatherSource(item: WeatherItem) {
        // Deleting needs the subscription being edited; without it only a toast is shown and the
        // row stays.
        val subscription = subscriptionMy
        if (subscription == null) {
            Logger.w(TAG, "没有订阅记录，无法删除")
            ToastUtils.showToast(requireContext(), getString(R.string.subscription_not_found))
            return
        }

        // There is no confirmation step, and the swipe-menu click goes straight to
        // deleteWeatherSourceItem in a lifecycle-bound coroutine.
        lifecycleScope.launch {
            deleteWeatherSourceItem(item, subscription)
        }
    }

    /**
     * 选择模板
     */
    private fun selectTemplate(templateCode: String) {
        Logger.d(TAG, "选择模板: $templateCode")

        // 更新本地模板选中状态
        templates = templates.map { template ->
            template.copy(select = template.templateCode == templateCode)
        }
        updateTemplateUI()

        // 立即同步选中的模板到服务器
        val subscription = subscriptionMy
        if (subscription == null) {
            Logger.w(TAG, "没有订阅记录，无法更新模板")
            return
        }

        lifecycleScope.launch {
            // On success the server's subscription replaces subscriptionMy, and if it carries
            // templates they overwrite the local selection; on failure the local selection set
            // above stays and a toast reports the error.
            val result = subscriptionManager.updateSelectedTemplate(subscription.id, templateCode)
            result.onSuccess { updatedSub ->
                subscriptionMy = updatedSub
                updatedSub.source?.availableTemplates?.let { updatedTemplates ->
                    templates = updatedTemplates
                    updateTemplateUI()
                }
                Logger.d(TAG, "✅ 模板更新成功")
            }
            result.onFailure { error ->
                Logger.e(TAG, "❌ 模板更新失败: ${error.message}")
                ToastUtils.showToast(requireContext(), getString(R.string.subscription_template_update_failed))
            }
        }
    }

    /**
     * 加载天气来源列表
     */
    fun loadWeatherSources() {
        // 检查用户是否已登录
        if (!authManager.isLoggedIn()) {
            Logger.w(TAG, "未登录，无法加载订阅配置")
            weatherItems.clear()
            if (::adapter.isInitialized) {
                adapter.submitList(emptyList<WeatherItem>())
            }
            return
        }

        lifecycleScope.launch {
            try {
                // 刷新订阅数据
                val result = subscriptionManager.refreshFromApi()

                withContext(Dispatchers.Main) {
                    handleWeatherSourcesRefresh(result)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "加载天气配置异常", e)
                withContext(Dispatchers.Main) {
                    loadLocalWeatherSourcesIfAdded()
                }
            }
        }
    }

    /**
     * 从完整订阅更新天气来源
     */
    fun updateWeatherSourcesFromSubscription(subscription: SubscriptionMy) {
        // 从 personalConfig 获取天气数据
        val personalConfig = subscription.personalConfig
        if (personalConfig != null) {
            try {
                // personalConfig is round-tripped through Gson into a generic Map; Gson turns JSON
                // numbers into Double, so a numeric lat or lon fails the as? String cast and
                // becomes null.
                val jsonString = Gson().toJson(personalConfig)
                val typeToken = WeatherSourceMapType().type
                val configMap = Gson().fromJson<Map<String, Any>>(jsonString, typeToken)

                // 解析天气数据
                val dataList = configMap["data"] as? List<*>
                weatherItems.clear()

                // Each entry in data must be a JSON object, because any other entry throws on the
                // Map cast and the catch below then empties the list. Missing or mistyped fields
                // become null and selected defaults to false; for example, {"city_name":"X"}
                // yields a row with only cityName set.
                dataList?.forEach { item ->
                    val itemMap = item as Map<*, *>
                    val weatherItem = WeatherItem(
                        selected = (itemMap["selected"] as? Boolean) ?: false,
                        cityName = itemMap["city_name"] as? String,
                        cityCode = itemMap["city_code"] as? String,
                        weatherDesc = itemMap["weather_desc"] as? String,
                        currentTemp = itemMap["current_temp"] as? String,
                        minTemp = itemMap["min_temp"] as? String,
                        maxTemp = itemMap["max_temp"] as? String,
                        lat = itemMap["lat"] as? String,
                        lon = itemMap["lon"] as? String
                    )
                    weatherItems.add(weatherItem)
                }

                // A copy is submitted so that later edits to weatherItems leave the adapter's list
                // untouched.
                adapter.submitList(weatherItems.toList())
                Logger.d(TAG, "从subscription更新天气源列表: ${weatherItems.size} 个")
                updateAddButtonState()
            } catch (e: Exception) {
                Logger.e(TAG, "解析天气配置失败", e)
                // 失败时保持空状态
                weatherItems.clear()
                if (::adapter.isInitialized) {
                    adapter.submitList(emptyList<WeatherItem>())
                }
            }
        } else {
            weatherItems.clear()
            if (::adapter.isInitialized) {
                adapter.submitList(emptyList<WeatherItem>())
            }
        }
    }

    /**
     * 从本地加载天气来源
     */
    fun loadWeatherSourcesFromLocal() {
        val subscription = subscriptionMy
        if (subscription != null) {
            updateWeatherSourcesFromSubscription(subscription)
        } else {
            weatherItems.clear()
            if (::adapter.isInitialized) {
                adapter.submitList(emptyList<WeatherItem>())
            }
        }
    }

    /**
     * 切换天气来源选中状态
     */
    private fun toggleWeatherSourceSelection(item: WeatherItem) {
        // 找到被点击的项
        val clickedIndex = weatherItems.indexOfFirst { it.cityCode == item.cityCode }
        if (clickedIndex >= 0) {
            val newSelected = !weatherItems[clickedIndex].selected
            // 先取消所有选中
            weatherItems = weatherItems.map { it.copy(selected = false) }.toMutableList()
            // 选中点击的项
            weatherItems[clickedIndex] = weatherItems[clickedIndex].copy(selected = newSelected)
            adapter.submitList(weatherItems.toList())
            Logger.d(TAG, "切换天气源选中状态: ${item.cityName}, 选中=${newSelected}")

            // 立即保存到服务器
            val subscription = subscriptionMy
            if (subscription == null) {
                Logger.w(TAG, "没有订阅记录，无法更新选中状态")
                return
            }

            // The server update runs only when a subscription is being edited; otherwise the
            // change stays local.
            lifecycleScope.launch {
                updateWeatherSourceSelection(item, subscription, newSelected)
            }
        }
    }

    /**
     * 更新添加按钮状态
     */
    fun updateAddButtonState() {
        // 添加按钮始终可用，无需根据数量禁用
        Logger.d(TAG, "添加按钮始终可用，列表数量=${weatherItems.size}")
    }

    /**
     * 显示添加天气源对话框
     */
    private fun showAddWeatherSourceDialog() {
        val dialog = AddWeatherAddressDialog.newInstance()

        // 设置已存在的城市代码列表
        val existingCityCodes = weatherItems.mapNotNull { it.cityCode }
        dialog.setExistingCityCodes(existingCityCodes)

        dialog.setOnSaveListener(object : AddWeatherAddressDialog.OnSaveListener {
            override fun onSave(cityName: String, cityCode: String, address: String?, latitude: String?, longitude: String?) {
                // 去除城市名称和城市代码首尾空白字符
                val trimmedCityName = cityName.trim()
                val trimmedCityCode = cityCode.trim()

                // 输入验证
                if (trimmedCityName.isBlank()) {
                    ToastUtils.showToast(requireContext(), R.string.subscription_source_name_hint)
                    return
                }

                if (trimmedCityCode.isBlank()) {
                    Logger.w(TAG, "城市代码为空，无法添加天气源")
                    ToastUtils.showToast(requireContext(), getString(R.string.subscription_city_code_empty))
                    return
                }

                // 前端二次检查：检查城市代码是否已存在（使用去除首尾空白后的值）
                val existingItem = weatherItems.firstOrNull { it.cityCode == trimmedCityCode }
                if (existingItem != null) {
                    Logger.w(TAG, "该位置已存在: cityCode=$trimmedCityCode, cityName=${existingItem.cityName}")
                    ToastUtils.showToast(requireContext(), getString(R.string.subscription_location_exists))
                    return
                }

                // 构建 attrs - 使用去除首尾空白后的值
                val attrs = mutableMapOf<String, Any>(
                    "city_code" to trimmedCityCode,
                    "city_name" to trimmedCityName,
                    "selected" to false,  // 添加后不自动选中，需要用户手动选择
                    "xt_item_code" to trimmedCityName
                )

                // 添加经纬度（如果存在）
                if (!latitude.isNullOrBlank()) {
                    attrs["lat"] = latitude
                }
                if (!longitude.isNullOrBlank()) {
                    attrs["lon"] = longitude
                }

                // 保存新的天气源
                lifecycleScope.launch {
                    saveWeatherSourceItem(
                        itemData = attrs,
                        name = trimmedCityName,
                        cityCode = cityCode
                    )
                }
            }
        })

        // Shown through parentFragmentManager under a fixed tag.
        dialog.show(parentFragmentManager, "AddWeatherAddressDialog")
    }

    /**
     * 已废弃，仅输出警告日志
     */
    @Deprecated("使用 SubscriptionManager 的方法替代")
    private fun saveConfiguration() {
        // Does nothing except log a warning.
        Logger.w(TAG, "saveConfiguration() 已废弃，请使用 SubscriptionManager 的方法")
    }
}
