/*
 * Shows a bottom-sheet form where the user adds or edits one subscription source, and hands the
 * entered values to an OnSaveListener. The source's type string decides which fields appear, and
 * the single URL field is reused as ID, city-code or stock-code input. A caller builds the dialog
 * with newInstance, which packs the source as JSON plus optional prefill strings into arguments.
 * onCreate unpacks them, onCreateView binds the views and shapes the form, and every listener call
 * starts from save(). RSS URLs and stock codes pass a server check in a lifecycleScope coroutine
 * before the listener fires, while weather sources get their city code from a device location
 * lookup followed by an address request; the duplicate sets and the listener are state the caller
 * supplies before the user taps save.
 */
package com.calnolia.xtplushpaper.dialog

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.RssParseRequest
import com.calnolia.xtplushpaper.data.StockValidateRequest
import com.calnolia.xtplushpaper.data.SubscriptionSource
import com.calnolia.xtplushpaper.data.WidgetDataRequest
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 添加自定义订阅源对话框
 */
class AddSubscriptionSourceDialog : BottomSheetDialogFragment() {

    /**
     * Deserialized from arguments in onCreate; its source string picks the branch in setupFields,
     * save and the validation paths, so it must be set before onCreateView runs.
     */
    private lateinit var source: SubscriptionSource
    private var isEditMode: Boolean = false
    /**
     * Optional prefill values read from arguments; initViews copies each non-null one into its
     * input field, and a null leaves the field empty.
     */
    private var existingName: String? = null
    private var existingUrl: String? = null
    private var existingDescription: String? = null

    private lateinit var tvTitle: TextView
    private lateinit var layoutSourceName: LinearLayout
    private lateinit var layoutRssUrl: LinearLayout
    private lateinit var layoutDescription: LinearLayout
    private lateinit var layoutStockTabs: LinearLayout
    private lateinit var tilSourceName: TextInputLayout
    internal lateinit var tilRssUrl: TextInputLayout
    private lateinit var tilDescription: TextInputLayout
    private lateinit var etSourceName: TextInputEditText
    internal lateinit var etRssUrl: TextInputEditText
    private lateinit var etDescription: TextInputEditText
    internal lateinit var btnSave: TextView
    internal lateinit var btnLocation: TextView
    private lateinit var tabAStock: TextView
    private lateinit var tabHKStock: TextView
    private lateinit var tabUSStock: TextView

    // API服务
    internal val apiService: ApiService
        get() = NetworkManager.getApiService()
    
    // 当前选中的市场
    internal var selectedMarket: String = ""
    
    // 位置权限请求码
    private val LOCATION_PERMISSION_REQUEST_CODE = 1001
    
    // 已存在的RSS URL列表（用于检查重复）
    internal var existingRssUrls: Set<String> = emptySet()
    
    // 已使用的股票代码列表（用于卡片重复检测）
    internal var existingStockCodes: Set<String> = emptySet()
    
    /**
     * 设置已存在的RSS URL列表（用于重复检测）
     */
    @JvmName("setExistingRssUrls")
    fun setExistingRssUrls(rssUrls: List<String>) {
        // Blank entries are dropped and duplicates collapse into a set, so lookups during RSS
        // validation are exact string matches; if the caller never sets it, the set stays empty
        // and no duplicate is ever reported.
        existingRssUrls = rssUrls.filter { it.isNotBlank() }.toSet()
        com.calnolia.xtplushpaper.utils.Logger.d("AddSubscriptionSourceDialog", "设置现有RSS URL列表: ${existingRssUrls.size} 个")
    }
    
