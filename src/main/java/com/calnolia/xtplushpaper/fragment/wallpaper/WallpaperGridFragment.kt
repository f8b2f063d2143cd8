/*
 * Shows a two-column grid of wallpapers loaded through WallpaperApiService and carries a tapped
 * tile to a queued device task: the image is downloaded into app storage, cropped with UCrop to
 * the device display's aspect ratio, shown in an inline preview where four sliders set grayscale,
 * contrast, brightness and saturation, then saved as a PNG under a user-chosen name and handed to
 * the bound background service. The grid and the preview live in one layout and are swapped by
 * visibility. previewBitmap holds the unfiltered crop that every slider change and the final save
 * start from, and filterParams is the one parameter set both of them read. downloadedWallpaperUri
 * and downloadedWallpaperFileName carry the tapped item's data across the crop round trip.
 * Coroutines run on lifecycleScope and re-check isAdded after suspending, and the hotspot
 * listener's job is cancelled in onDestroyView.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.FileNameInputDialog
import com.calnolia.xtplushpaper.utils.ImageFilterUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperApiService
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.wallpaper.WallpaperItem
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 壁纸网格Fragment
 *
 * 【功能】
 * - 加载并显示壁纸网格列表
 * - 支持下拉刷新
 * - 图片预加载（前6张）
 * - 点击下载后裁剪、调整参数并推送到设备
 *
 * 【Fragment内存泄漏预防】
 * - 使用Job追踪和取消后台任务
 * - onDestroyView中取消所有Job
 * - 使用安全访问方法防止IllegalStateException
 */
class WallpaperGridFragment : BaseAuthFragment() {

    companion object {
        private const val TAG = "WallpaperGridFragment"
    }

    // ==================== UI Components ====================
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Kept nullable, unlike the lateinit views, so status helpers such as showError and
     * showContent can return on a null check instead of throwing.
     */
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var errorText: TextView? = null
    private var retryButton: Button? = null
    private lateinit var btnBack: View

    // 日期显示组件
    private var tvWallpaperDate: TextView? = null

    // 配额角标
    private var badgeWallpaperQuota: TextView? = null

    // ==================== 预览界面组件（内嵌） ====================
    private lateinit var layoutPreview: ScrollView
    /**
     * Shows either previewBitmap or a filtered copy of it; the filtered copy is never stored back
     * into previewBitmap.
     */
    internal lateinit var imgPreview: ImageView
    /**
     * Hidden while a push is in flight and shown again on each failure path in
     * proceedWithWallpaperSave, so one submission cannot be started twice from the same preview.
     */
    internal lateinit var btnPush: View
    internal lateinit var btnPushText: TextView

    // 调整参数SeekBar
    private lateinit var seekbarGrayscale: SeekBar
    private lateinit var seekbarContrast: SeekBar
    private lateinit var seekbarBrightness: SeekBar
    private lateinit var seekbarSaturation: SeekBar
    private lateinit var tvGrayscaleValue: TextView
    private lateinit var tvContrastValue: TextView
    private lateinit var tvBrightnessValue: TextView
    private lateinit var tvSaturationValue: TextView
    private lateinit var btnResetFilter: Button
    private lateinit var btnInkScreenPreset: Button

    // ==================== Services & Adapters ====================
    private lateinit var wallpaperAdapter: WallpaperAdapter
    /**
     * All assigned in initServices, which must run before setupRecyclerView and any load, because
     * reading a lateinit property before assignment throws.
     */
    private lateinit var wallpaperApiService: WallpaperApiService
    internal lateinit var imageCacheManager: ImageCacheManager
    private lateinit var fileDownloader: FileDownloader
    private lateinit var downloadedFileManager: DownloadedFileManager
    // 图片处理器（使用V2支持服务集成）
    internal var imageImportHandlerV2: ImageImportHandlerV2? = null

    // ==================== Coroutine Management ====================
    /** 配额监听Job列表 */
    private val quotaJobs = mutableListOf<Job>()

    /** 热点模式监听Job列表 */
    private val hotspotModeJobs = mutableListOf<Job>()

    // ==================== Data ====================
    private val wallpaperList = mutableListOf<WallpaperItem>()

    // ==================== 图片调整相关 ====================
    /** UCrop裁剪结果Launcher */
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    /** 当前预览的Bitmap（裁剪后的图片） */
    internal var previewBitmap: Bitmap? = null

    /** 当前下载的壁纸Uri */
    private var downloadedWallpaperUri: Uri? = null

    /** 当前下载的壁纸文件名（用于生成默认文件名） */
    private var downloadedWallpaperFileName: String? = null

    /** 调整后的壁纸文件（用于推送） */
    private var filteredWallpaperFile: File? = null

    /** 调整参数 */
    internal val filterParams = ImageFilterUtils.FilterParams()

    /**
     * Feature name handed to BaseAuthFragment, taken from the wallpaper library title string.
     */
    override fun getFeatureName(): String = getString(R.string.wallpaper_library_title)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_wallpaper_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Services come first because setupRecyclerView passes imageCacheManager to the adapter;
        // views must be bound before the launcher, adapter and listeners use them.
        initServices()

        initViews(view)

        // 初始化调整界面回调
        initLaunchers()

        setupRecyclerView()

        // super runs only after services, views, launcher and adapter exist; the hotspot listener
        // and the first load follow it.
        super.onViewCreated(view, savedInstanceState)
        initHotspotModeListener()

