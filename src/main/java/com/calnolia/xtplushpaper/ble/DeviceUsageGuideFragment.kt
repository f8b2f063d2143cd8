/*
 * Shows a list of device usage guides and opens the one tapped in GuideWebViewActivity. The list
 * is one of two fixed title/URL lists, chosen by whether the device model passed in the arguments
 * matches an X3 pattern. onViewCreated reads the model, then runs initViews, setupRecyclerView and
 * setupClickListeners in that order, because the last two use the views that initViews looks up.
 * Colors, backgrounds, icons and the status bar follow ThemeManager's dark-mode flag; they are
 * applied when the view is created and again on every onResume. The skip button marks the guide as
 * finished in preferences and restarts MainActivity in a new task.
 */
package com.calnolia.xtplushpaper.ble

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale

/**
 * 设备使用引导页面Fragment
 * 提供设备使用指南的文档列表
 */
class DeviceUsageGuideFragment : BaseFragment() {

    /**
     * These three views are assigned only in initViews; touching them before onViewCreated throws,
     * which is why onResume checks btnSkip with isInitialized.
     */
    private lateinit var btnBack: ImageView
    private lateinit var btnSkip: LinearLayout
    private lateinit var recyclerView: RecyclerView

    // X4设备引导内容列表
    private val guideItemsX4 = listOf(
        GuideItem(R.string.device_usage_guide_item_button_guide, "https://mp.weixin.qq.com/s/ziX5DURZVYbwms8hD1cAiQ"),
        GuideItem(R.string.device_usage_guide_item_book_transfer, "https://mp.weixin.qq.com/s/90NSIuNkdl3s661Rar9UIg"),
        GuideItem(R.string.device_usage_guide_item_change_font, "https://mp.weixin.qq.com/s/BtYdcVtQ_ShbiOnvA44ryg"),
        GuideItem(R.string.device_usage_guide_item_change_wallpaper, "https://mp.weixin.qq.com/s/5_QChgstxVwMt7QeG5t_nw"),
        GuideItem(R.string.device_usage_guide_item_system_upgrade, "https://mp.weixin.qq.com/s/PIarYZ5tL7a8wKZIB1gLkQ"),
        GuideItem(R.string.device_usage_guide_item_connect_network, "https://mp.weixin.qq.com/s/0Zz6gXpxlA5617_fo_8iLg")
    )

    // X3设备引导内容列表
    private val guideItemsX3 = listOf(
        GuideItem(R.string.device_usage_guide_item_button_guide, "https://mp.weixin.qq.com/s/6NFNPWTP-LJ9nlChRTBVSw"),
        GuideItem(R.string.device_usage_guide_item_connect_network, "https://mp.weixin.qq.com/s/dd-I4g2iVd-G7abHBm3jXw"),
        GuideItem(R.string.device_usage_guide_item_system_upgrade, "https://mp.weixin.qq.com/s/_TgQ9NwHl4GAoawnhVG-4w"),
        GuideItem(R.string.device_usage_guide_item_book_transfer, "https://mp.weixin.qq.com/s/qqcBrBu_7cZNbge8lZFwkw"),
        GuideItem(R.string.device_usage_guide_item_change_font, "https://mp.weixin.qq.com/s/dbtIoZZCLB8fdcWvJNq1bQ"),
        GuideItem(R.string.device_usage_guide_item_change_wallpaper, "https://mp.weixin.qq.com/s/bOLldfQbCK1QGddeFVK9fQ"),
        GuideItem(R.string.device_usage_guide_item_nfc, "https://mp.weixin.qq.com/s/bmg-aYyDrXTcDtdHgbn0LA")
    )

    // 当前使用的引导内容列表（根据设备型号动态选择）
    private fun getGuideItems(): List<GuideItem> {
        // Reads deviceModel at call time, so it must run after onViewCreated has set it; a null or
        // non-matching model selects the X4 list.
        return if (isX3Device()) guideItemsX3 else guideItemsX4
    }

    // 判断是否为X3设备（型号中包含X3标识）
    private fun isX3Device(): Boolean {
        // Null becomes an empty string, which matches nothing and falls through to X4.
        // Upper-casing with Locale.ROOT makes the match independent of device locale; for example
        // "abc-x3" becomes "ABC-X3", contains "X3" and returns true.
        val model = deviceModel?.uppercase(Locale.ROOT) ?: ""
        return model.contains("X3") || model.contains("ESP32C3-X3") || model.contains("ESP32C3_X3")
    }