    /**
     * 设置已使用的股票代码列表（用于卡片重复检测）
     */
    @JvmName("setExistingStockCodes")
    fun setExistingStockCodes(stockCodes: List<String>) {
        // Same filtering as the RSS set; validateStockCodeAndSave tests the trimmed code the user
        // typed against this set with an exact, case-sensitive match, so "aapl" does not match
        // "AAPL".
        existingStockCodes = stockCodes.filter { it.isNotBlank() }.toSet()
        com.calnolia.xtplushpaper.utils.Logger.d("AddSubscriptionSourceDialog", "设置现有股票代码列表: ${existingStockCodes.size} 个")
    }

    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same constants, or
     * onCreate reads null.
     */
    companion object {
        private const val ARG_SOURCE = "arg_source"
        private const val ARG_EDIT_MODE = "arg_edit_mode"
        private const val ARG_EXISTING_NAME = "arg_existing_name"
        private const val ARG_EXISTING_URL = "arg_existing_url"
        private const val ARG_EXISTING_DESCRIPTION = "arg_existing_description"
        private const val TAG = "AddSubscriptionSourceDialog"

        /**
         * Puts everything the dialog needs into its arguments bundle, so the values come back when
         * the fragment is recreated. The source goes in as a Gson JSON string, and each optional
         * string is written only when non-null, so an absent key reads back as null in onCreate.
         */
        fun newInstance(
            source: SubscriptionSource,
            isEditMode: Boolean = false,
            existingName: String? = null,
            existingUrl: String? = null,
            existingDescription: String? = null
        ): AddSubscriptionSourceDialog {
            val dialog = AddSubscriptionSourceDialog()
            val args = Bundle().apply {
                // 使用Gson序列化，保持一致性
                putString(ARG_SOURCE, Gson().toJson(source))
                putBoolean(ARG_EDIT_MODE, isEditMode)
                existingName?.let { putString(ARG_EXISTING_NAME, it) }
                existingUrl?.let { putString(ARG_EXISTING_URL, it) }
                existingDescription?.let { putString(ARG_EXISTING_DESCRIPTION, it) }
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // 使用Gson反序列化，保持一致性
            val sourceJson = it.getString(ARG_SOURCE)
            // Gson rebuilds a new SubscriptionSource from the JSON written in newInstance, so
            // edits to it do not reach the caller's object.
            source = Gson().fromJson(sourceJson, SubscriptionSource::class.java)
            isEditMode = it.getBoolean(ARG_EDIT_MODE, false)
            existingName = it.getString(ARG_EXISTING_NAME)
            existingUrl = it.getString(ARG_EXISTING_URL)
            existingDescription = it.getString(ARG_EXISTING_DESCRIPTION)
        }
    }

    /**
     * 创建Dialog时配置BottomSheet行为
     * - 允许拖拽：isDraggable = true
     * - 允许下滑隐藏：isHideable = true
     * - 不跳过折叠状态：skipCollapsed = false，初始以peekHeight折叠显示
     * - 最大高度为屏幕的85%
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog; the
        // behavior settings made here apply before the sheet is shown.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // 允许拖拽
        dialog.behavior.isDraggable = true

        // 允许下滑隐藏
        dialog.behavior.isHideable = true

        // 不跳过折叠状态
        dialog.behavior.skipCollapsed = false

        // 计算并设置最大高度
        val screenHeight = resources.displayMetrics.heightPixels
        // 对话框最大高度为屏幕的85%，这也是peekHeight和maxHeight
        val maxHeight = (screenHeight * 0.85).toInt()
        // Caps the sheet at 85% of the screen's pixel height, truncated to Int; for a 2400 px
        // screen that is 2040 px, and the same value becomes the peek height once the sheet is
        // shown.
        dialog.behavior.maxHeight = maxHeight
        
        // 在show之后设置peekHeight，确保状态稳定
        dialog.setOnShowListener {
            // 应用自定义背景到BottomSheet容器
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // Looks up the sheet container by the Material design_bottom_sheet id; every step uses
            // ?., so if the lookup returns null, no background, peek height or touch listener is
            // applied.
            bottomSheet?.background = requireContext().getDrawable(com.calnolia.xtplushpaper.R.drawable.bottom_sheet_background)
            
            // peekHeight等于maxHeight，以折叠状态显示
            bottomSheet?.post {
                // Posted so it runs after the sheet's layout pass; with peekHeight equal to
                // maxHeight, forcing COLLAPSED makes the sheet open at its full capped height
                // while still allowing it to be dragged down and hidden.
                dialog.behavior.peekHeight = maxHeight
                dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            // 触摸监听器不消费事件
            bottomSheet?.setOnTouchListener { _, _ ->
                // 返回false，让事件继续传播
                false
            }
        }
        
        // 设置软键盘模式：键盘弹出时调整窗口大小
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_add_subscription_source, container, false)
        // Order matters: initViews binds every lateinit view and prefills existing values, then
        // setupFields changes the visibility and hints of those same views; reversed, setupFields
        // would touch uninitialised properties.
        initViews(view)
        setupFields()
        return view
    }

    /**
     * Binds views, wires the save and location buttons and the three market tabs, then prefills
     * fields. The tab listeners pass the localized tab label strings, which are what
     * selectedMarket holds and what the stock path later maps to API market ids.
     */
    private fun initViews(view: View) {
        tvTitle = view.findViewById(R.id.tvTitle)
        layoutSourceName = view.findViewById(R.id.layoutSourceName)
        layoutRssUrl = view.findViewById(R.id.layoutRssUrl)
        layoutDescription = view.findViewById(R.id.layoutDescription)
        layoutStockTabs = view.findViewById(R.id.layoutStockTabs)
        tilSourceName = view.findViewById(R.id.tilSourceName)
        tilRssUrl = view.findViewById(R.id.tilRssUrl)
        tilDescription = view.findViewById(R.id.tilDescription)
        etSourceName = view.findViewById(R.id.etSourceName)
        etRssUrl = view.findViewById(R.id.etRssUrl)
        etDescription = view.findViewById(R.id.etDescription)
        btnSave = view.findViewById(R.id.btnSave)
        btnLocation = view.findViewById(R.id.btnLocation)
        tabAStock = view.findViewById(R.id.tabAStock)
        tabHKStock = view.findViewById(R.id.tabHKStock)
        tabUSStock = view.findViewById(R.id.tabUSStock)

        btnSave.setOnClickListener { save() }
        btnLocation.setOnClickListener { requestLocationAndAddress() }
        
        // 设置市场Tab点击事件
        tabAStock.setOnClickListener { switchMarket(getString(R.string.stock_tab_a)) }
        tabHKStock.setOnClickListener { switchMarket(getString(R.string.stock_tab_hk)) }
        tabUSStock.setOnClickListener { switchMarket(getString(R.string.stock_tab_us)) }

        // 如有现有值，填充到输入框
        if (existingName != null) etSourceName.setText(existingName)
        // For weather and stock types the prefilled URL field shows a city code or stock code,
        // because the field is reused for them.
        if (existingUrl != null) etRssUrl.setText(existingUrl)
        if (existingDescription != null) etDescription.setText(existingDescription)
    }
    
    /**
     * 切换市场Tab
     */
    private fun switchMarket(market: String) {
        // selectedMarket keeps the displayed tab label, not an API identifier;
        // validateStockCodeAndSave does the mapping.
        selectedMarket = market
        updateTabBackgrounds()
    }
    
    /**
     * 更新Tab背景样式
     */
    private fun updateTabBackgrounds() {
        // A theme attribute can resolve to a literal colour, whose ARGB value sits in data, or to
        // a colour resource reference, which the else branch loads through resourceId; the range
        // check on type tells the two apart.
        val typedValue = android.util.TypedValue()
        requireContext().theme.resolveAttribute(R.attr.visionBlue, typedValue, true)
        val visionBlue = if (typedValue.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT &&
            typedValue.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            androidx.core.content.ContextCompat.getColor(requireContext(), typedValue.resourceId)
        }

        // The same TypedValue is reused and resolveAttribute overwrites its fields, which is fine
        // because the first colour was already copied into visionBlue.
        requireContext().theme.resolveAttribute(R.attr.visionTextPrimary, typedValue, true)
        val visionTextPrimary = if (typedValue.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT &&
            typedValue.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            androidx.core.content.ContextCompat.getColor(requireContext(), typedValue.resourceId)
        }
        
        // A股Tab
        val isAStockSelected = selectedMarket == getString(R.string.stock_tab_a)
        // Each tab compares selectedMarket to its own label, so exactly one tab is highlighted
        // when selectedMarket matches a label, and none while it still holds the empty default.
        tabAStock.background = requireContext().getDrawable(
            if (isAStockSelected) R.drawable.stock_tab_selected
            else R.drawable.stock_tab_unselected
        )
        tabAStock.setTextColor(if (isAStockSelected) visionBlue else visionTextPrimary)
        
        // 港股Tab
        val isHKStockSelected = selectedMarket == getString(R.string.stock_tab_hk)
        tabHKStock.background = requireContext().getDrawable(
            if (isHKStockSelected) R.drawable.stock_tab_selected
            else R.drawable.stock_tab_unselected
        )
        tabHKStock.setTextColor(if (isHKStockSelected) visionBlue else visionTextPrimary)
        
        // 美股Tab
        val isUSStockSelected = selectedMarket == getString(R.string.stock_tab_us)
        tabUSStock.background = requireContext().getDrawable(
            if (isUSStockSelected) R.drawable.stock_tab_selected
            else R.drawable.stock_tab_unselected
        )
        tabUSStock.setTextColor(if (isUSStockSelected) visionBlue else visionTextPrimary)
    }

    private fun setupFields() {
        // 清除输入框自身的hint
        etSourceName.hint = null
        etRssUrl.hint = null
        etDescription.hint = null

        // Branches on the raw type string; only the hints and visibility tell the user whether the
        // URL field currently means URL, ID, city code or stock code.
        when (source.source) {
            "shenqing", "shenqin" -> {
                // 显示ID输入框（复用RSS URL字段）
                layoutSourceName.visibility = View.VISIBLE
                // Both "shenqing" and "shenqin" land here and get the same three fields, with the
                // URL field labelled as an ID.
                layoutRssUrl.visibility = View.VISIBLE
                layoutDescription.visibility = View.VISIBLE
                
                tilSourceName.hint = getString(R.string.subscription_source_name_label)
                tilRssUrl.hint = getString(R.string.shenqing_id_hint)  // 使用ID hint
                tilDescription.hint = getString(R.string.subscription_description_label)
            }
            "rss" -> {
                // RSS类型：网名 + URL + 备注
                layoutSourceName.visibility = View.VISIBLE
                layoutRssUrl.visibility = View.VISIBLE
                layoutDescription.visibility = View.VISIBLE
                
                tilSourceName.hint = getString(R.string.subscription_source_name_label)
                tilRssUrl.hint = getString(R.string.rss_url_label)
                tilDescription.hint = getString(R.string.subscription_description_label)
            }
            "weatherscape" -> {
                // 天气卡片：显示网名、城市代码和备注输入框
                layoutSourceName.visibility = View.VISIBLE
                layoutRssUrl.visibility = View.VISIBLE  // 复用rssUrl字段作为城市代码
                layoutDescription.visibility = View.VISIBLE
                
                tilSourceName.hint = getString(R.string.subscription_source_name_label)
                tilRssUrl.hint = getString(R.string.weather_city_code_hint)  // 城市代码hint
                tilDescription.hint = getString(R.string.subscription_description_label)
                
                // 设置标题
                tvTitle.text = getString(R.string.weather_add_address)
                
                // 显示位置按钮
                btnLocation.visibility = View.VISIBLE
                
                // 禁止手动输入，只能通过按钮添加
                etRssUrl.isFocusable = false
                // All three flags are cleared, so the field neither takes focus nor opens the
                // keyboard on tap; its text changes only through prefill or getLocationAndAddress,
                // which still work via setText.
                etRssUrl.isFocusableInTouchMode = false
                etRssUrl.isClickable = false
            }
            "stock-watchlist" -> {
                // 个股盯盘：显示市场Tab和代码输入框
                layoutStockTabs.visibility = View.VISIBLE
                // The name and remark rows are hidden; save skips the name check for this type, so
                // sourceName can reach the listener as an empty string.
                layoutSourceName.visibility = View.GONE
                layoutRssUrl.visibility = View.VISIBLE
                layoutDescription.visibility = View.GONE
                
                tilRssUrl.hint = getString(R.string.stock_code_hint)
                
                // 设置标题
                tvTitle.text = getString(R.string.stock_add_stock)
                
                // 默认选择A股
                switchMarket(getString(R.string.stock_tab_a))
            }
            else -> {
                // 其他源：只显示网名和备注
                layoutSourceName.visibility = View.VISIBLE
                // Unmatched types hide the URL row, and save passes null as the URL for them.
                layoutRssUrl.visibility = View.GONE
                layoutDescription.visibility = View.VISIBLE
                
                tilSourceName.hint = getString(R.string.subscription_source_name_label)
                tilDescription.hint = getString(R.string.subscription_description_label)
            }
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure, setting the matching
     * TextInputLayout error: the name (every type but stock-watchlist), then the type-specific
     * URL, city code or stock code. Only after all checks pass does it branch: rss and
     * stock-watchlist continue asynchronously, everything else calls the listener at once and
     * dismisses.
     */
    private fun save() {
        // Each value is trimmed, so a name made only of spaces counts as blank.
        var sourceName = etSourceName.text?.toString()?.trim()
        var rssUrl = etRssUrl.text?.toString()?.trim()
        val description = etDescription.text?.toString()?.trim()

        // 验证网名：除了个股盯盘，其他源都必填
        if (source.source != "stock-watchlist") {
            if (sourceName.isNullOrBlank()) {
                tilSourceName.error = getString(R.string.subscription_source_name_hint)
                return
            }
            // Cleared once the name passes, so an old name error goes away even if a later check
            // fails.
            tilSourceName.error = null
        }

        // 验证RSS URL：RSS类型必填
        if (source.source == "rss" && rssUrl.isNullOrBlank()) {
            tilRssUrl.error = getString(R.string.rss_url_hint)
            return
        }
        
        // 验证天气卡片城市代码：天气卡片必填
        if (source.source == "weatherscape" && (rssUrl.isNullOrBlank() ||
                rssUrl == getString(R.string.weather_location_getting) ||
                rssUrl == getString(R.string.weather_location_unavailable) ||
                rssUrl.startsWith(getString(R.string.weather_location_failed)))) {
            // Besides blank input, the city code is rejected while the field still holds a status
            // text written by getLocationAndAddress: the in-progress text, the unavailable text,
            // or anything starting with the failure text. The last case also covers the exception
            // path, which appends ": " plus the exception message.
            tilRssUrl.error = getString(R.string.weather_city_code_hint)
            return
        }
        
        // 验证个股盯盘股票代码：个股盯盘必填
        if (source.source == "stock-watchlist" && rssUrl.isNullOrBlank()) {
            tilRssUrl.error = getString(R.string.stock_code_hint)
            return
        }

        // Reached only when every check passed, so any earlier error on the URL field is removed
        // before the slower paths start.
        tilRssUrl.error = null

        // 如果是RSS类型，进行API验证和去重检查
        if (source.source == "rss" && !rssUrl.isNullOrBlank()) {
            // The isNullOrBlank guard is already known to be false at this point, and its contract
            // lets the compiler smart-cast rssUrl to a non-null String for the call.
            validateRssUrlAndSave(sourceName, rssUrl, description)
            return
        }
        
        // 如果是个股盯盘类型，进行API验证和去重检查
        if (source.source == "stock-watchlist" && !rssUrl.isNullOrBlank()) {
            validateStockCodeAndSave(sourceName, rssUrl, description)
            return
        }

        // 其他类型直接保存
        onSaveListener?.onSave(
            sourceName ?: "", 
            if (source.source == "rss" || source.source == "weatherscape" || source.source == "stock-watchlist") rssUrl else null,
            description,
            if (source.source == "stock-watchlist") selectedMarket else null
        )
        // Only weatherscape and the types without a URL field get here, since rss and
        // stock-watchlist returned above. The weather city code goes in as rssUrl, the other types
        // get null, and market is null for all of them; with no listener set the dialog still
        // dismisses.
        dismiss()
    }

    /**
     * 验证RSS URL有效性和去重，然后保存
     */
    private fun validateRssUrlAndSave(
        sourceName: String?,
        rssUrl: String,
        description: String?
    ) {
        // Runs in lifecycleScope, so the work is cancelled when the fragment's lifecycle is
        // destroyed; the button text is captured first so every failure path can restore it.
        lifecycleScope.launch {
            val originalButtonText = btnSave.text.toString()
            
            try {
                // Disabling the button stops a second tap from starting a parallel validation
                // while this one runs.
                btnSave.isEnabled = false
                btnSave.text = getString(R.string.rss_validating)
                tilRssUrl.error = null

                // 确保网络已准备好
                NetworkManager.prepareNetworkForApiRequest()

                val request = RssParseRequest(rssUrl)
                
                // The request runs on the IO dispatcher through fetchRssUrl; any exception skips
                // the success handling and lands in the catch block, which shows the same
                // invalid-URL error as an empty feed.
                val response = withContext(Dispatchers.IO) {
                    fetchRssUrl(request)
                }

                // lifecycleScope already dispatches on the main thread, so the UI updates here run
                // there either way; return@withContext leaves only this block, after which the
                // coroutine has nothing left to do.
                withContext(Dispatchers.Main) {
                    // Valid only when the HTTP call succeeded, the body is non-null and there is
                    // at least one article. Anything else shows the invalid-URL error.
                    val body = if (response.isSuccessful) response.body() else null
                    // 验证响应是否有效
                    if (body != null && body.articles.isNotEmpty()) {
                        // Only the first article is examined, and the feed counts as a duplicate
                        // if its title or link is already in existingRssUrls. For example, a set
                        // holding link L rejects any feed whose first item links to L, whatever
                        // URL was typed, while a blank title or link never matches.
                        val firstItem = body.articles[0]
                        val newItemTitle = firstItem.title
                        val newItemLink = firstItem.link
                        
                        // 检查第一个item的title和link是否已经存在
                        // 如果已存在任一字段，阻止添加（表示URL有重复）
                        val titleExists = !newItemTitle.isNullOrBlank() && existingRssUrls.contains(newItemTitle)
                        val linkExists = !newItemLink.isNullOrBlank() && existingRssUrls.contains(newItemLink)
                        
                        if (titleExists || linkExists) {
                            com.calnolia.xtplushpaper.utils.Logger.w(TAG, "❌ RSS URL第一个item字段重复: title=${newItemTitle ?: "空"}, link=${newItemLink ?: "空"}")
                            btnSave.isEnabled = true
                            btnSave.text = originalButtonText
                            tilRssUrl.error = getString(R.string.rss_url_duplicate)
                            return@withContext
                        }
                        
                        // RSS URL有效且第一个条目是新的，可以保存
                        btnSave.text = getString(R.string.rss_validate_success)
                        tilRssUrl.error = null
                        
                        // 延迟一下再关闭对话框，让用户看到成功消息
                        btnSave.postDelayed({
                            // The three-argument call leaves market and stockName at their
                            // interface defaults of null.
                            onSaveListener?.onSave(sourceName ?: "", rssUrl, description)
                            dismiss()
                        }, 1000)
                    } else {
                        // RSS URL无效
                        btnSave.isEnabled = true
                        btnSave.text = originalButtonText
                        tilRssUrl.error = getString(R.string.rss_invalid_url)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a network failure inside fetchRssUrl, restores the
                // button and reports the URL as invalid.
                com.calnolia.xtplushpaper.utils.Logger.e(TAG, "❌ RSS URL验证异常", e)
                withContext(Dispatchers.Main) {
                    btnSave.isEnabled = true
                    btnSave.text = originalButtonText
                    tilRssUrl.error = getString(R.string.rss_invalid_url)
                }
            }
        }
    }
    
    /**
     * 验证股票代码有效性和去重，然后保存
     */
    private fun validateStockCodeAndSave(
        sourceName: String?,
        stockCode: String,
        description: String?
    ) {
        // Uses the same button-locking pattern as the RSS path, but the server call goes through
        // apiService.validateStock, and the duplicate check needs nothing from the response body.
        lifecycleScope.launch {
            val originalButtonText = btnSave.text.toString()
            
            try {
                btnSave.isEnabled = false
                btnSave.text = getString(R.string.stock_validating)
                tilRssUrl.error = null

                // 将选中的市场Tab映射为接口使用的市场标识
                val market = when (selectedMarket) {
                    // Maps the tab label in selectedMarket to the server's market id; for example
                    // the US tab label becomes "U.S-stocks", and an empty or unknown label falls
                    // back to "A-shares".
                    getString(R.string.stock_tab_a) -> "A-shares"
                    getString(R.string.stock_tab_hk) -> "H-shares"
                    getString(R.string.stock_tab_us) -> "U.S-stocks"
                    else -> "A-shares"
                }

                // 确保网络已准备好
                NetworkManager.prepareNetworkForApiRequest()

                // Carries the trimmed code exactly as typed, together with the mapped market id.
                val request = StockValidateRequest(stockCode, market)

                val response = withContext(Dispatchers.IO) {
                    // apiService is fetched from NetworkManager again on every access through its
                    // getter.
                    apiService.validateStock(request)
                }

                withContext(Dispatchers.Main) {
                    // Here a code counts as valid when the status is successful and the body is
                    // non-null; the body's contents are not inspected.
                    if (response.isSuccessful && response.body() != null) {
                        // 检查去重：当前选项卡下是否已存在
                        if (existingStockCodes.contains(stockCode)) {
                            // The duplicate test runs only after the server accepted the code, so
                            // a duplicate still costs one request. The match does not include the
                            // market, so the contents of existingStockCodes alone decide what
                            // counts as taken.
                            com.calnolia.xtplushpaper.utils.Logger.w(TAG, "❌ 股票代码在当前选项卡下已存在: $stockCode")
                            btnSave.isEnabled = true
                            btnSave.text = originalButtonText
                            tilRssUrl.error = getString(R.string.stock_code_duplicate)
                            return@withContext
                        }
                        
                        // 股票代码有效且未重复，可以保存
                        btnSave.text = getString(R.string.stock_validate_success)
                        tilRssUrl.error = null
                        
                        // 延迟一下再关闭对话框，让用户看到成功消息
                        btnSave.postDelayed({
                            // Passes selectedMarket as the tab label rather than the mapped API
                            // id, and stockName as an explicit null.
                            onSaveListener?.onSave(
                                sourceName ?: "",
                                stockCode,
                                description,
                                selectedMarket,
                                null
                            )
                            dismiss()
                        }, 1000)
                    } else {
                        // 股票代码无效
                        btnSave.isEnabled = true
                        btnSave.text = originalButtonText
                        tilRssUrl.error = getString(R.string.stock_invalid_code)
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the request restore the button and show the invalid-code error,
                // so a network failure and an unknown code look the same to the user.
                com.calnolia.xtplushpaper.utils.Logger.e(TAG, "❌ 股票代码验证异常", e)
                withContext(Dispatchers.Main) {
                    btnSave.isEnabled = true
                    btnSave.text = originalButtonText
                    tilRssUrl.error = getString(R.string.stock_invalid_code)
                }
            }
        }
    }
    
    /**
     * 请求权限并获取位置和地址
     */
    private fun requestLocationAndAddress() {
        // With the permission already held, the lookup starts at once; otherwise the answer to the
        // system prompt arrives in onRequestPermissionsResult under the request code, which
        // resumes the same lookup.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 权限未授予，请求权限
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            // 权限已授予，直接获取
            getLocationAndAddress()
        }
    }
    
    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored; an empty grantResults array, which Android
        // returns when the request is interrupted, is treated as a denial.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，获取位置和地址
                getLocationAndAddress()
            } else {
                // 权限被拒绝
                ToastUtils.showToast(
                    requireContext(),
                    getString(R.string.location_permission_required_for_address)
                )
            }
        }
    }
    
    /**
     * 获取位置和地址，并将城市代码填充到RSS URL字段
     */
    private fun getLocationAndAddress() {
        // Writes a status text into the city-code field, gets a location off the main thread, then
        // asks the server for weather data at those coordinates. It fills the field with the
        // returned city id, or with the city name when no id comes back. Every outcome re-enables
        // the location button, and the status texts left in the field on failure are the ones save
        // refuses as a city code.
        lifecycleScope.launch {
            try {
                // 显示加载提示
                etRssUrl.setText(getString(R.string.weather_location_getting))
                // Stays disabled until one of the outcome paths below re-enables it, which
                // prevents overlapping lookups.
                btnLocation.isEnabled = false
                
                // 在IO线程获取位置（避免阻塞主线程）
                val location = withContext(Dispatchers.IO) {
                    // getCurrentLocation catches its own failures and returns null for them, which
                    // leads to the unavailable branch rather than the outer catch.
                    getCurrentLocation(requireContext())
                }
                
                if (location == null) {
                    withContext(Dispatchers.Main) {
                        // 位置不可用
                        etRssUrl.setText(getString(R.string.weather_location_unavailable))
                        ToastUtils.showToast(requireContext(), getString(R.string.location_unavailable))
                        btnLocation.isEnabled = true
                    }
                    // The early return skips the network call entirely.
                    return@launch
                }
                
                com.calnolia.xtplushpaper.utils.Logger.d(
                    TAG,
                    "获取到位置: lat=${location.latitude}, lon=${location.longitude}"
                )
                
                // 确保网络已准备好
                NetworkManager.prepareNetworkForApiRequest()

                // 从位置信息构建WidgetDataRequest，调用API获取address和adcode
                val requestBody = WidgetDataRequest(
                    location.latitude,
                    location.longitude
                )
                
                // 在IO线程调用API，避免阻塞主线程
                val response = withContext(Dispatchers.IO) {
                    try {
                        // Exceptions from fetchAddress are logged and turned into null here, so a
                        // failed call ends in showLocationError, and the outer catch only sees
                        // failures from the other steps.
                        fetchAddress(requestBody)
                    } catch (e: Exception) {
                        com.calnolia.xtplushpaper.utils.Logger.e(TAG, "API调用异常", e)
                        null
                    }
                }
                
                // 在主线程解析响应并更新UI
                withContext(Dispatchers.Main) {
                    // 显示位置获取失败
                    fun showLocationError() {
                        // Leaves exactly the failure text in the field, which save rejects through
                        // its startsWith check.
                        etRssUrl.setText(getString(R.string.weather_location_failed))
                        ToastUtils.showToast(requireContext(), getString(R.string.weather_location_failed))
                    }

                    if (response != null) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                // 从API响应中获取adcode（城市代码）和address
                                val adcode = body.weather?.data?.city?.cityId?.toString()
                                val address = body.weather?.data?.city?.name
                                
                                // Preferred outcome: the id becomes the city code, and the city
                                // name fills the source name only when the user has not typed one,
                                // so a manual name is kept.
                                if (!adcode.isNullOrEmpty()) {
                                    // 成功获取到adcode，填充到RSS URL字段
                                    etRssUrl.setText(adcode)
                                    
                                    // 如果网名为空，自动填充address作为网名
                                    if (etSourceName.text.isNullOrEmpty() && !address.isNullOrEmpty()) {
                                        etSourceName.setText(address)
                                    }
                                    
                                    com.calnolia.xtplushpaper.utils.Logger.d(
                                        TAG,
                                        "✅ 获取城市代码成功: adcode=$adcode, address=$address"
                                    )
                                } else {
                                    // adcode为空，使用address
                                    if (!address.isNullOrEmpty()) {
                                        // With no id, the city name itself serves as the city
                                        // code; save accepts it because it matches none of the
                                        // status texts.
                                        etRssUrl.setText(address)
                                        if (etSourceName.text.isNullOrEmpty()) {
                                            etSourceName.setText(address)
                                        }
                                        com.calnolia.xtplushpaper.utils.Logger.d(
                                            TAG,
                                            "⚠️ adcode为空，使用address: $address"
                                        )
                                    } else {
                                        showLocationError()
                                    }
                                }
                            } else {
                                showLocationError()
                            }
                        } else {
                            // The error body is read only for the log; the user sees the generic
                            // failure text.
                            val errorBody = response.errorBody()?.string() ?: "Unknown error"
                            com.calnolia.xtplushpaper.utils.Logger.e(
                                TAG,
                                "❌ 获取城市代码失败: code=${response.code()}, ${response.message()}, errorBody=$errorBody"
                            )
                            showLocationError()
                        }
                    } else {
                        showLocationError()
                    }
                    // Runs after every response branch inside this block; the null-location and
                    // exception paths re-enable the button on their own.
                    btnLocation.isEnabled = true
                }
            } catch (e: Exception) {
                com.calnolia.xtplushpaper.utils.Logger.e(TAG, "获取地址异常", e)
                withContext(Dispatchers.Main) {
                    // 显示位置获取失败及异常信息
                    val message = getString(R.string.weather_location_failed) +
                        (e.message?.let { ": $it" } ?: "")
                    // The field gets the failure text plus ": " and the exception message, for
                    // example the failure text followed by ": abc", which save still rejects
                    // because it starts with the failure text.
                    etRssUrl.setText(message)
                    ToastUtils.showToast(requireContext(), getString(R.string.weather_location_failed))
                    btnLocation.isEnabled = true
                }
            }
        }
    }
    
