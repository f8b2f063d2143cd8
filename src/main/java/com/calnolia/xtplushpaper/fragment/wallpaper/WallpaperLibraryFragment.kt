/*
 * Builds the wallpaper-library screen. It wires a row of feature buttons that each check login and
 * then open a sibling fragment, or generate the current month's calendar image and queue it as an
 * image import. It also renders one on/off switch per WallpaperOutputFormat, backed by
 * WallpaperFormatPreference. onViewCreated must run initServices before initViews, because the
 * format rows read the preference object. onServiceConnected hands the bound background service to
 * the import handler. The enabledFormats set mirrors the switches and is saved whole on every
 * toggle. isInitialisingFormatOptions keeps listener callbacks from writing preferences while the
 * rows are being rebuilt.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.calendar.CalendarGenerator
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.fragment.wallpaper.tongcard.TongCardFragment
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.PushModeHintManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.wallpaper.WallpaperOutputFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 壁纸库Fragment
 * 包含：添加壁纸、我的壁纸、卡通作品卡、AI壁纸、当月月历等功能
 */
class WallpaperLibraryFragment : BaseServiceFragment() {

    companion object {
        /**
         * Log tag used by every Logger call in this class.
         */
        private const val TAG = "WallpaperLibraryFragment"
    }

    // 配额状态
    private var badgeAddWallpaper: TextView? = null
    /**
     * Badge views are looked up and set to GONE in hideQuotaIndicators; they stay null until that
     * runs.
     */
    private var badgeWallpaperLibrary: TextView? = null
    private var badgeCartoonWork: TextView? = null
    private var badgeAiWallpaper: TextView? = null
    private var badgeCalendar: TextView? = null
    /**
     * Coroutine jobs tied to the badges; the list is cancelled and cleared both when the badges
     * are hidden and in onDestroy.
     */
    private var quotaJobs: MutableList<Job> = mutableListOf()

    // 服务组件
    private lateinit var fileDownloader: FileDownloader
    private lateinit var downloadedFileManager: DownloadedFileManager
    /**
     * Built in initServices from the downloader and file manager above. Its background service is
     * supplied later, in onServiceConnected, and again right before each calendar submission.
     */
    private lateinit var imageImportHandlerV2: ImageImportHandlerV2

    /**
     * 月历生成器
     */
    internal lateinit var calendarGenerator: CalendarGenerator
    
    // 认证管理器
    private lateinit var authManager: AuthManager
    
    // 壁纸格式偏好管理器
    internal lateinit var wallpaperFormatPreference: WallpaperFormatPreference
    
    // 格式选项容器
    private lateinit var containerFormatOptions: LinearLayout

    /**
     * Keeps the views of one inflated format row, so the verification passes and the post callback
     * can compare and reset each switch without searching the row again.
     */
    private data class FormatSettingViewHolder(
        val root: View,
        val switchFormat: Switch,
        val textFormatName: TextView,
        val textFormatDesc: TextView,
        val textViewDetail: TextView
    )

    /**
     * Maps each format to its row; it is cleared and refilled on every setupFormatSettings call,
     * so entries always point at the views now in the container.
     */
    private val formatOptionViews: MutableMap<WallpaperOutputFormat, FormatSettingViewHolder> =
        mutableMapOf()
    /**
     * In-memory copy of the formats the user has switched on. It is loaded from the preference,
     * changed only by toggleFormat, and may be empty.
     */
    private val enabledFormats: MutableSet<WallpaperOutputFormat> = mutableSetOf()
    /**
     * Set to true at the start of setupFormatSettings and back to false only at the end of its
     * posted callback. While it is true, switch callbacks and toggleFormat do nothing, so
     * programmatic setChecked calls never reach the preference.
     */
    private var isInitialisingFormatOptions = false