        // 开始加载
        loadWallpapers()
    }

    /**
     * 初始化热点模式监听
     *
     * 【功能】
     * - 根据热点模式更新推送按钮文本
     *
     * 【协程管理】
     * - 使用Job追踪协程，onDestroyView中取消
     * - 使用安全访问方法防止IllegalStateException
     * - 使用lifecycleScope自动管理生命周期
     */
    private fun initHotspotModeListener() {
        // The context is read once at start; if it is unavailable the listener never starts and
        // the button keeps the label set in initViews.
        val job = lifecycleScope.launch {
            val ctx = safeContext() ?: return@launch
            // The flow polls the mode every second, so the button text follows later mode changes.
            flow {
                collectHotspotMode(ctx)
            }.collect {
                updateHotspotButtonText(it)
            }
        }
        // Tracked so onDestroyView can stop the collection together with the view it updates.
        hotspotModeJobs.add(job)
    }

    /**
     * 初始化Activity Result Launcher
     */
    private fun initLaunchers() {
        // 图片裁剪Launcher
        cropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // UCrop hands back its output and error through the result intent, which both
                // non-cancel branches read.
                Activity.RESULT_OK -> {
                    // getOutput returns the destination Uri that startSquareCrop gave UCrop.of,
                    // the jpg in the cache directory.
                    val resultUri = UCrop.getOutput(result.data!!)
                    if (resultUri != null) {
                        Logger.d(TAG, "✅ 裁剪成功: $resultUri")
                        // Success opens the preview; this callback is the only caller of
                        // showPreviewAndFilters.
                        showPreviewAndFilters(resultUri)
                    } else {
                        Logger.e(TAG, "❌ 裁剪结果URI为空")
                        showToastRes(R.string.wallpaper_grid_crop_failed)
                    }
                }
                // RESULT_ERROR is UCrop's own result code, separate from RESULT_OK and the cancel
                // code.
                UCrop.RESULT_ERROR -> {
                    val error = UCrop.getError(result.data!!)
                    Logger.e(TAG, "❌ 裁剪失败", error)
                    // A null error message falls back to the empty_string resource so the format
                    // argument is never null.
                    showToastRes(R.string.wallpaper_grid_crop_failed_error, error?.message ?: getString(R.string.empty_string))
                }
                else -> {
                    // Any other code, such as the cancel code from backing out of the crop screen,
                    // ends the flow without a toast.
                    Logger.d(TAG, "用户取消裁剪")
                }
            }
        }
    }

    /**
     * Each time the service connects it is wired into the image handler; if the handler is still
     * null the step is skipped.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")

        // 设置ImageImportHandlerV2的backgroundService
        imageImportHandlerV2?.let { handler ->
            handler.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        }
    }

    /**
     * 初始化服务
     *
     * 【安全检查】
     * - 检查context是否可用
     */
    private fun initServices() {
        // Without a context none of the services below are assigned, so the later steps in
        // onViewCreated cannot use them.
        val ctx = context ?: run {
            Logger.e(TAG, "Context为空，无法初始化服务")
            return
        }

        wallpaperApiService = WallpaperApiService(ctx)
        imageCacheManager = ImageCacheManager(ctx)

        // 初始化文件下载器和下载文件管理器
        fileDownloader = FileDownloader(ctx)
        // These same downloader and file manager instances are shared by the import handler and by
        // downloadWallpaperToLocal.
        downloadedFileManager = DownloadedFileManager(ctx)

        // 初始化图片导入处理器
        imageImportHandlerV2 = ImageImportHandlerV2(ctx, fileDownloader, downloadedFileManager)
    }

    /**
     * 初始化视图组件
     *
     * @param view 父视图
     */
    private fun initViews(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerWallpapers)
        progressBar = view.findViewById(R.id.progressBar)
        errorText = view.findViewById(R.id.textError)
        retryButton = view.findViewById(R.id.btnRetry)
        btnBack = view.findViewById(R.id.btnBack)

        // 预览界面组件
        layoutPreview = view.findViewById(R.id.layout_preview)
        imgPreview = view.findViewById(R.id.img_preview)
        btnPush = view.findViewById(R.id.btn_push)
        btnPushText = view.findViewById(R.id.btn_push_text)

        // 调整参数组件
        seekbarGrayscale = view.findViewById(R.id.seekbar_grayscale)
        seekbarContrast = view.findViewById(R.id.seekbar_contrast)
        seekbarBrightness = view.findViewById(R.id.seekbar_brightness)
        seekbarSaturation = view.findViewById(R.id.seekbar_saturation)
        tvGrayscaleValue = view.findViewById(R.id.tv_grayscale_value)
        tvContrastValue = view.findViewById(R.id.tv_contrast_value)
        tvBrightnessValue = view.findViewById(R.id.tv_brightness_value)
        tvSaturationValue = view.findViewById(R.id.tv_saturation_value)
        btnResetFilter = view.findViewById(R.id.btn_reset_filter)
        btnInkScreenPreset = view.findViewById(R.id.btn_ink_screen_preset)

        // SwipeRefreshLayout设置
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        // Pull-to-refresh forces a fresh fetch; loadWallpapers sees isRefreshing and leaves the
        // progress bar hidden, so only the swipe spinner shows.
        swipeRefreshLayout.setOnRefreshListener {
            loadWallpapers(true)
        }

        // 返回按钮：如果在预览界面，返回到壁纸列表；否则返回上一页
        btnBack.setOnClickListener {
            // The preview sits in the same screen, so back first leaves the preview and only pops
            // the fragment when the grid is showing.
            if (layoutPreview.visibility == View.VISIBLE) {
                showWallpaperList()
            } else {
                safePopBackStack()
            }
        }

        // 重试按钮
        retryButton?.setOnClickListener {
            // Retry reloads without forceRefresh, so no "list updated" toast follows a successful
            // retry.
            loadWallpapers()
        }

        // 推送按钮
        btnPush.setOnClickListener {
            pushWallpaperToDevice()
        }

        // Sets the first label right away from the current mode; the hotspot listener started
        // later keeps it current.
        updatePushButtonText()

        // 设置SeekBar监听
        setupFilterSeekBars()

        // 日期和配额指示器
        initDateAndQuota(view)
    }

    /**
     * 初始化日期和配额指示器
     *
     * 【功能】
     * - 初始化日期显示（顶部）
     * - 初始化配额指示器（顶部）
     *
     * @param view Root view
     */
    private fun initDateAndQuota(view: View) {
        tvWallpaperDate = view.findViewById(R.id.tvWallpaperDate)
        badgeWallpaperQuota = view.findViewById(R.id.badgeWallpaperQuota)
        // getStringSafe may return null, in which case getString reads the same pattern directly.
        val dateFormat = SimpleDateFormat(getStringSafe(R.string.date_format_year_month) ?: getString(R.string.date_format_year_month), Locale.getDefault())
        // The date is taken once when the view is built and does not change while the view stays
        // open.
        val currentDate = dateFormat.format(Date())
        tvWallpaperDate?.text = currentDate

        // 初始化配额指示器（顶部）
        initQuotaIndicator()
    }

    /**
     * 初始化配额指示器
     *
     * 【功能】
     * - 隐藏配额角标
     */
    private fun initQuotaIndicator() {
        if (!isAdded) return
        badgeWallpaperQuota?.visibility = View.GONE
    }

    /**
     * 更新配额角标显示
     *
     * 【功能】
     * - 显示剩余配额次数
     * - 根据剩余次数设置颜色和无障碍描述
     *
     * @param badge 角标TextView
     * @param quota 配额状态（null时显示AI标签）
     */
    private fun updateQuotaBadge(badge: TextView, quota: QuotaStatus?) {
        if (quota == null) {
            // 显示AI标签
            badge.visibility = View.VISIBLE
            badge.text = getString(R.string.ai_label)
            badge.setTextColor(requireContext().getColor(R.color.watch_blue))
            return
        }

        badge.visibility = View.VISIBLE
        badge.text = getString(R.string.ai_quota_format, quota.remaining)

        val ctx = context ?: return

        // 根据剩余次数设置颜色
        when {
            // Branch order matters: a quota flagged low with 0 remaining skips this branch and
            // reaches the exhausted one. Example: remaining 2 with isLowQuota gives orange text
            // and a description naming the reset time.
            quota.isLowQuota && quota.remaining > 0 -> {
                // 剩余次数较少，使用橙色警告
                badge.setTextColor(ctx.getColor(android.R.color.holo_orange_dark))
                val resetTime = quota.getResetTimeText()
                badge.contentDescription = ctx.getString(R.string.quota_low_warning_message, quota.remaining, resetTime)
            }
            quota.remaining == 0 -> {
                // 配额耗尽，使用红色
                badge.setTextColor(ctx.getColor(android.R.color.holo_red_dark))
                badge.contentDescription = ctx.getString(R.string.quota_exhausted)
            }
            else -> {
                // 正常状态，使用蓝色
                badge.setTextColor(ctx.getColor(R.color.watch_blue))
                // Also covers any positive count when isLowQuota is false.
                badge.contentDescription = ctx.getString(R.string.quota_remaining_count, quota.remaining)
            }
        }
    }

    /**
     * 返回壁纸列表
     */
    private fun showWallpaperList() {
        layoutPreview.visibility = View.GONE
        swipeRefreshLayout.visibility = View.VISIBLE
        // Push goes away with the preview, since previewBitmap is cleared just below.
        btnPush.visibility = View.GONE

        // 释放预览图资源
        previewBitmap?.recycle()
        // Nulled right after recycle so the sliders and pushWallpaperToDevice find no preview
        // rather than a recycled bitmap.
        previewBitmap = null
        filteredWallpaperFile = null

        // 重置调整参数
        resetFilterParams()
    }

    /**
     * 墨水屏预设按钮：返回壁纸列表并提示已重置方向
     */
    private fun applyInkScreenPreset() {
        // Changes no filter value beyond what showWallpaperList resets; it leaves the preview and
        // returns to the grid.
        showWallpaperList()

        Logger.d(TAG, "✅ 已重置方向，返回壁纸列表")
        showToastRes(R.string.wallpaper_edit_reset_orientation_toast)
    }

    /**
     * 设置调整参数SeekBar
     */
    private fun setupFilterSeekBars() {
        // 设置范围：灰度 0-100, 对比度 50-200, 亮度 -100-100, 饱和度 0-200
        seekbarGrayscale.max = 100
        seekbarGrayscale.progress = 0
        // Contrast carries a 50 offset: progress 0..150 maps to 50..200%, so default progress 50
        // means 100%, factor 1.0.
        seekbarContrast.max = 150
        seekbarContrast.progress = 50  // 默认值
        // Brightness is centred on 100: progress 0..200 maps to -100..100, so progress 100 means
        // no change.
        seekbarBrightness.max = 200
        seekbarBrightness.progress = 100  // 默认值
        // Saturation progress 0..200 maps to a factor of 0.0..2.0; 100 leaves colours unchanged.
        seekbarSaturation.max = 200
        seekbarSaturation.progress = 100  // 默认值

        // 设置监听
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateFilterValueDisplay(seekBar, progress)
                // Only user drags refilter; programmatic progress changes, as in
                // resetFilterParams, refresh the label but start no filter pass.
                if (fromUser) {
                    updateFilterParams()
                    applyFiltersToPreview()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }

        seekbarGrayscale.setOnSeekBarChangeListener(listener)
        seekbarContrast.setOnSeekBarChangeListener(listener)
        seekbarBrightness.setOnSeekBarChangeListener(listener)
        seekbarSaturation.setOnSeekBarChangeListener(listener)

        // 初始化显示
        updateFilterValueDisplay(seekbarGrayscale, 0)
        updateFilterValueDisplay(seekbarContrast, 50)
        updateFilterValueDisplay(seekbarBrightness, 100)
        updateFilterValueDisplay(seekbarSaturation, 100)

        // 重置按钮
        btnResetFilter.setOnClickListener {
            resetFilterParams()
        }
        
        // 墨水屏预设按钮
        btnInkScreenPreset.setOnClickListener {
            applyInkScreenPreset()
        }
    }

    /**
     * 更新参数值显示
     */
    private fun updateFilterValueDisplay(seekBar: SeekBar?, progress: Int) {
        // The bar's id picks the label; a null or unknown bar changes nothing. Labels use the same
        // offsets as updateFilterParams.
        when (seekBar?.id) {
            R.id.seekbar_grayscale -> {
                tvGrayscaleValue.text = "$progress%"
            }
            R.id.seekbar_contrast -> {
                // Example: progress 30 shows 80%.
                tvContrastValue.text = "${progress + 50}%"
            }
            R.id.seekbar_brightness -> {
                // Example: progress 40 shows -60.
                tvBrightnessValue.text = "${progress - 100}"
            }
            R.id.seekbar_saturation -> {
                tvSaturationValue.text = "$progress%"
            }
        }
    }

    /**
     * 更新FilterParams（从SeekBar同步）
     */
    private fun updateFilterParams() {
        // Example: grayscale 25, contrast 100, brightness 130, saturation 50 give 0.25, 1.5, 30.0
        // and 0.5.
        filterParams.grayscale = seekbarGrayscale.progress / 100f
        filterParams.contrast = (seekbarContrast.progress + 50) / 100f
        filterParams.brightness = (seekbarBrightness.progress - 100).toFloat()
        filterParams.saturation = seekbarSaturation.progress / 100f
    }

    /**
     * 应用调整参数到预览图
     */
    private fun applyFiltersToPreview() {
        // Runs on IO for each user slider change; filtering always starts from the unfiltered
        // previewBitmap, so effects never stack.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // previewBitmap此时已经是裁剪后的图片
                previewBitmap?.let { bitmap ->
                    Logger.d(TAG, "🎨 应用调整参数: 灰度=${filterParams.grayscale}, 对比度=${filterParams.contrast}, 亮度=${filterParams.brightness}, 饱和度=${filterParams.saturation}")

                    // 在原始预览图（已裁剪）上应用参数
                    val filteredBitmap = ImageFilterUtils.applyFilters(
                        bitmap,
                        filterParams.grayscale,
                        filterParams.contrast,
                        filterParams.brightness,
                        filterParams.saturation
                    )
                    // Back to Main because an ImageView may only be changed from the UI thread.
                    withContext(Dispatchers.Main) {
                        // 显示预览效果（但不保存到previewBitmap）
                        imgPreview.setImageBitmap(filteredBitmap)
                    }
                } ?: run {
                    // With no preview there is nothing to filter; the slider change is only
                    // logged.
                    Logger.w(TAG, "⚠️ 预览图为空，无法应用滤镜")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 应用调整参数失败", e)
            }
        }
    }

    /**
     * 重置调整参数
     */
    private fun resetFilterParams() {
        // These assignments do not refilter because the listener ignores non-user changes, so
        // filterParams is reset directly rather than through updateFilterParams.
        seekbarGrayscale.progress = 0
        seekbarContrast.progress = 50
        seekbarBrightness.progress = 100
        seekbarSaturation.progress = 100

        filterParams.reset()

        // 恢复原始预览图（不应用任何调整）
        previewBitmap?.let { originalBitmap ->
            imgPreview.setImageBitmap(originalBitmap)
            Logger.d(TAG, "✅ 已重置调整参数，恢复原始预览图")
        }

        // The toast shows on every call, including the resets made by showWallpaperList and
        // showPreviewAndFilters.
        showToastRes(R.string.wallpaper_edit_reset_params)
    }

    /**
     * 设置RecyclerView
     *
     * 【安全检查】
     * - 检查context是否可用
     */
    private fun setupRecyclerView() {
        // With no context the grid gets neither layout manager nor adapter.
        val ctx = context ?: run {
            Logger.e(TAG, "Context为空，无法设置RecyclerView")
            return
        }

        // The adapter gets wallpaperList, the list loadWallpapers clears and refills in place
        // before notifyDataSetChanged; a tile tap calls downloadAndPushWallpaper.
        wallpaperAdapter = WallpaperAdapter(
            wallpaperList,
            imageCacheManager,
            ::downloadAndPushWallpaper
        )

        // 2列网格布局
        recyclerView?.layoutManager = GridLayoutManager(ctx, 2)
        recyclerView?.adapter = wallpaperAdapter
    }

    /**
     * 加载壁纸列表
     *
     * @param forceRefresh 是否强制刷新（用于下拉刷新）
     */
    private fun loadWallpapers(forceRefresh: Boolean = false) {
        // 显示加载状态
        if (!swipeRefreshLayout.isRefreshing) {
            // showContent then showLoading leaves the progress bar visible and the grid, error
            // text and retry button hidden.
            showContent(true)
            showLoading(true)
        }

        lifecycleScope.launch {
            // Checked inside the coroutine because the launch may run after the fragment has
            // detached.
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过加载壁纸")
                return@launch
            }
            try {
                Logger.d(TAG, "加载壁纸列表（forceRefresh=$forceRefresh，自动使用有互联网的Network）...")

                // Failures come back through onFailure and thrown exceptions are caught below;
                // both paths show the same load-failed message.
                val result = wallpaperApiService.getWallpaperList(forceRefresh)

                result.onSuccess { response ->
                    // 成功加载
                    wallpaperList.clear()
                    wallpaperList.addAll(response.wallpapers)
                    wallpaperAdapter.notifyDataSetChanged()

                    // Makes the grid visible again after showLoading hid it.
                    showContent(true)
                    Logger.d(TAG, "✅ 加载了 ${wallpaperList.size} 个壁纸")

                    // 如果是下拉刷新，显示提示
                    if (forceRefresh) {
                        showToastRes(R.string.wallpaper_grid_list_updated)
                    }

                    // 预加载前6张图片
                    preloadImages(wallpaperList.take(6))

                }.onFailure { error ->
                    // 加载失败
                    val errorMessage = error.message ?: getString(R.string.empty_string)
                    showErrorRes(R.string.wallpaper_grid_load_failed, errorMessage)
                    Logger.e(TAG, "加载壁纸失败", error)
                }

            } catch (e: Exception) {
                val errorMessage = e.message ?: getString(R.string.empty_string)
                showErrorRes(R.string.wallpaper_grid_load_failed, errorMessage)
                Logger.e(TAG, "加载壁纸异常", e)
            } finally {
                // 隐藏加载状态（错误提示和重试按钮保持可见）
                swipeRefreshLayout.isRefreshing = false
                progressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * 预加载图片
     *
     * @param wallpapers 需要预加载的壁纸列表
     */
    private fun preloadImages(wallpapers: List<WallpaperItem>) {
        // Called with at most six items; an empty list starts no work.
        if (wallpapers.isEmpty()) return

        Logger.d(TAG, "开始预加载前 ${wallpapers.size} 张图片（使用有互联网的Network）...")

        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on IO without being awaited or tracked in a job list.
            WallpaperPreloader(wallpapers, this@WallpaperGridFragment).preload()
        }
    }

    /**
     * 下载壁纸并进入裁剪
     *
     * @param wallpaper 壁纸项
     */
    private fun downloadAndPushWallpaper(wallpaper: WallpaperItem) {
        // 检查后台服务
        if (backgroundService == null) {
            // Checked before any download because the final push goes through this service;
            // without it nothing is fetched.
            Logger.e(TAG, "后台服务未连接，无法推送壁纸")
            showToastRes(R.string.wallpaper_library_service_not_ready)
            return
        }

        // 显示提示
        showToastRes(R.string.wallpaper_grid_downloading)

        // 使用协程处理下载
        lifecycleScope.launch {
            try {
                if (!isAdded) {
                    Logger.w(TAG, "Fragment未附着，跳过下载壁纸")
                    return@launch
                }
                // 步骤1: 下载图片
                val croppedUri = downloadWallpaperToLocal(wallpaper)

                // A null Uri means some step of downloadWallpaperToLocal failed; the reason is
                // only in its logs.
                if (croppedUri != null) {
                    Logger.d(TAG, "✅ 壁纸下载成功: $croppedUri")

                    // 保存下载的Uri和文件名
                    downloadedWallpaperUri = croppedUri
                    // Kept for pushWallpaperToDevice, which derives the default save name from it;
                    // an empty filename gets a timestamp name.
                    downloadedWallpaperFileName = wallpaper.filename.ifEmpty { "wallpaper_${System.currentTimeMillis()}.jpg" }

                    withContext(Dispatchers.Main) {
                        // 步骤2: 启动裁剪
                        startSquareCrop(croppedUri)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showDownloadFailedToast()
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "壁纸导入异常", e)
                withContext(Dispatchers.Main) {
                    showImportFailedToast(e)
                }
            }
        }
    }

    /**
     * 下载壁纸到本地
     *
     * @param wallpaper 壁纸项
     * @return 下载成功的文件Uri，失败返回null
     */
    private suspend fun downloadWallpaperToLocal(wallpaper: WallpaperItem): Uri? = withContext(Dispatchers.IO) {
        try {
            val ctx = safeContext() ?: run {
                Logger.w(TAG, "Context不可用，无法下载壁纸")
                return@withContext null
            }
            // Same empty-name fallback as the caller uses, so the file on disk always has a name.
            val filename = wallpaper.filename.ifEmpty { "wallpaper_${System.currentTimeMillis()}.jpg" }

            Logger.d(TAG, "🖼️ 下载壁纸: $filename（使用有互联网的Network：移动网络优先）")

            // 获取文件保存目录
            val outputDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // getExternalFilesDir returns null when shared storage is unavailable; then nothing is
            // downloaded.
            if (outputDir == null) {
                Logger.e(TAG, "无法获取外部文件目录")
                return@withContext null
            }

            // 创建Wallpapers子目录
            val wallpapersDir = File(outputDir, "Wallpapers")
            if (!wallpapersDir.exists()) {
                wallpapersDir.mkdirs()
            }

            // 下载到本地
            val targetFile = File(wallpapersDir, filename)
            // The canonical-path check rejects a filename from the list that resolves outside
            // Wallpapers, such as one containing "../".
            if (!isInsideDirectory(wallpapersDir, targetFile)) {
                Logger.e(TAG, "❌ 文件名无效: $filename")
                return@withContext null
            }

            // The whole file is held in memory as one byte array before it is written. The
            // progress callback only logs.
            val fileBytes = NetworkManager.downloadFile(wallpaper.downloadUrl, ::logDownloadProgress)

            if (fileBytes == null) {
                Logger.e(TAG, "❌ 下载失败")
                return@withContext null
            }

            // 保存到文件
            FileOutputStream(targetFile).use { fos ->
                fos.write(fileBytes)
            }

            // 记录下载文件
            downloadedFileManager.addDownloadedFile(filename, targetFile.absolutePath)
            Logger.d(TAG, "✅ 壁纸已下载到: ${targetFile.absolutePath}")

            // 使用FileProvider生成Uri
            val uri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                targetFile
            )

            // A content Uri rather than a file path is returned for UCrop to read; the authority
            // must match the FileProvider declared in the manifest or getUriForFile throws and the
            // catch returns null.
            return@withContext uri

        } catch (e: Exception) {
            Logger.e(TAG, "下载壁纸异常", e)
            // Any exception, including a write error, gives null, which makes the caller show the
            // download-failed toast.
            null
        }
    }

    // ========== 状态显示 ==========

    /**
     * 显示加载状态
     * @param show 是否显示
     */
    private fun showLoading(show: Boolean) {
        // show=true swaps the grid for the progress bar; either way the error text and retry
        // button are hidden.
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView?.visibility = if (show) View.GONE else View.VISIBLE
        errorText?.visibility = View.GONE
        retryButton?.visibility = View.GONE
    }

    /**
     * 显示内容状态
     * @param show 是否显示
     */
    private fun showContent(show: Boolean) {
        // Returns without changing anything when detached or when the grid view is gone.
        if (!isAdded) return
        val rv = recyclerView ?: return
        rv.visibility = if (show) View.VISIBLE else View.GONE
        progressBar?.visibility = View.GONE
        errorText?.visibility = View.GONE
        retryButton?.visibility = View.GONE
    }

    /**
     * 显示错误状态
     * @param message 错误消息
     */
    private fun showError(message: String) {
        val et = errorText
        val rb = retryButton
        val pb = progressBar
        val rv = recyclerView
        // All four views must exist; otherwise the message is only logged.
        if (!isAdded || et == null || rb == null || pb == null || rv == null) {
            Logger.w(TAG, "视图未初始化或Fragment已销毁，无法显示错误: $message")
            return
        }

        et.text = message
        et.visibility = View.VISIBLE
        rb.visibility = View.VISIBLE
        pb.visibility = View.GONE
        rv.visibility = View.GONE
    }

    /**
     * 显示错误状态（带格式化参数）
     * @param messageResId 错误消息资源ID
     * @param formatArgs 格式化参数
     */
    private fun showErrorRes(messageResId: Int, vararg formatArgs: Any) {
        // If the string cannot be resolved, nothing is shown.
        showError(getStringSafe(messageResId, *formatArgs) ?: return)
    }

    // ========== 裁剪和滤镜处理 ==========

    /**
     * 启动裁剪（按设备分辨率比例）
     *
     * 【实现细节】
     * - 获取设备分辨率配置
     * - 计算最大公约数（GCD）用于比例化简
     * - 启动UCrop进行宽高比感知的裁剪
     *
     * @param sourceUri 源图片URI
     */
    internal fun startSquareCrop(sourceUri: Uri) {
        // Also reached after a suspension in downloadAndPushWallpaper, so attachment is checked
        // again here.
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，无法启动裁剪")
            return
        }

        val ctx = safeContext() ?: run {
            Logger.w(TAG, "Context不可用，无法启动裁剪")
            return
        }

        try {
            // 获取设备分辨率配置
            val profile = DeviceDisplayConfig.getCurrentProfile(ctx)
                ?: DeviceDisplayConfig.getDefaultProfile()

            // profile is the current device profile or, when none is found, the default one.
            val width = profile.width
            val height = profile.height

            // 计算最大公约数（用于比例化简）
            val gcd = greatestCommonDivisor(width, height)
            // Example: 480x800 has gcd 160, so a 3:5 ratio goes to withAspectRatio while the
            // result size is capped at 480x800.
            val ratioX = width / gcd
            val ratioY = height / gcd

            Logger.d(TAG, "启动UCrop裁剪，机型=${profile.displayName}, 比例: $ratioX:$ratioY，输出: ${width}x${height}")

            // 创建目标URI
            val destinationUri = Uri.fromFile(
                File(ctx.cacheDir, "cropped_wallpaper_${System.currentTimeMillis()}.jpg")
            )

            // 启动UCrop - 使用设备宽高比
            val uCropIntent = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(
                    ratioX.toFloat(),
                    ratioY.toFloat()
                )
                .withMaxResultSize(width, height)
                .getIntent(ctx)

            // Lets UCrop's activity read the FileProvider source Uri and write its result.
            uCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uCropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // The result comes back to cropLauncher's callback, which opens the preview on
            // success.
            cropLauncher.launch(uCropIntent)

        } catch (e: Exception) {
            Logger.e(TAG, "启动裁剪失败", e)
            showToastRes(R.string.wallpaper_grid_start_crop_failed, e.message ?: getString(R.string.empty_string))
        }
    }

    /**
     * 计算最大公约数（GCD）用于比例化简，结果为0时返回1
     */
    private fun greatestCommonDivisor(a: Int, b: Int): Int {
        // Euclid's algorithm on absolute values. Example: (1080, 1920) steps through remainders
        // 1080, 840, 240, 120 and 0, giving 120 and a 9:16 ratio.
        var x = Math.abs(a)
        var y = Math.abs(b)
        while (y != 0) {
            val temp = y
            y = x % y
            x = temp
        }
        // Both inputs zero leave x at 0; returning 1 keeps the divisions in startSquareCrop from
        // dividing by zero.
        return if (x == 0) 1 else x
    }

    /**
     * 显示预览并启用调整参数
     */
    private fun showPreviewAndFilters(croppedUri: Uri) {
        lifecycleScope.launch {
            try {
                if (!isAdded) {
                    Logger.w(TAG, "Fragment未附着，跳过加载预览")
                    return@launch
                }

                Logger.d(TAG, "========== 📸 开始加载壁纸预览 ==========")

                // 从URI加载裁剪后的Bitmap
                val croppedBitmap = withContext(Dispatchers.IO) {
                    // Decoded on IO; a missing context, an unopenable stream or undecodable data
                    // all give null.
                    safeContext()?.contentResolver?.openInputStream(croppedUri)?.use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                }

                // Checked again after the suspension, since the fragment may detach while
                // decoding.
                if (!isAdded) return@launch

                if (croppedBitmap != null) {
                    // previewBitmap becomes a mutable ARGB_8888 copy of the decode and is the
                    // unfiltered source for the sliders and the save.
                    Logger.d(TAG, "📐 预览图尺寸: ${croppedBitmap.width}x${croppedBitmap.height}")

                    // 保存裁剪后的Bitmap为原始预览图（不应用任何滤镜）
                    previewBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true)

                    // 隐藏列表，显示预览界面
                    swipeRefreshLayout.visibility = View.GONE

                    // The grid is hidden and the preview shown, so back now returns to the grid
                    // rather than popping the fragment.
                    layoutPreview.visibility = View.VISIBLE
                    btnPush.visibility = View.VISIBLE

                    // 显示裁剪后的图片
                    imgPreview.setImageBitmap(croppedBitmap)

                    // 重置调整参数
                    resetFilterParams()

                    // By this point resetFilterParams has put previewBitmap in the ImageView and
                    // zeroed the sliders for the new image.
                    Logger.d(TAG, "========== ✅ 壁纸预览加载完成 ==========")
                } else {
                    Logger.e(TAG, "❌ 预览图加载失败")
                    showToastRes(R.string.wallpaper_edit_preview_load_failed)
                }

            } catch (e: Exception) {
                Logger.e(TAG, "❌ 预览加载异常", e)
                // The toast is shown only while attached, since the failure may come after
                // detaching.
                if (isAdded) {
                    showToastRes(R.string.wallpaper_edit_preview_load_failed_error, e.message ?: getString(R.string.empty_string))
                }
            }
        }
    }

    /**
     * 推送壁纸到设备（预览界面）
     */
    private fun pushWallpaperToDevice() {
        // previewBitmap is null until a crop has been previewed, and again after
        // showWallpaperList.
        if (previewBitmap == null) {
            Logger.e(TAG, "❌ 预览图不存在，无法推送")
            showToastRes(R.string.wallpaper_edit_generate_preview_first)
            return
        }

        // 生成默认文件名
        val baseFileName = downloadedWallpaperFileName?.substringBeforeLast('.')
            ?: "wallpaper_${System.currentTimeMillis()}"

        // 显示文件名输入对话框
        val title = getString(R.string.wallpaper_edit_save_title, "")
        // Default name example: sunset.jpg gives sunset, a.b.png gives a.b, and a name without a
        // dot is kept whole.
        val hint = getString(R.string.wallpaper_edit_file_name_hint)

        // A blank entry falls back to the default base name; applyFiltersAndSave later adds the
        // .png extension.
        showFileNameInputDialog(title, baseFileName, hint) { inputName ->
            proceedWithWallpaperSave(inputName.ifBlank { baseFileName })
        }
    }

    /**
     * 显示文件名输入对话框
     */
    private fun showFileNameInputDialog(
        title: String,
        defaultFileName: String,
        hint: String,
        onConfirm: (String) -> Unit
    ) {
        // Without a context no dialog appears and onConfirm never runs.
        val ctx = safeContext() ?: return
        val dialog = FileNameInputDialog(ctx)

        // A null name from the dialog becomes the default name before onConfirm runs.
        dialog.setTitle(title)
            .setHint(hint)
            .setDefaultFileName(defaultFileName)
            .setOnConfirmListener { fileName -> onConfirm(fileName ?: defaultFileName) }
            .show()
    }

    /**
     * 推送壁纸（带用户输入的文件名），先检测敏感词，通过后继续推送
     */
    internal fun proceedWithWallpaperSave(fileName: String) {
        // 检测敏感词
        val sensitiveWordManager = SensitiveWordManager.getInstance(requireContext())
        // Checked on the final name before any file is written; a match ends the flow with a
        // toast.
        if (sensitiveWordManager.containsSensitiveWord(fileName)) {
            showToast(getString(R.string.sensitive_word_filename_blocked))
            return
        }

        lifecycleScope.launch {
            try {
                if (!isAdded) {
                    Logger.w(TAG, "Fragment未附着，跳过推送壁纸")
                    return@launch
                }

                Logger.d(TAG, "========== 📤 开始推送壁纸到设备 ==========")

                // 禁用推送按钮
                btnPush.visibility = View.GONE

                // 步骤1: 应用调整参数到Bitmap并保存到文件
                val savedFile = withContext(Dispatchers.IO) {
                    // previewBitmap is read on IO at this point; if the preview was cleared
                    // meanwhile, null leads to the save-failed path.
                    val bitmap = previewBitmap ?: return@withContext null
                    applyFiltersAndSave(bitmap, fileName)
                }

                if (!isAdded) return@launch

                // Covers both a cleared preview and a name rejected by applyFiltersAndSave; the
                // button comes back so the user can retry.
                if (savedFile == null) {
                    Logger.e(TAG, "❌ 调整后的壁纸保存失败")
                    showToastRes(R.string.wallpaper_edit_save_failed)
                    btnPush.visibility = View.VISIBLE
                    return@launch
                }

                filteredWallpaperFile = savedFile
                Logger.d(TAG, "✅ 调整后的壁纸已保存: ${savedFile.absolutePath}")

                // 创建Uri
                val uri = Uri.fromFile(savedFile)

                // 步骤2: 获取用户选中的图片格式
                val ctx = safeContext() ?: run {
                    Logger.w(TAG, "Fragment未附着，无法获取格式设置")
                    return@launch
                }
                val preference = WallpaperFormatPreference(ctx)
                // These enabled formats are passed along with the task.
                val selectedFormats = preference.getEnabledFormats()

                Logger.d(TAG, "启用的格式: ${selectedFormats.map { it.storageKey }}")

                // 步骤3: 提交任务
                val success = executeWithService {
                    // The Boolean this returns selects the success or failure path below.
                    startWallpaperImport(it, uri, fileName, selectedFormats)
                }

                if (!isAdded) return@launch

                // On success the grid returns, which also clears previewBitmap and resets the
                // sliders.
                if (success) {
                    Logger.d(TAG, "========== ✅ 壁纸任务已提交到队列 ==========")
                    showToastRes(R.string.wallpaper_grid_task_submitted)
                    // 返回列表模式
                    showWallpaperList()
                } else {
                    Logger.e(TAG, "❌ 壁纸任务提交失败")
                    showToastRes(R.string.wallpaper_grid_push_failed_generic)
                    btnPush.visibility = View.VISIBLE
                }

            } catch (e: Exception) {
                Logger.e(TAG, "❌ 推送壁纸异常", e)
                if (isAdded) {
                    showToastRes(R.string.wallpaper_grid_push_failed_generic)
                    btnPush.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * 更新推送按钮文本
     */
    private fun updatePushButtonText() {
        // Hotspot mode uses the push-to-device label; any other mode uses the submit-to-cloud
        // label.
        val isHotspot = DeviceEndpointProvider.isHotspotMode(requireContext())
        btnPushText.text = if (isHotspot) {
            getString(R.string.wallpaper_push_to_device)
        } else {
            getString(R.string.wallpaper_submit_to_cloud)
        }
    }

    /**
     * 应用调整参数并保存为文件
     *
     * @param bitmap 裁剪后的Bitmap
     * @param fileName 文件名
     * @return 保存的文件
     */
    internal suspend fun applyFiltersAndSave(bitmap: Bitmap, fileName: String): File? = withContext(Dispatchers.IO) {
        // Already on IO when called from proceedWithWallpaperSave; withContext lets it be called
        // from Main as well.
        val ctx = safeContext() ?: return@withContext null
        val filteredBitmap = ImageFilterUtils.applyFilters(
            bitmap,
            filterParams.grayscale,
            filterParams.contrast,
            filterParams.brightness,
            filterParams.saturation
        )
        // Output is cacheDir/<name>.png, e.g. sunset gives sunset.png; a name that resolves
        // outside cacheDir is rejected below.
        val outputFile = File(ctx.cacheDir, "$fileName.png")
        if (!isInsideDirectory(ctx.cacheDir, outputFile)) {
            Logger.e(TAG, "❌ 文件名无效: $fileName")
            return@withContext null
        }
        // PNG is lossless, so the saved file keeps the filtered pixels exactly.
        FileOutputStream(outputFile).use { fos ->
            filteredBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }
        outputFile
    }

    // ========== 辅助方法 ==========

    /**
     * 判断文件是否位于指定目录内
     */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath
        val filePath = file.canonicalPath
        // Appending the separator rejects the directory itself and siblings sharing its prefix,
        // e.g. Wallpapers2 when dir is Wallpapers.
        return filePath.startsWith(basePath + File.separator)
    }

    /**
     * Toast消息（字符串）
     * @param message 消息内容
     */
    private fun showToastMessage(message: String?) {
        // Null or empty messages, including an unresolved resource from showToastRes, produce no
        // toast.
        if (message.isNullOrEmpty()) return
        // 检查Context和Fragment是否可用
        if (context == null || !isAdded) {
            Logger.w(TAG, "Fragment未附着，无法显示Toast: $message")
            return
        }
        showToast(message)
    }

    /**
     * Toast消息（资源ID，支持格式化）
     * @param messageResId 消息资源ID
     * @param formatArgs 格式化参数
     */
    internal fun showToastRes(messageResId: Int, vararg formatArgs: Any) {
        // Resource lookup and formatting happen first; a null result is dropped by
        // showToastMessage.
        showToastMessage(getStringSafe(messageResId, *formatArgs))
    }

    override fun onDestroyView() {
        // lifecycleScope is tied to the fragment lifecycle. Jobs that touch views are cancelled
        // here explicitly, since the fragment can outlive its view.
        // Detaching the adapter recycles every holder, which cancels their preview downloads.
        recyclerView?.adapter = null
        super.onDestroyView()
        // 取消所有配额监听Job
        quotaJobs.forEach { it.cancel() }
        // The lists live on the fragment, so they are emptied here and a recreated view adds its
        // own new jobs.
        quotaJobs.clear()
        // 取消所有热点模式监听Job
        hotspotModeJobs.forEach { it.cancel() }
        hotspotModeJobs.clear()
    }
}