    /**
     * 获取当前位置
     * 添加超时处理，避免长时间阻塞
     * 检查 Google Play 服务是否可用，不可用时立即返回 null
     */
    @SuppressLint("MissingPermission")
    internal suspend fun getCurrentLocation(context: Context): Location? {
        // Tries up to three sources in order and returns the first non-null location: the fused
        // provider's last location through the Tasks API, the fused provider through a blocking
        // GoogleApiClient connection, then the platform LocationManager. Each tier catches its own
        // exceptions and falls through to the next, and the outer catch returns null for anything
        // else. Only cached last-known positions are read, so a device with no recent fix yields
        // null even with permission granted.
        return withContext(Dispatchers.IO) {
            try {
                // 首先检查 Google Play 服务是否可用
                val isGmsAvailable = com.calnolia.xtplushpaper.utils.ApiConfigUtils.isGmsAvailable(context)
                // When this check fails the method returns null at once, so the LocationManager
                // tier below is reached only on devices where the check passed.
                if (!isGmsAvailable) {
                    com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ Google Play 服务不可用，跳过位置获取")
                    return@withContext null
                }
                
                // 优先尝试使用 GMS Tasks API 获取位置
                if (com.calnolia.xtplushpaper.utils.ApiConfigUtils.isGmsAvailableForTasks(context)) {
                    try {
                        val locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context)
                        
                        // lastLocation is a Task that may complete with a null result when no
                        // position is cached.
                        val task = locationClient.lastLocation
                        
                        // 使用 withTimeoutOrNull 添加超时（10秒）
                        val location = withTimeoutOrNull(10000) {
                        // 等待 Task 完成
                        com.google.android.gms.tasks.Tasks.await(task, 10000, java.util.concurrent.TimeUnit.MILLISECONDS)
                        } ?: run {
                            // Reached whenever the block yields null, which includes a task that
                            // completed without a cached location; Tasks.await throws on its own
                            // 10000 ms timeout, and that exception goes to the catch clauses
                            // below.
                            com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [GMS Tasks] 获取位置超时（10秒）")
                            null
                        }
                        
                        if (location != null) {
                            com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ [GMS Tasks] 成功获取位置")
                            return@withContext location
                        } else {
                            com.calnolia.xtplushpaper.utils.Logger.d(TAG, "[GMS Tasks] lastLocation 为 null，尝试使用系统 Location Manager")
                        }
                    } catch (e: SecurityException) {
                        com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [GMS Tasks] 位置权限不足: ${e.message}")
                    } catch (e: Exception) {
                        com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [GMS Tasks] 获取位置异常: ${e.message}")
                    }
                } else if (com.calnolia.xtplushpaper.utils.ApiConfigUtils.isGmsAvailable(context)) {
                    // 如果 GMS Tasks API 不可用但 GMS 可用，尝试使用 GMS 低级 API 获取位置
                    try {
                        val connectionResult = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                        if (connectionResult == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                            // Reached only when the Tasks check fails; blockingConnect holds the
                            // IO thread until the client connects or fails, and the client is
                            // disconnected before leaving this tier.
                            val googleApiClient = com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                                .addApi(com.google.android.gms.location.LocationServices.API)
                                .build()
                            
                            // 连接 GoogleApiClient
                            val connectionResultAfterConnect = googleApiClient.blockingConnect()
                            if (connectionResultAfterConnect.isSuccess) {
                                val location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                                googleApiClient.disconnect()
                                
                                if (location != null) {
                                    com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ [GMS 低级API] 成功获取位置")
                                    return@withContext location
                                }
                            }
                            googleApiClient.disconnect()
                        }
                    } catch (e: Exception) {
                        com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [GMS 低级API] 获取位置异常: ${e.message}")
                    }
                }
                
                // GMS 获取失败，尝试使用系统自带的 Location Manager
                try {
                    // Platform fallback, used when both GMS tiers produced nothing.
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                    
                    // 检查位置权限
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                        // Checked explicitly because @SuppressLint only silences the lint warning,
                        // while getLastKnownLocation still needs the permission at run time.
                        com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ 位置权限不足，无法使用系统 Location Manager")
                        return@withContext null
                    }
                    
                    // 确定可用的位置提供者（优先 GPS，其次 Network）
                    val provider = when {
                        // GPS is chosen when enabled, otherwise the network provider; with neither
                        // enabled the method returns null without reading any cached position.
                        locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) -> {
                            android.location.LocationManager.GPS_PROVIDER
                        }
                        locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) -> {
                            android.location.LocationManager.NETWORK_PROVIDER
                        }
                        else -> {
                            com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ 没有可用的位置提供者")
                            return@withContext null
                        }
                    }
                    