    // 设备型号（从arguments传递）
    private var deviceModel: String? = null

    companion object {
        private const val ARG_DEVICE_MODEL = "arg_device_model"

        /**
         * Stores the model in the arguments Bundle so it is still available if the system
         * recreates the fragment; null is accepted and leads to the X4 list.
         */
        fun newInstance(deviceModel: String? = null): DeviceUsageGuideFragment {
            val fragment = DeviceUsageGuideFragment()
            val args = Bundle().apply {
                putString(ARG_DEVICE_MODEL, deviceModel)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_device_usage_guide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 从arguments获取设备型号
        arguments?.let { args ->
            deviceModel = args.getString(ARG_DEVICE_MODEL)
            // deviceModel is assigned only when arguments exist; a fragment created without
            // newInstance keeps null here.
            Logger.d("DeviceUsageGuideFragment", "设备型号: $deviceModel, 是否为X3: ${isX3Device()}")
        }

        // Order matters: setupRecyclerView and setupClickListeners use the lateinit views assigned
        // in initViews.
        initViews(view)
        setupRecyclerView()
        setupClickListeners()
    }

    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        // Each id must exist in fragment_device_usage_guide with a matching type, or the
        // assignment fails at runtime.
        btnBack = view.findViewById(R.id.btnBack)
        btnSkip = view.findViewById(R.id.btnSkip)
        recyclerView = view.findViewById(R.id.recyclerView)
        
        // 查找二级标题卡片
        val cardGuideList = view.findViewById<View>(R.id.cardGuideList)

        // 根据主题更新背景
        val themeManager = ThemeManager.getInstance(requireContext())

        // 更新根容器内的子容器背景
        updateRootBackground(view)

        // 更新返回按钮图标
        updateBackButtonIcon()

        // 更新二级标题背景
        updateTitleBackground(cardGuideList)

        // 更新跳过按钮背景和图标
        updateSkipButton()
        
        // 更新文本颜色（排除跳过按钮内的TextView）
        updateTextColors(view)
    }
    
    /**
     * 更新文本颜色（排除跳过按钮内的TextView）
     */
    private fun updateTextColors(view: View) {
        // Applies one primary text color to every TextView the recursive walk collects; buttons
        // whose TextView sits directly inside btnSkip keep their own styling.
        val themeManager = com.calnolia.xtplushpaper.manager.ThemeManager.getInstance(requireContext())
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (themeManager.isDarkMode) R.color.ble_dark_text_primary else R.color.ble_light_text_primary
        )
        
        // 遍历所有TextView，但跳过btnSkip内的TextView
        val textViews = mutableListOf<TextView>()
        collectTextViews(textViews, view)
        
        textViews.forEach { textView ->
            textView.setTextColor(textColor)
        }
    }
    
    /**
     * 递归收集TextView（排除btnSkip内的TextView）
     */
    private fun collectTextViews(views: MutableList<TextView>, view: View) {
        // Only the direct parent's id is compared with btnSkip, so a TextView nested deeper inside
        // the skip button would still be recolored. Any ViewGroup is walked, including the
        // RecyclerView, so list rows attached at that moment are recolored too.
        when (view) {
            is TextView -> {
                // 检查是否在btnSkip内
                val parent = view.parent as? android.view.ViewGroup
                if (parent?.id == R.id.btnSkip) {
                    return
                }
                views.add(view)
            }
            is android.widget.EditText -> views.add(view)
            is android.view.ViewGroup -> {
                for (i in 0 until view.childCount) {
                    collectTextViews(views, view.getChildAt(i))
                }
            }
        }
    }

    /**
     * 更新根背景
     * 同时更新第一个和最后一个子容器背景
     */
    private fun updateRootBackground(view: View) {
        // Applies the same background to the root, its first child and its last child. If the root
        // has one child, that child is set twice. If the root is not a ViewGroup, only the root
        // changes. With zero children, getChildAt returns null and nothing else happens.
        val themeManager = ThemeManager.getInstance(requireContext())
        val bgColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(requireContext(), R.color.ble_dark_bg_primary)
        } else {
            ContextCompat.getColor(requireContext(), R.color.ble_light_bg_primary)
        }