    /**
     * 安全获取Context，处理Fragment未附着的情况
     * @return Context? 如果Fragment未附着则返回null
     */
    private fun ctxOrNull(): android.content.Context? {
        // Returns null, with a log line, either when the fragment is not attached or when it has
        // no context. initServices is its only caller here.
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，Context不可用")
            return null
        }
        return context ?: run {
            Logger.w(TAG, "Context为空，可能Activity已销毁")
            null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wallpaper_library_watch, container, false)
    }

    /**
     * Services come first because setupFormatSettings, called from initViews, reads
     * wallpaperFormatPreference; super.onViewCreated runs only after both steps.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 初始化服务（不依赖View）- 在initViews之前初始化，因为initViews中需要用到wallpaperFormatPreference
        initServices()

        // 初始化views
        initViews(view)

        super.onViewCreated(view, savedInstanceState)
    }
    
    override fun onResume() {
        super.onResume()
        // 重新初始化格式选项，确保从设置返回后能显示最新的状态
        if (::wallpaperFormatPreference.isInitialized && ::containerFormatOptions.isInitialized) {
            // isInitialized guards keep a resume from throwing when initServices returned early or
            // the view was never built. Rebuilding the rows shows any change to the saved formats
            // made elsewhere.
            setupFormatSettings()
        }
    }

    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")

        // 将Service设置到imageImportHandlerV2
        if (::imageImportHandlerV2.isInitialized) {
            // Skipped if the service connects before initServices has built the handler. The
            // calendar path sets the service again before submitting, so that path does not rely
            // on this call.
            imageImportHandlerV2.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        }
    }

    /**
     * 初始化服务组件
     * 注意：Service将在onServiceConnected中设置
     */
    private fun initServices() {
        // Without a context, every lateinit field below stays unassigned; that is why onResume and
        // onServiceConnected check isInitialized first.
        val context = ctxOrNull() ?: run {
            Logger.w(TAG, "Context不可用，跳过服务初始化")
            return
        }
        fileDownloader = FileDownloader(context)
        downloadedFileManager = DownloadedFileManager(context)
        
        // The handler shares the same downloader and file-manager instances created just above.
        imageImportHandlerV2 = ImageImportHandlerV2(
            context,
            fileDownloader,
            downloadedFileManager
            // backgroundService将在setBackgroundService中设置
        )
        
        // 初始化月历生成器
        calendarGenerator = CalendarGenerator(context)
        
        // 初始化认证管理器
        authManager = AuthManager.getInstance(context)
        
        // 初始化格式偏好管理器
        wallpaperFormatPreference = WallpaperFormatPreference(context)
    }

    /**
     * 初始化views和点击事件
     */
    private fun initViews(view: View) {
        // 初始化格式选项容器
        containerFormatOptions = view.findViewById(R.id.containerFormatOptions)
        
        // 初始化格式设置（必须在initViews中、setOnClickListener之前调用）
        // 注意：wallpaperFormatPreference必须在此之前初始化
        setupFormatSettings()
        
        // Shows the current year and month as a label, formatted with the year-month pattern from
        // resources and the default locale.
        val textCalendarDate = view.findViewById<TextView>(R.id.tvCalendarDate)
        // getStringSafe is tried first; if it yields null, the plain getString lookup of the same
        // resource is used.
        val dateFormat = getStringSafe(R.string.date_format_year_month)
            ?: getString(R.string.date_format_year_month)
        val dateStr = SimpleDateFormat(dateFormat, Locale.getDefault()).format(Date())
        textCalendarDate?.text = dateStr

        // 隐藏功能卡片右侧的额度标签
        hideQuotaIndicators(view)

        // 添加壁纸按钮
        val btnAddWallpaper = view.findViewById<LinearLayout>(R.id.btnAddWallpaper)
        // Every button follows the same pattern: resolve a feature name, return early if
        // checkLogin fails (it has already shown the dialog), then run the action inside
        // PushModeHintManager.maybeShowHint.
        btnAddWallpaper?.setOnClickListener {
            Logger.d(TAG, "点击了添加壁纸按钮")
            val featureName =
                getStringSafe(R.string.wallpaper_add_feature_name) ?: getString(R.string.empty_string)
            if (!checkLogin(featureName)) {
                Logger.d(TAG, "登录检查未通过，已显示登录对话框")
                return@setOnClickListener
            }
            Logger.d(TAG, "登录检查通过，显示添加壁纸选项")
            // 按需弹出推送模式提示
            PushModeHintManager.maybeShowHint(this) {
                showAddWallpaperOptions()
            }
        }

        // 我的壁纸按钮
        val btnWallpaperLibrary = view.findViewById<LinearLayout>(R.id.btnWallpaperLibrary)
        // Opens the wallpaper grid in the shared fragmentContainer and pushes an unnamed
        // back-stack entry, so Back returns here.
        btnWallpaperLibrary?.setOnClickListener {
            val featureName =
                getStringSafe(R.string.wallpaper_library_feature_name) ?: getString(R.string.empty_string)
            if (!checkLogin(featureName)) return@setOnClickListener
            PushModeHintManager.maybeShowHint(this) {
                // 跳转到壁纸库网格Fragment
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, WallpaperGridFragment())
                    .addToBackStack(null)
                    .commit()
            }
        }

        // 卡通作品卡按钮
        val btnCartoonWorkCard = view.findViewById<LinearLayout>(R.id.btnCartoonWorkCard)
        // Opens the work-card screen through startWorkCardCreation, which catches transaction
        // failures itself.
        btnCartoonWorkCard?.setOnClickListener {
            val featureName =
                getStringSafe(R.string.work_card_feature_name) ?: getString(R.string.empty_string)
            if (!checkLogin(featureName)) return@setOnClickListener
            PushModeHintManager.maybeShowHint(this) {
                startWorkCardCreation()
            }
        }

        // 生成当月月历按钮
        val btnCalendar = view.findViewById<LinearLayout>(R.id.btnCalendar)
        // Starts calendar generation for the current month; the work itself runs in a lifecycle
        // coroutine.
        btnCalendar?.setOnClickListener {
            val featureName =
                getStringSafe(R.string.wallpaper_calendar_feature_name) ?: getString(R.string.empty_string)
            if (!checkLogin(featureName)) return@setOnClickListener
            PushModeHintManager.maybeShowHint(this) {
                generateCurrentMonthCalendar()
            }
        }

        // 文生壁纸按钮
        val btnAiWallpaper = view.findViewById<LinearLayout>(R.id.btnAiWallpaper)
        // Opens the text-to-image screen the same way the grid is opened.
        btnAiWallpaper?.setOnClickListener {
            val featureName =
                getStringSafe(R.string.wallpaper_text_to_image_feature_name) ?: getString(R.string.empty_string)
            if (!checkLogin(featureName)) return@setOnClickListener
            PushModeHintManager.maybeShowHint(this) {
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, TextToImageFragment())
                    .addToBackStack(null)
                    .commit()
            }
        }

        // TongCard按钮
        val btnTongCard = view.findViewById<LinearLayout>(R.id.btnTongCard)
        // Unlike the other buttons, this one navigates straight after the login check, without
        // going through maybeShowHint.
        btnTongCard?.setOnClickListener {
            val featureName =
                getStringSafe(R.string.tongcard_feature_name) ?: getString(R.string.empty_string)
            if (!checkLogin(featureName)) return@setOnClickListener
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, TongCardFragment())
                .addToBackStack(null)
                .commit()
        }

    }

    // ========== 添加壁纸相关 ==========

    /**
     * 跳转到壁纸编辑Fragment
     */
    fun showAddWallpaperOptions() {
        Logger.d(TAG, "跳转到壁纸编辑Fragment")
        
        // 直接跳转到壁纸编辑界面
        val fragment = WallpaperEditFragment.newInstance()
        // The back-stack entry is named "wallpaper_edit", so it can be popped by name; the other
        // screens use unnamed entries.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("wallpaper_edit")
            .commit()
    }

    // ========== 月历生成相关 ==========

    /**
     * 生成当月月历（生成图片并提交导入任务）
     */
    fun generateCurrentMonthCalendar() {
        Logger.d(TAG, "开始生成当月月历")

        // Reads the current date in the device's default time zone.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // MONTH is zero-based, and it is passed on unchanged; generateMonthCalendar relies on the
        // 0–11 range for its array lookup.
        val month = calendar.get(Calendar.MONTH) // 0-11

        val dateFormat = getStringSafe(R.string.date_format_year_month)
            ?: getString(R.string.date_format_year_month)
        // monthName is used only in the log line below.
        val monthName = SimpleDateFormat(dateFormat, Locale.getDefault())
            .format(calendar.time)

        Logger.d(TAG, "生成月历: $monthName")
        
        // 生成并发送月历
        generateMonthCalendar(year, month)
    }

    /**
     * 生成月历（完整流程）
     * 1. 使用CalendarGenerator生成月历图片
     * 2. 通过ImageImportHandlerV2提交导入任务
     * 
     * @param year 年份
     * @param month 月份(0-11)
     */
    private fun generateMonthCalendar(year: Int, month: Int) {
        // lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed, so a
        // generation still running after the screen closes is abandoned.
        lifecycleScope.launch {
            // Checked again inside the coroutine because the fragment may have been detached
            // between the click and the coroutine starting.
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过生成月历")
                return@launch
            }

            try {
                Logger.d(TAG, "开始生成月历文件: ${year}年${month + 1}月")
                
                // 在IO线程生成月历图片
                val calendarFile = withContext(Dispatchers.IO) {
                    // Image generation runs on the IO dispatcher so it stays off the main thread;
                    // a null result means generation failed.
                    calendarGenerator.generateCalendar(year, month)
                }
                
                // On failure, the user gets a toast and nothing is submitted.
                if (calendarFile == null) {
                    Logger.e(TAG, "❌ 月历文件生成失败")
                    showToast(R.string.calendar_generate_failed)
                    return@launch
                }
                
                Logger.d(TAG, "月历文件生成成功: ${calendarFile.absolutePath}")
                
                // 使用FileProvider转换为Uri以安全地在组件间共享文件
                val ctx = safeContext() ?: run {
                    Logger.w(TAG, "Fragment未附着，无法获取月历Uri")
                    return@launch
                }
                // The authority must match a FileProvider declared for
                // "<packageName>.fileprovider"; otherwise getUriForFile throws
                // IllegalArgumentException, which the catch below turns into an error toast.
                val uri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    calendarFile
                )
                
                // 生成带月份编号的文件名
                val monthNumbers = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
                // Maps the zero-based month to a two-digit label; for example, month 2 gives "03",
                // which is then formatted into calendar_filename_format.
                val monthNumber = monthNumbers[month]
                val baseFileName = getString(R.string.calendar_filename_format, monthNumber)
                
                // The network check runs only after the image file already exists; if it fails,
                // the coroutine returns without submitting.
                if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.IMAGE_IMPORT)) {
                    return@launch
                }

                // 通过已建立的Service提交任务
                val submitted = executeWithService { service ->
                    imageImportHandlerV2.setBackgroundService(service)

                    // 使用WallpaperFormatPreference获取用户配置的格式
                    val enabledFormats = wallpaperFormatPreference.getEnabledFormats()
                    
                    // 调试日志：显示格式列表
                    Logger.d(TAG, "月历任务使用输出格式: ${enabledFormats.map { it.name }}")

                    // Submits the calendar Uri with the false flag, the base file name and the
                    // resolved formats from getEnabledFormats. This differs from the raw user
                    // selection that the switches show.
                    val result = imageImportHandlerV2.startImageImport(
                        uri,
                        false,
                        baseFileName,
                        enabledFormats  // ✅ 使用用户选择的格式
                    )
                    
                    if (result.isNotEmpty()) {
                        DeviceEndpointProvider.isHotspotMode(requireContext())
                    }
                    // This last expression is the lambda's result: any non-empty import result
                    // counts as a successful submission.
                    result.isNotEmpty()
                }

                if (submitted) {
                    Logger.d(TAG, "✅ 月历任务已提交到队列")
                } else {
                    Logger.e(TAG, "❌ 月历任务提交失败")
                    // A false result shows the service-not-ready toast; the generated file is not
                    // retried.
                    showToast(R.string.wallpaper_library_service_not_ready)
                }
                
            } catch (e: Exception) {
                // Catches failures from generation, Uri creation and submission alike; a null
                // exception message falls back to the empty_string resource.
                Logger.e(TAG, "月历生成异常", e)
                showToast(R.string.calendar_generate_error, e.message ?: getString(R.string.empty_string))
            }
        }
    }

    // ========== 卡通作品卡相关 ==========

    /**
     * 启动工卡制作流程（Fragment版本）
     * 跳转到工卡Fragment
     */
    fun startWorkCardCreation() {
        Logger.d(TAG, "启动工卡制作流程（Fragment）")
        // 直接跳转到工卡Fragment
        try {
            // Wrapped in try/catch because commit can throw, for example IllegalStateException
            // after the fragment's state has been saved; the error then becomes a toast.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, WorkCardFragment())
                .addToBackStack(null)
                .commit()
        } catch (e: Exception) {
            Logger.e(TAG, "启动工卡Fragment失败", e)
            showToast(R.string.wallpaper_library_start_work_card_failed, e.message ?: getString(R.string.empty_string))
        }
    }


    /**
     * 检查登录状态
     * @param featureName 功能名称，用于登录提示
     * @return true表示已登录，false表示未登录（已显示登录提示对话框）
     */
    private fun checkLogin(featureName: String? = null): Boolean {
        // Reads authManager, so it assumes initServices has succeeded. When the user is logged
        // out, it returns false after asking for the dialog, even if the dialog cannot be shown.
        return if (authManager.isLoggedIn()) {
            true
        } else {
            showLoginDialog(featureName)
            false
        }
    }
    
    /**
     * 显示登录对话框
     * @param featureName 功能名称，用于提示文本
     */
    private fun showLoginDialog(featureName: String? = null) {
        // With no context available, no dialog appears, but checkLogin still reports failure.
        val ctx = safeContext() ?: run {
            Logger.w(TAG, "Fragment未附着，无法显示登录对话框")
            return
        }
        
        // Fallback chain: the caller's feature name, then the common default feature string, then
        // the empty_string resource.
        val feature = featureName ?: getStringSafe(R.string.common_feature_default) ?: getString(R.string.empty_string)
        
        // Each string is looked up in its own try, with "" as the fallback, so one missing
        // resource still leaves the dialog usable.
        val title = try {
            ctx.getString(R.string.hot_news_need_login_title)
        } catch (e: Exception) {
            Logger.e(TAG, "获取登录提示标题失败", e)
            ""
        }
        val message = try {
            // A non-empty feature name is inserted into the message; an empty one selects the
            // generic login message instead.
            if (feature.isNotEmpty()) {
                ctx.getString(R.string.hot_news_need_login_message, feature)
            } else {
                ctx.getString(R.string.hot_news_need_login_read)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "获取登录提示文案失败", e)
            ""
        }
        val positiveButton = try {
            ctx.getString(R.string.hot_news_go_login_button)
        } catch (e: Exception) {
            Logger.e(TAG, "获取登录按钮文案失败", e)
            ""
        }
        
        // Only the positive button acts; Cancel and outside taps just dismiss. Nothing re-runs the
        // tapped feature after login.
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButton) { _, _ ->
                val intent = Intent(ctx, LoginActivity::class.java)
                // Opens LoginActivity using this fragment's startActivity.
                startActivity(intent)
            }
            .setNegativeButton(ctx.getString(R.string.button_cancel), null)
            .setCancelable(true)
            .show()
    }
    
    // ========== 墨水屏格式设置相关 ==========
    
    /**
     * 初始化格式设置
     * 从SharedPreferences加载用户保存的格式选择
     */
    private fun setupFormatSettings() {
        // Without a context, the existing rows and enabledFormats are left exactly as they were.
        val context = safeContext() ?: run {
            Logger.w(TAG, "Fragment未附着，无法初始化格式设置")
            return
        }
        
        Logger.d(TAG, "🔧 setupFormatSettings() 开始")
        
        // 从SharedPreferences加载用户保存的格式选择（存储的是用户显式选择，不是实际启用格式）
        enabledFormats.clear()
        // This is the raw user selection, not the resolved list from getEnabledFormats that the
        // calendar path uses, so the switches show exactly what the user picked.
        val userSelected = wallpaperFormatPreference.getUserSelectedFormats()
        enabledFormats.addAll(userSelected)
        
        Logger.d(TAG, "  📥 从SharedPreferences加载的用户选择格式: ${userSelected.map { it.name }}")
        Logger.d(TAG, "  📦 enabledFormats当前状态: ${enabledFormats.map { it.name }}")
        
        // 清空旧的视图并重新创建
        containerFormatOptions.removeAllViews()
        // The map is cleared together with the views, so it never holds holders for removed rows.
        formatOptionViews.clear()
        
        // Raised before any switch is touched, and not lowered until the posted callback finishes.
        isInitialisingFormatOptions = true
        val inflater = LayoutInflater.from(context)
        
        // Adds one row per enum constant, in values() order, whether or not that format is
        // selected.
        WallpaperOutputFormat.values().forEach { format ->
            val itemView = inflater.inflate(
                R.layout.item_wallpaper_format_setting,
                containerFormatOptions,
                false
            )
            val holder = FormatSettingViewHolder(
                root = itemView,
                switchFormat = itemView.findViewById(R.id.switchFormat),
                textFormatName = itemView.findViewById(R.id.textFormatName),
                textFormatDesc = itemView.findViewById(R.id.textFormatDesc),
                textViewDetail = itemView.findViewById(R.id.textViewDetail)
            )
            holder.textFormatName.setText(format.titleRes)
            holder.textFormatDesc.setText(format.descriptionRes)
            // 先移除旧的监听器，避免在设置状态时触发
            holder.switchFormat.setOnCheckedChangeListener(null)
            // ✅ 显示用户选择状态（即使只有NONE格式启用，也显示用户的真实选择）
            val isChecked = enabledFormats.contains(format)
            Logger.d(TAG, "  🔘 设置Switch状态: ${format.name} = $isChecked")
            // The listener was cleared just above, so this setChecked triggers no toggle.
            holder.switchFormat.isChecked = isChecked
            containerFormatOptions.addView(itemView)
            // Records the holder so both verification passes and the post callback can reach this
            // row's views.
            formatOptionViews[format] = holder
        }
        
        // 验证并修正：确保UI状态与enabledFormats完全一致
        WallpaperOutputFormat.values().forEach { format ->
            val holder = formatOptionViews[format] ?: return@forEach
            // Second pass: any switch whose state differs from enabledFormats is corrected, again
            // with its listener removed first.
            val shouldBeChecked = enabledFormats.contains(format)
            val actualChecked = holder.switchFormat.isChecked
            if (actualChecked != shouldBeChecked) {
                Logger.w(TAG, "  ⚠️ Switch状态不一致，修正: ${format.name} 当前=$actualChecked, 应该=$shouldBeChecked")
                holder.switchFormat.setOnCheckedChangeListener(null)
                holder.switchFormat.isChecked = shouldBeChecked
            }
        }
        
        // 使用 post 延迟设置监听器，确保所有 setChecked 操作都已完成
        containerFormatOptions.post {
            // 再次确保初始化标志为true（防止被其他地方重置）
            if (!isInitialisingFormatOptions) {
                // The flag is forced back on in case something cleared it before this callback
                // ran, so the checks below still cannot trigger a save.
                Logger.w(TAG, "  ⚠️ post回调时isInitialisingFormatOptions=false，重新设置为true")
                isInitialisingFormatOptions = true
            }
            
            // 再次验证状态一致性（防止在 post 过程中状态被修改）
            WallpaperOutputFormat.values().forEach { format ->
                val holder = formatOptionViews[format] ?: return@forEach
                // Third check, made just before listeners are attached, in case a switch changed
                // between the synchronous pass and this callback.
                val shouldBeChecked = enabledFormats.contains(format)
                val actualChecked = holder.switchFormat.isChecked
                if (actualChecked != shouldBeChecked) {
                    Logger.w(TAG, "  ⚠️ post回调时Switch状态不一致，修正: ${format.name} 当前=$actualChecked, 应该=$shouldBeChecked")
                    holder.switchFormat.setOnCheckedChangeListener(null)
                    holder.switchFormat.isChecked = shouldBeChecked
                }
                
                // 现在才设置监听器，此时所有状态已确定，不会干扰
                holder.switchFormat.setOnCheckedChangeListener { _, isChecked ->
                    // 双重保护：即使有监听器，如果正在初始化也忽略
                    if (isInitialisingFormatOptions) {
                        // Late callbacks that arrive while the flag is still set are dropped here
                        // and never reach toggleFormat.
                        Logger.d(TAG, "  ⏸️ 初始化中，忽略Switch状态变化: ${format.name} = $isChecked")
                        return@setOnCheckedChangeListener
                    }
                    Logger.d(TAG, "  🔄 用户切换格式: ${format.name} = $isChecked")
                    // A real user change updates enabledFormats and saves the whole set.
                    toggleFormat(format, isChecked)
                }
                
                // 设置详情点击监听器
                val detailView = holder.root.findViewById<View>(R.id.textViewDetail)
                // Tapping the detail text opens a dialog with the format's detail text and usage
                // scenarios.
                detailView?.setOnClickListener {
                    showFormatDetailDialog(format)
                }
                
                // 整个 item 点击也切换开关
                holder.root.setOnClickListener {
                    // A tap on the row flips the switch; the listener then fires, so the row tap
                    // takes the same toggleFormat path as tapping the switch directly.
                    holder.switchFormat.isChecked = !holder.switchFormat.isChecked
                }
            }
            
            // 所有监听器设置完成后，再清除初始化标志
            isInitialisingFormatOptions = false
            // From this point on, switch changes are treated as user input.
            Logger.d(TAG, "✅ setupFormatSettings() 完成（post回调），isInitialisingFormatOptions=false")
            Logger.d(TAG, "  📦 最终enabledFormats: ${enabledFormats.map { it.name }}")
        }
        
        Logger.d(TAG, "✅ setupFormatSettings() 主流程完成，等待post回调")
    }
    
    /**
     * 切换格式启用状态
     */
    private fun toggleFormat(format: WallpaperOutputFormat, enabled: Boolean) {
        // Second guard, matching the listener's check, so a programmatic change during setup
        // cannot overwrite the saved preference.
        if (isInitialisingFormatOptions) {
            Logger.w(TAG, "  ⚠️ toggleFormat() 被调用但正在初始化，忽略: ${format.name} = $enabled")
            return
        }
        
        Logger.d(TAG, "🔄 toggleFormat() 开始: ${format.name} = $enabled")
        Logger.d(TAG, "  📦 操作前enabledFormats: ${enabledFormats.map { it.name }}")
        
        // Adding a format that is already present, or removing one that is absent, leaves the set
        // unchanged, but the set is still saved below.
        if (enabled) {
            enabledFormats.add(format)
        } else {
            enabledFormats.remove(format)
            // 如果取消了所有格式，enabledFormats保持为空集合，以NONE（黑白模式）作为fallback
            if (enabledFormats.isEmpty()) {
                Logger.d(TAG, "  ℹ️ 用户取消了所有格式，将使用 NONE（黑白模式）作为 fallback")
            }
        }
        
        // The entire set is saved, not a single change; for example, with only format A selected,
        // turning B on saves {A, B}, and then turning A off saves {B}.
        Logger.d(TAG, "  📦 操作后enabledFormats: ${enabledFormats.map { it.name }}")
        
        // 保存到SharedPreferences
        wallpaperFormatPreference.saveEnabledFormats(enabledFormats)
        
        Logger.d(TAG, "✅ toggleFormat() 完成，已保存到SharedPreferences")
    }
    
    /**
     * 显示格式详情对话框
     */
    private fun showFormatDetailDialog(format: WallpaperOutputFormat) {
        val context = safeContext() ?: run {
            Logger.w(TAG, "Fragment未附着，无法显示格式详情")
            return
        }
        
        // The view is inflated with no parent because the AlertDialog supplies the container
        // through setView.
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_wallpaper_format_detail, null)
        
        dialogView.findViewById<TextView>(R.id.textFormatName).setText(format.titleRes)
        dialogView.findViewById<TextView>(R.id.textFormatDesc).setText(format.detailRes)
        
        // 添加使用场景列表
        val containerScenarios = dialogView.findViewById<LinearLayout>(R.id.containerScenarios)
        containerScenarios.removeAllViews()
        // Each string in the format's usage-scenario array becomes one bulleted TextView; an empty
        // array leaves the container empty.
        val scenarios = resources.getStringArray(format.usageScenariosRes)
        val scenarioColor = ContextCompat.getColor(context, android.R.color.darker_gray)
        // getDimension returns pixels, so the text size below is applied with COMPLEX_UNIT_PX to
        // avoid scaling it twice.
        val scenarioTextSize = resources.getDimension(R.dimen.text_body)
        val scenarioPadding = resources.getDimensionPixelSize(R.dimen.spacing_s)
        scenarios.forEach { scenario ->
            val scenarioView = TextView(context).apply {
                text = "• $scenario"
                setTextColor(scenarioColor)
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    scenarioTextSize
                )
                // Only vertical padding is set, which spaces the bullets apart without indenting
                // them.
                setPadding(
                    0,
                    scenarioPadding,
                    0,
                    scenarioPadding
                )
            }
            containerScenarios.addView(scenarioView)
        }
        
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.wallpaper_format_detail_title))
            .setView(dialogView)
            .setPositiveButton(context.getString(R.string.common_ok), null)
            .show()
    }
    
    /**
     * 隐藏配额指示器
     * 注意：此方法在View层次结构构建时被调用，需要检查Fragment是否已附着
     */
    private fun hideQuotaIndicators(view: View) {
        // 先检查Fragment是否已附着，如果未附着直接返回
        if (!isAdded) return

        // Assigns the badge fields here; a detached fragment returns before this point, leaving
        // them null.
        badgeAddWallpaper = view.findViewById(R.id.badgeAddWallpaper)
        badgeWallpaperLibrary = view.findViewById(R.id.badgeWallpaperLibrary)
        badgeCartoonWork = view.findViewById(R.id.badgeCartoonWork)
        badgeAiWallpaper = view.findViewById(R.id.badgeAiWallpaper)
        badgeCalendar = view.findViewById(R.id.badgeCalendar)
        
        badgeAddWallpaper?.visibility = View.GONE
        badgeWallpaperLibrary?.visibility = View.GONE
        badgeCartoonWork?.visibility = View.GONE
        badgeAiWallpaper?.visibility = View.GONE
        badgeCalendar?.visibility = View.GONE
        // Any jobs tied to the badges are cancelled once the badges are hidden.
        quotaJobs.forEach { it.cancel() }
        quotaJobs.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled again on destroy, so no job in the list outlives the fragment.
        quotaJobs.forEach { it.cancel() }
        quotaJobs.clear()
    }

}