                    // 尝试获取最后已知的位置
                    var lastKnownLocation: Location? = locationManager.getLastKnownLocation(provider)
                    
                    // 如果最后已知位置不存在，尝试使用 Network Provider
                    if (lastKnownLocation == null && provider != android.location.LocationManager.NETWORK_PROVIDER) {
                        // A cached GPS fix can be missing even with GPS enabled, so the network
                        // provider's cached fix gets a second chance; when the network provider
                        // was already chosen, this step is skipped.
                        lastKnownLocation = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                    }

                    if (lastKnownLocation != null) {
                        com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ [系统 Location Manager] 成功获取位置: provider=${lastKnownLocation.provider}")
                        return@withContext lastKnownLocation
                    } else {
                        com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [系统 Location Manager] 无法获取位置")
                    }
                } catch (e: SecurityException) {
                    com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [系统 Location Manager] 位置权限不足: ${e.message}")
                } catch (e: Exception) {
                    com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ [系统 Location Manager] 获取位置异常: ${e.message}")
                }
                
                // Every tier ran without producing a location.
                null
            } catch (e: Exception) {
                com.calnolia.xtplushpaper.utils.Logger.w(TAG, "⚠️ 获取位置服务异常: ${e.message}")
                null
            }
        }
    }

    /**
     * The listener is held only in this field, not in the arguments bundle, so a fragment rebuilt
     * from its arguments has no listener until the caller sets one again.
     */
    fun setOnSaveListener(listener: OnSaveListener) {
        this.onSaveListener = listener
    }

    /**
     * Null until set; every save path calls it through ?., so with no listener the dialog
     * dismisses without reporting anything.
     */
    internal var onSaveListener: OnSaveListener? = null

    interface OnSaveListener {
        /**
         * market and stockName default to null, which lets the RSS path call with three arguments;
         * the stock path passes the tab label as market and null as stockName.
         */
        fun onSave(sourceName: String, rssUrl: String?, description: String?, market: String? = null, stockName: String? = null)
    }
}