        view.setBackgroundColor(bgColor)

        // 更新第一个子容器背景
        val rootContainer = view as? android.view.ViewGroup
        rootContainer?.getChildAt(0)?.setBackgroundColor(bgColor)

        // 更新最后一个子容器背景
        val contentLayout = rootContainer?.getChildAt(rootContainer.childCount - 1)
        contentLayout?.setBackgroundColor(bgColor)
    }

    /**
     * 更新返回按钮图标
     */
    private fun updateBackButtonIcon() {
        val themeManager = ThemeManager.getInstance(requireContext())
        btnBack.setImageResource(
            if (themeManager.isDarkMode) R.drawable.ic_wifi_back_button_dark
            else R.drawable.ic_wifi_back_button
        )
    }

    /**
     * 更新二级标题背景
     */
    private fun updateTitleBackground(view: View) {
        val themeManager = com.calnolia.xtplushpaper.manager.ThemeManager.getInstance(requireContext())
        val backgroundRes = if (themeManager.isDarkMode) {
            R.drawable.bg_wifi_list_title_dark
        } else {
            R.drawable.bg_wifi_list_title
        }
        view.setBackgroundResource(backgroundRes)
    }

    /**
     * 更新跳过按钮
     */
    private fun updateSkipButton() {
        val themeManager = com.calnolia.xtplushpaper.manager.ThemeManager.getInstance(requireContext())
        val skipBackgroundRes = if (themeManager.isDarkMode) {
            R.drawable.bg_wifi_skip_dark
        } else {
            R.drawable.bg_wifi_skip
        }
        btnSkip.setBackgroundResource(skipBackgroundRes)

        // 更新跳过按钮内的箭头图标
        val arrowIconRes = if (themeManager.isDarkMode) {
            R.drawable.ic_wifi_skip_right_dark
        } else {
            R.drawable.ic_wifi_skip_right
        }
        // Assumes the arrow is the first child of btnSkip; if that child is not an ImageView, the
        // safe cast yields null and the icon is left unchanged.
        val arrowIv = btnSkip.getChildAt(0) as? android.widget.ImageView
        arrowIv?.setImageResource(arrowIconRes)
    }

    /**
     * Re-applies the theme on every resume, so a mode change made while the fragment was paused
     * takes effect. Row backgrounds inside the list change only when rows are rebound.
     */
    override fun onResume() {
        super.onResume()

        // 设置沉浸式状态栏
        setupImmersiveStatusBar()

        // 每次onResume时刷新主题UI
        view?.let { v ->
            updateRootBackground(v)
            updateBackButtonIcon()
            val cardGuideList = v.findViewById<View>(R.id.cardGuideList)
            cardGuideList?.let { updateTitleBackground(it) }
            updateTextColors(v)  // 确保文字颜色也会更新
        }
        if (::btnSkip.isInitialized) {
            updateSkipButton()
        }
    }

    /**
     * 设置沉浸式状态栏
     */
    private fun setupImmersiveStatusBar() {
        // Returns without effect when the fragment has no activity, so no window is available.
        val window = activity?.window ?: return
        val themeManager = com.calnolia.xtplushpaper.manager.ThemeManager.getInstance(requireContext())

        window.statusBarColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(requireContext(), R.color.ble_dark_bg_primary)
        } else {
            ContextCompat.getColor(requireContext(), R.color.ble_light_bg_primary)
        }

        // 设置状态栏文字颜色
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val windowInsetsController = window.insetsController
            windowInsetsController?.let {
                if (themeManager.isDarkMode) {
                    it.setSystemBarsAppearance(
                        0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                } else {
                    it.setSystemBarsAppearance(
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
            }
        } else {
            // On older releases the whole systemUiVisibility value is replaced, so in dark mode
            // writing 0 also clears any other flags set on the decor view.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (themeManager.isDarkMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * 设置列表
     */
    private fun setupRecyclerView() {
        // The title string is resolved when the item is clicked and passed with the URL and the
        // device model to the web page.
        val adapter = GuideListAdapter(getGuideItems()) { guideItem ->
            // 点击文档项，打开GuideWebViewActivity
            val title = getString(guideItem.titleRes)
            GuideWebViewActivity.start(requireContext(), guideItem.guideUrl, title, deviceModel)
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
    }

    /**
     * 设置点击监听
     */
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            safeBackPress()
        }

        // 跳过按钮
        btnSkip.setOnClickListener {
            finishGuide()
        }
    }

    /**
     * 安全地执行返回操作
     */
    private fun safeBackPress() {
        // Prevents calling into a detached fragment's activity, for example when the click arrives
        // after the fragment has been removed.
        if (!isAdded || activity == null) {
            Logger.w("DeviceUsageGuideFragment", "Fragment未附着，无法执行返回操作")
            return
        }

        try {
            // Exceptions of type IllegalStateException raised while dispatching back are logged
            // rather than crashing.
            activity?.onBackPressedDispatcher?.onBackPressed()
        } catch (e: IllegalStateException) {
            Logger.e("DeviceUsageGuideFragment", "执行返回操作失败", e)
        }
    }

    /**
     * 完成引导，跳转到主界面
     */
    private fun finishGuide() {
        // 保存完成状态
        saveGuideCompleted()

        // Preferences are written before navigating, so MainActivity's task already sees the guide
        // as completed.
        Logger.d("DeviceUsageGuideFragment", "设备使用引导完成，跳转到主界面")

        // 跳转到主界面
        val intent = Intent(requireContext(), MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops every activity in the current task, so back from
        // MainActivity does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * 保存引导完成状态
     */
    private fun saveGuideCompleted() {
        // Marks both the guide and binding as completed and clears the skipped flag; apply writes
        // asynchronously, so the file may not be on disk yet when the next activity starts.
        val sharedPrefs = requireContext().getSharedPreferences("ble_config", Context.MODE_PRIVATE)
        sharedPrefs.edit()
            .putBoolean("device_guide_completed", true)
            .putBoolean("binding_completed", true)
            .putBoolean("binding_skipped", false)
            .apply()
    }

    /**
     * 引导项数据类
     */
    data class GuideItem(
        val titleRes: Int,
        val guideUrl: String
    )

    /**
     * RecyclerView适配器
     */
    inner class GuideListAdapter(
        private val items: List<GuideItem>,
        private val onItemClick: (GuideItem) -> Unit
    ) : RecyclerView.Adapter<GuideViewHolder>() {

        /**
         * Rows are inflated from item_device_usage_guide without attaching them, because
         * RecyclerView attaches them itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuideViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_device_usage_guide, parent, false)
            return GuideViewHolder(view)
        }

        override fun onBindViewHolder(holder: GuideViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item, onItemClick)
        }

        /**
         * The count is fixed for the adapter's life, since the list passed in is one of the two
         * immutable lists.
         */
        override fun getItemCount(): Int = items.size
    }

    /**
     * ViewHolder
     */
    class GuideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both ids must exist in item_device_usage_guide; tvArrow is a TextView, so the arrow is
         * text that takes the theme color.
         */
        private val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        private val tvArrow: TextView = view.findViewById(R.id.tvArrow)

        /**
         * Reads the theme on every bind, so a recycled row takes the current mode whenever it is
         * rebound. Replacing the click listener each time keeps a reused holder from opening the
         * item it showed before.
         */
        fun bind(item: GuideItem, onItemClick: (GuideItem) -> Unit) {
            tvTitle.text = itemView.context.getString(item.titleRes)
            
            // 根据主题动态设置文字颜色
            val themeManager = com.calnolia.xtplushpaper.manager.ThemeManager.getInstance(itemView.context)
            val textColor = androidx.core.content.ContextCompat.getColor(itemView.context,
                if (themeManager.isDarkMode) R.color.ble_dark_text_primary
                else R.color.ble_light_text_primary
            )
            tvTitle.setTextColor(textColor)
            tvArrow.setTextColor(textColor)
            
            // 设置列表项背景
            val backgroundRes = if (themeManager.isDarkMode) {
                R.drawable.bg_wifi_list_item_dark
            } else {
                R.drawable.bg_wifi_list_item
            }
            itemView.setBackgroundResource(backgroundRes)

            itemView.setOnClickListener {
                onItemClick(item)
            }
        }
    }
}
