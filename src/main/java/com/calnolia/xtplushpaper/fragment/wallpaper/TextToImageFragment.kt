/*
 * Turns typed text into a bitmap sized to the active device profile and shows it inside a frame
 * shaped like the device. From there the user can adjust the image, save it as a JPEG to the
 * shared Pictures collection, or write a temporary JPEG and pass it to an import run through the
 * background service. Every control change ends in generatePreviewImage, which renders off the
 * main thread and keeps only the newest result by checking a generation counter; text edits are
 * debounced before they get there. Each render is held twice: generatedBitmap, which the image
 * view also shows, and an unfiltered copy in originalGeneratedBitmap that the adjustment sliders
 * and the import read from. The import handler must exist before the base class's view setup and
 * before onServiceConnected, and font loading runs asynchronously and renders again when it
 * finishes.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.config.DeviceProfile
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.PushModeHintManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.FileNameInputDialog
import com.calnolia.xtplushpaper.utils.ImageFilterUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.wifi.WiFiManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文生图Fragment
 * 根据文本内容实时生成图片并预览，支持保存到相册和导入设备功能
 */
class TextToImageFragment : BaseAuthFragment() {
    
    /**
     * TAG is the log tag that every Logger call in this class passes.
     */
    companion object {
        private const val TAG = "TextToImageFragment"
    }
    
    /**
     * These four are assigned only in initServices; if the fragment has no context at that point
     * they stay uninitialized, and imageImportHandlerV2 is the only one checked with isInitialized
     * before use.
     */
    private lateinit var fileDownloader: FileDownloader
    private lateinit var fileManager: DownloadedFileManager
    private lateinit var wifiManager: WiFiManager
    /**
     * Internal rather than private, so other code in the same module can reach it; it gets the
     * background service in onServiceConnected.
     */
    internal lateinit var imageImportHandlerV2: ImageImportHandlerV2
    
    override fun getFeatureName(): String {
        return getString(R.string.text_to_image_feature_name)
    }
    
    // UI组件
    private lateinit var etTextInput: EditText
    private lateinit var radioGroupOrientation: RadioGroup
    private lateinit var radioPortrait: RadioButton
    internal lateinit var radioLandscape: RadioButton
    private lateinit var radioGroupAlignment: RadioGroup
    private lateinit var radioAlignLeft: RadioButton
    private lateinit var radioAlignCenter: RadioButton
    private lateinit var radioAlignRight: RadioButton
    
    private lateinit var spinnerFont: Spinner
    private lateinit var btnFontPrev: TextView
    private lateinit var btnFontNext: TextView
    
    private lateinit var seekBarLineSpacing: SeekBar
    private lateinit var seekBarTopMargin: SeekBar
    private lateinit var seekBarFontSize: SeekBar
    
    private lateinit var radioGroupColorMode: RadioGroup
    private lateinit var radioWhiteBgBlackText: RadioButton
    private lateinit var radioBlackBgWhiteText: RadioButton
    
    private lateinit var btnSaveToGallery: Button
    private lateinit var btnImportToDevice: Button
    
    /**
     * Shows either the raw render or a filtered copy of it; it is hidden while tvFontPreview shows
     * the hint for empty text.
     */
    internal lateinit var ivPreview: ImageView
    private lateinit var tvFontPreview: TextView
    private lateinit var devicePreviewContainer: FrameLayout
    
    // 图片调整控件
    private lateinit var seekbarGrayscale: SeekBar
    private lateinit var seekbarContrast: SeekBar
    private lateinit var seekbarBrightness: SeekBar
    private lateinit var seekbarSaturation: SeekBar
    private lateinit var tvGrayscaleValue: TextView
    private lateinit var tvContrastValue: TextView
    private lateinit var tvBrightnessValue: TextView
    private lateinit var tvSaturationValue: TextView
    private lateinit var btnResetFilter: Button
    
    // 图片调整参数管理
    private val filterParams = ImageFilterUtils.FilterParams()
    
    // 保存的原始预览图（用于重置和应用过滤）
    private var originalGeneratedBitmap: Bitmap? = null
    
    // 预览更新Runnable
    private var previewUpdateRunnable: Runnable? = null
    /**
     * Debounce delay in milliseconds for text edits. Typing five characters 100 ms apart cancels
     * four pending renders and produces one render 300 ms after the last keystroke.
     */
    private val previewUpdateDelay = 300L // 延迟执行预览更新
    
    // 当前选择的配置
    private var textColor: Int = Color.BLACK
    /**
     * Colors and alignment are written on the main thread by updateColorMode and
     * updateTextAlignment but read inside createTextBitmap on the IO dispatcher, so a render
     * already in flight uses whatever values it reads when it gets there.
     */
    private var backgroundColor: Int = Color.WHITE
    private var textAlignment: Paint.Align = Paint.Align.CENTER
    private var selectedFont: String = ""
    /**
     * selectedFontInfo chooses the typeface for both drawing and size fitting, and null means
     * Typeface.DEFAULT; selectedFont holds only a display name, and rendering does not read it.
     */
    private var selectedFontInfo: FontInfo? = null
    /**
     * Backing list for the font spinner. The spinner position is used directly as an index into
     * this list, so the list and the adapter have to be rebuilt together, as scanAvailableFonts
     * and setupBasicFonts do.
     */
    private val availableFonts: MutableList<FontInfo> = mutableListOf()

    // 保存生成的图片URI
    private var generatedImageUri: Uri? = null

    // 保存生成的Bitmap（用于后续处理）
    private var generatedBitmap: Bitmap? = null

    // Increases with each preview render so only the latest result is applied.
    private var previewGeneration: Int = 0

    
    // 行间距倍数（默认1.0）
    private var lineSpacingMultiplier: Float = 1.0f
    // 顶部间距比例（默认1.0，即居中）
    private var topMarginRatio: Float = 1.0f
    // 字体大小倍数（默认1.0）
    private var fontSizeMultiplier: Float = 1.0f
    // 是否手动修改过字体大小（false表示使用文本变化的自动适配）
    private var isManualFontSize: Boolean = false
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_to_image, container, false)
    }
    
    /**
     * The order matters: the import handler has to exist before super.onViewCreated, and views
     * have to be bound before setupClickListeners attaches listeners. Because listeners are
     * attached last, the default checks and default text set in initViews fire no change callbacks
     * and schedule no debounced render.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initServices()
        initViews(view)
        setupClickListeners()
        
        // Runs after every lateinit view and the import handler have been assigned.
        super.onViewCreated(view, savedInstanceState)
    }
    
    /**
     * Passes the connected service to the import handler. If initServices returned early because
     * there was no context, the handler was never created and this only logs an error.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        // 将backgroundService设置到imageImportHandlerV2
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")
        if (::imageImportHandlerV2.isInitialized) {
            imageImportHandlerV2.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        } else {
            Logger.e(TAG, "❌ imageImportHandlerV2未初始化！")
        }
    }
    
    /**
     * 初始化服务
     */
    private fun initServices() {
        // Without a context nothing here is created, so every lateinit service field stays
        // unassigned.
        val context = context ?: return
        
        fileDownloader = FileDownloader(context)
        fileManager = DownloadedFileManager(context)
        wifiManager = WiFiManager.getInstance(context)
        
        // 初始化导入处理器
        imageImportHandlerV2 = ImageImportHandlerV2(context, fileDownloader, fileManager)
    }
    
    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        // Binds every view by id. All later methods assume these lateinit fields are set, so this
        // has to run before any listener or preview code.
        etTextInput = view.findViewById(R.id.etTextInput)
        
        radioGroupOrientation = view.findViewById(R.id.radioGroupOrientation)
        radioPortrait = view.findViewById(R.id.radioPortrait)
        radioLandscape = view.findViewById(R.id.radioLandscape)
        
        radioGroupAlignment = view.findViewById(R.id.radioGroupAlignment)
        radioAlignLeft = view.findViewById(R.id.radioAlignLeft)
        radioAlignCenter = view.findViewById(R.id.radioAlignCenter)
        radioAlignRight = view.findViewById(R.id.radioAlignRight)
        
        spinnerFont = view.findViewById(R.id.spinnerFont)
        btnFontPrev = view.findViewById(R.id.btnFontPrev)
        btnFontNext = view.findViewById(R.id.btnFontNext)
        
        seekBarLineSpacing = view.findViewById(R.id.seekBarLineSpacing)
        seekBarTopMargin = view.findViewById(R.id.seekBarTopMargin)
        seekBarFontSize = view.findViewById(R.id.seekBarFontSize)
        
        radioGroupColorMode = view.findViewById(R.id.radioGroupColorMode)
        radioWhiteBgBlackText = view.findViewById(R.id.radioWhiteBgBlackText)
        radioBlackBgWhiteText = view.findViewById(R.id.radioBlackBgWhiteText)
        
        btnSaveToGallery = view.findViewById(R.id.btnSaveToGallery)
        btnImportToDevice = view.findViewById(R.id.btnImportToDevice)
        
        ivPreview = view.findViewById(R.id.ivPreview)
        tvFontPreview = view.findViewById(R.id.tvFontPreview)
        devicePreviewContainer = view.findViewById(R.id.devicePreviewContainer)
        
        // 初始化图片调整控件
        seekbarGrayscale = view.findViewById(R.id.seekbar_grayscale)
        seekbarContrast = view.findViewById(R.id.seekbar_contrast)
        seekbarBrightness = view.findViewById(R.id.seekbar_brightness)
        seekbarSaturation = view.findViewById(R.id.seekbar_saturation)
        tvGrayscaleValue = view.findViewById(R.id.tv_grayscale_value)
        tvContrastValue = view.findViewById(R.id.tv_contrast_value)
        tvBrightnessValue = view.findViewById(R.id.tv_brightness_value)
        tvSaturationValue = view.findViewById(R.id.tv_saturation_value)
        btnResetFilter = view.findViewById(R.id.btn_reset_filter)
        
        // 设置默认选中第一个方向（竖屏）
        radioPortrait.isChecked = true
        // Center alignment and white background with black text match the starting values of
        // textAlignment, backgroundColor and textColor, so no update call is needed for them here.
        radioAlignCenter.isChecked = true
        radioWhiteBgBlackText.isChecked = true
        
        // 设置方向选择文本（基于激活设备分辨率）
        updateOrientationRadioButtonTexts()
        
        // 设置默认文本
        val defaultText = getStringSafe(R.string.text_to_image_default_text)
        // getStringSafe can return null; the field then stays empty and the first preview shows
        // the hint instead. Font scanning below is asynchronous, so the first render uses
        // Typeface.DEFAULT, and scanAvailableFonts renders again once the fonts are loaded.
        if (defaultText != null) {
            etTextInput.setText(defaultText)
        }
        
        // 扫描系统字体
        scanAvailableFonts()

        // 更新保存和导入按钮状态
        updateButtonStates()
        
        // 初始化设备预览方向和边框颜色
        updateDevicePreviewOrientation()
        
        // 立即生成预览图片
        updateRealTimePreview()

        // 初始化边框颜色
        updateBorderColor()
        
        // 设置图片调整SeekBar
        setupFilterSeekBars()

        val ctx = safeContext() ?: return
        // Only the button label depends on the connection mode (device import in hotspot mode,
        // otherwise submitting a cloud task); the click handler is the same in both cases.
        val btnRes = if (DeviceEndpointProvider.isHotspotMode(ctx)) R.string.text_to_image_import_to_device else R.string.task_action_submit_cloud_task
        btnImportToDevice.text = ctx.getString(btnRes)
    }
    
    /**
     * 设置图片调整SeekBar
     */
    private fun setupFilterSeekBars() {
        // 灰度 SeekBar
        seekbarGrayscale.max = 100
        seekbarGrayscale.progress = 0  // 初始为0%
        
        // 对比度 SeekBar
        seekbarContrast.max = 150  // 0-150,对应50%-200%
        seekbarContrast.progress = 50  // 初始为100%
        
        // 亮度 SeekBar
        seekbarBrightness.max = 200  // 0-200,对应-100到+100
        seekbarBrightness.progress = 100  // 初始为0
        
        // 饱和度 SeekBar
        seekbarSaturation.max = 200  // 0-200,对应0%-200%
        seekbarSaturation.progress = 100  // 初始为100%
        
        // 设置 SeekBar 监听器，实时更新预览
        val listener = object : SeekBar.OnSeekBarChangeListener {
            // Shared by all four sliders. The label always updates, but filters are reapplied only
            // on user drags. Progress set in code (initial setup, resetFilterParams) arrives with
            // fromUser false, so a reset never starts a filter job.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateFilterValueDisplay(seekBar, progress)
                // 实时更新预览效果
                if (fromUser) {
                    // Rebuilds filterParams from all four sliders, not only the one that moved, so
                    // the parameters always match what the sliders show.
                    updateFilterParams()
                    // 如果有图片，实时应用过滤器
                    if (originalGeneratedBitmap != null || generatedBitmap != null) {
                        applyFiltersToPreview()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        
        // One listener instance serves all four sliders; updateFilterValueDisplay tells them apart
        // by view id.
        seekbarGrayscale.setOnSeekBarChangeListener(listener)
        seekbarContrast.setOnSeekBarChangeListener(listener)
        seekbarBrightness.setOnSeekBarChangeListener(listener)
        seekbarSaturation.setOnSeekBarChangeListener(listener)
        
        // 初始化显示值
        updateFilterValueDisplay(seekbarGrayscale, 0)
        // Progress was set before the listener was attached, so the labels are filled in here with
        // the same starting values.
        updateFilterValueDisplay(seekbarContrast, 50)
        updateFilterValueDisplay(seekbarBrightness, 100)
        updateFilterValueDisplay(seekbarSaturation, 100)
        
        // 重置按钮
        btnResetFilter.setOnClickListener {
            resetFilterParams()
        }
    }
    
    /**
     * 更新图片调整值显示
     */
    private fun updateFilterValueDisplay(seekBar: SeekBar?, progress: Int) {
        // Turns raw progress into the value shown for each slider; a null seek bar or an unknown
        // id changes nothing. For example, contrast progress 50 shows 100%, and brightness
        // progress 100 shows 0.
        when (seekBar?.id) {
            R.id.seekbar_grayscale -> {
                // 灰度：显示0-100%
                tvGrayscaleValue.text = getString(R.string.percentage_format, progress)
            }
            R.id.seekbar_contrast -> {
                // 对比度：显示50%-200%
                val percentage = progress + 50
                tvContrastValue.text = getString(R.string.percentage_format, percentage)
            }
            R.id.seekbar_brightness -> {
                // 亮度：显示-100到+100
                val value = progress - 100
                tvBrightnessValue.text = getString(R.string.number_format, value)
            }
            R.id.seekbar_saturation -> {
                // 饱和度：显示0%-200%
                val percentage = progress
                tvSaturationValue.text = getString(R.string.percentage_format, percentage)
            }
        }
    }
    
    /**
     * 更新过滤参数
     */
    private fun updateFilterParams() {
        // At the reset positions (0, 50, 100, 100) this gives grayscale 0, contrast 1.0,
        // brightness 0 and saturation 1.0. For example, contrast progress 120 gives (120 + 50) /
        // 100 = 1.7.
        filterParams.grayscale = seekbarGrayscale.progress / 100.0f
        filterParams.contrast = (seekbarContrast.progress + 50) / 100.0f  // 0-150 -> 0.5-2.0
        filterParams.brightness = (seekbarBrightness.progress - 100).toFloat()  // 0-200 -> -100 to +100
        filterParams.saturation = seekbarSaturation.progress / 100.0f  // 0-200 -> 0.0-2.0
    }
    
    /**
     * 应用过滤参数到预览图片（在后台线程处理）
     */
    private fun applyFiltersToPreview() {
        // Filtering runs on the IO dispatcher and always starts from the unfiltered copy, so
        // adjustments never stack: moving contrast back to 100% brings back the original look.
        // Only the image view changes; generatedBitmap stays unfiltered, and the import applies
        // the same parameters itself.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // originalGeneratedBitmap is null until the first successful render, and again
                // after onDestroyView.
                val originalBitmap = originalGeneratedBitmap ?: run {
                    Logger.w(TAG, "⚠️ 原始预览图为空，无法应用滤镜")
                    return@launch
                }
                
                // 滤镜参数已经在SeekBar监听器中更新，这里只需要读取
                Logger.d(TAG, "🎨 应用调整参数: 灰度=${filterParams.grayscale}, 对比度=${filterParams.contrast}, 亮度=${filterParams.brightness}, 饱和度=${filterParams.saturation}")
                
                val filteredBitmap = ImageFilterUtils.applyFilters(
                    originalBitmap,
                    filterParams.grayscale,
                    filterParams.contrast,
                    filterParams.brightness,
                    filterParams.saturation
                )
                
                // 在主线程更新预览
                withContext(Dispatchers.Main) {
                    // Views may only be touched on the main thread, hence the switch back before
                    // the bitmap is set.
                    ivPreview.setImageBitmap(filteredBitmap)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 应用调整参数失败", e)
            }
        }
    }
    
    /**
     * 重置过滤参数为默认值
     */
    private fun resetFilterParams() {
        // Setting progress here calls the shared listener with fromUser false, which refreshes the
        // labels without starting a filter job.
        seekbarGrayscale.progress = 0
        seekbarContrast.progress = 50  // 100%
        seekbarBrightness.progress = 100  // 0
        seekbarSaturation.progress = 100  // 100%
        
        // 重置过滤参数
        filterParams.reset()
        
        // 恢复到原始预览图，没有则使用当前生成的图片
        val previewBitmap = originalGeneratedBitmap ?: generatedBitmap
        // Prefers the unfiltered copy; if neither bitmap exists yet, the image view is left as it
        // is.
        if (previewBitmap != null) {
            ivPreview.setImageBitmap(previewBitmap)
            Logger.d(TAG, "✅ 已重置调整参数，恢复原始预览图")
        }
        
        // Shown on every call, including the automatic reset at the end of each successful render.
        showToast(R.string.wallpaper_edit_reset_params)
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 返回按钮
        view?.findViewById<ImageButton>(R.id.btnBack)?.setOnClickListener {
            // Goes through the activity's back dispatcher, so any registered back callbacks run.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        
        // 保存到相册
        btnSaveToGallery.setOnClickListener {
            saveToGallery()
        }
        
        // 导入到设备
        btnImportToDevice.setOnClickListener {
            // 显示推送方式提示（如果用户未勾选不再提示）
            PushModeHintManager.maybeShowHint(this@TextToImageFragment) {
                // importToDevice is passed as the continuation, so whether and when it runs is up
                // to PushModeHintManager.
                importToDevice()
            }
        }
        
        // 方向选择变化监听器
        radioGroupOrientation.setOnCheckedChangeListener { _, _ ->
            updateButtonStates()
            // Orientation changes the target size, so the preview frame, the radio labels and the
            // render are all refreshed.
            updateDevicePreviewOrientation()
            // 更新方向选择文本（基于激活设备分辨率）
            updateOrientationRadioButtonTexts()
            // 更新预览
            val text = etTextInput.text.toString().trim()
            // Each listener uses this same check: non-empty text is rendered directly, while empty
            // text goes through updateRealTimePreview, which shows the hint instead.
            if (text.isNotEmpty()) {
                updateFontPreview(text)
            } else {
                updateRealTimePreview()
            }
        }
        
        // 对齐方式监听器
        radioGroupAlignment.setOnCheckedChangeListener { _, _ ->
            updateTextAlignment()
            val text = etTextInput.text.toString().trim()
            if (text.isNotEmpty()) {
                updateFontPreview(text)
            } else {
                updateRealTimePreview()
            }
        }
        
        // 字体选择监听器
        spinnerFont.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Called for user picks, for the prev and next buttons, and for setSelection calls
            // made after fonts load; each call triggers a fresh render and refreshes the arrow
            // buttons.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // 检查Fragment是否已附着
                if (!isAdded) {
                    return
                }
                
                // Guards the index into availableFonts; positions line up with the list only while
                // the adapter is rebuilt from it.
                if (position < availableFonts.size) {
                    selectedFontInfo = availableFonts[position]
                    selectedFont = selectedFontInfo?.displayName ?: getString(R.string.text_to_image_system_default_font)
                    Logger.d(TAG, "选择字体: ${selectedFontInfo?.displayName} (位置: $position, Typeface: ${selectedFontInfo?.typeface?.hashCode()})")
                    
                    // 重新生成预览
                    val text = etTextInput.text.toString().trim()
                    if (text.isNotEmpty()) {
                        updateFontPreview(text)
                    } else {
                        updateRealTimePreview()
                    }
                    updateFontNavigationButtons()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        
        // 字体上一个/下一个按钮
        btnFontPrev.setOnClickListener {
            // setSelection fires onItemSelected, which does the render. These bounds checks keep
            // the selection inside the list whatever state the arrow buttons are in.
            val currentPosition = spinnerFont.selectedItemPosition
            if (currentPosition > 0) {
                spinnerFont.setSelection(currentPosition - 1)
            }
        }
        
        btnFontNext.setOnClickListener {
            val currentPosition = spinnerFont.selectedItemPosition
            // With an empty list, size - 1 is -1, so the next button never moves the selection.
            if (currentPosition < availableFonts.size - 1) {
                spinnerFont.setSelection(currentPosition + 1)
            }
        }
        
        // 颜色模式监听器
        radioGroupColorMode.setOnCheckedChangeListener { _, _ ->
            updateColorMode()
            // updateColorMode sets the colors and the frame before the render below reads them.
            val text = etTextInput.text.toString().trim()
            if (text.isNotEmpty()) {
                updateFontPreview(text)
            } else {
                updateRealTimePreview()
            }
        }
        
        // 文本输入变化监听器（延迟更新预览）
        etTextInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            // The runnable is posted on etTextInput itself, so removeCallbacks on the same view
            // finds the pending one and cancels it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 取消之前的延迟更新
                previewUpdateRunnable?.let { etTextInput.removeCallbacks(it) }
                
                // 如果文本从空变为有内容，重置字体大小为默认值
                if (before == 0 && count > 0 && s?.length == count) {
                    // This branch runs only when the field was empty before the edit, so ordinary
                    // keystrokes keep a manual font size. Text entered into an empty field clears
                    // it and goes back to automatic fitting.
                    isManualFontSize = false  // 标记为自动适配模式
                    // Progress 100 maps to 0.5 + 100 / 200 = 1.0, so the slider and the multiplier
                    // agree. Setting progress in code does not mark the size as manual, because
                    // that listener checks fromUser.
                    fontSizeMultiplier = 1.0f  // 重置为默认
                    seekBarFontSize.progress = 100  // 重置SeekBar到中间位置
                }
                
                // Reads the field again when it runs instead of capturing s, so it renders the
                // text as it is when the delay ends.
                previewUpdateRunnable = Runnable {
                    val text = etTextInput.text.toString().trim()
                    if (text.isNotEmpty()) {
                        // 实时生成预览图片（会自动适配字体大小到最大值，除非手动修改）
                        updateFontPreview(text)
                    } else {
                        updateRealTimePreview()
                    }
                }
                // 延迟执行
                etTextInput.postDelayed(previewUpdateRunnable!!, previewUpdateDelay)
            }
            
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit without the debounce, so the buttons enable or disable at
                // once while the preview lags behind.
                updateButtonStates()
            }
        })
        
        // 行间距调整监听器
        seekBarLineSpacing.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags count. Progress 0, 100 and 200 map to multipliers 0.5, 1.0 and
                // 1.5; empty text skips the render because there is nothing to lay out.
                if (fromUser) {
                    // 将0-200的进度映射到0.5-1.5的行间距倍数
                    lineSpacingMultiplier = 0.5f + (progress / 200.0f) * 1.0f
                    val text = etTextInput.text.toString().trim()
                    if (text.isNotEmpty()) {
                        updateFontPreview(text)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 顶部间距调整监听器
        seekBarTopMargin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0 gives ratio 0.5 (pinned near the top), 100 gives 1.0 (centered) and
                // 200 gives 1.5 (pinned near the bottom); drawMultilineText turns the ratio into a
                // y offset.
                if (fromUser) {
                    // 将0-200的进度映射到0.5-1.5的顶部间距比例（0.5靠上，1.0居中，1.5靠下）
                    topMarginRatio = 0.5f + (progress / 200.0f) * 1.0f
                    val text = etTextInput.text.toString().trim()
                    if (text.isNotEmpty()) {
                        updateFontPreview(text)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 字体大小调整监听器
        seekBarFontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A user drag switches to manual sizing, where calculateTextSize scales the
                // auto-fitted size by this multiplier. For example, progress 150 gives 0.5 + 0.75
                // = 1.25, so a fitted 80 px becomes 100 px.
                if (fromUser) {
                    // 将0-200的进度映射到0.5-1.5的字体大小倍数
                    fontSizeMultiplier = 0.5f + (progress / 200.0f) * 1.0f
                    isManualFontSize = true  // 手动修改字体大小
                    val text = etTextInput.text.toString().trim()
                    if (text.isNotEmpty()) {
                        updateFontPreview(text)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }
    
    /**
     * 动态获取目标尺寸（基于激活设备分辨率）
     */
    private fun getTargetSize(isPortrait: Boolean): Pair<Int, Int> {
        // Returns width to height for the active device profile. It falls back to the default
        // profile when no profile is set or the fragment has no context. Landscape swaps the two,
        // so a 600×800 profile gives 800×600.
        val fragmentContext = safeContext()
        if (fragmentContext != null) {
            val profile: DeviceProfile = DeviceDisplayConfig.getCurrentProfile(fragmentContext)
                ?: DeviceDisplayConfig.getDefaultProfile()
            
            // 竖屏使用设备原始宽高，横屏交换宽高
            val (width, height) = if (isPortrait) {
                profile.width to profile.height
            } else {
                profile.height to profile.width
            }
            
            Logger.d(TAG, "✅ 文生图目标尺寸（基于激活设备分辨率）: ${width}x${height}（机型=${profile.displayName}/${profile.deviceType}，方向=${if (isPortrait) "竖屏" else "横屏"}，原始分辨率=${profile.width}×${profile.height}）")
            return width to height
        }
        // 如果Context不可用，使用默认设备分辨率
        val defaultProfile = DeviceDisplayConfig.getDefaultProfile()
        val (width, height) = if (isPortrait) {
            defaultProfile.width to defaultProfile.height
        } else {
            defaultProfile.height to defaultProfile.width
        }
        Logger.w(TAG, "⚠️ Context不可用，使用默认设备分辨率: ${width}x${height}（方向=${if (isPortrait) "竖屏" else "横屏"}）")
        return width to height
    }
    
    /**
     * 创建文字图片Bitmap
     */
    internal fun createTextBitmap(text: String, width: Int, height: Int): Bitmap {
        // Renders at the full target size in ARGB_8888. This runs on the IO dispatcher from
        // generatePreviewImage, so it touches no views, only fields and paints.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // 绘制背景
        if (backgroundColor == Color.TRANSPARENT) {
            // CLEAR sets every pixel to zero, whereas drawing a transparent color with the default
            // blend mode would leave the bitmap unchanged.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        } else {
            canvas.drawColor(backgroundColor)
        }
        
        // 设置字体 - 获取正确的Typeface对象
        val typeface = getTypeface()
        
        // 设置画笔
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            // The size is worked out for this exact text and canvas before drawing, using the same
            // typeface the paint gets.
            textSize = calculateTextSize(text, width, height)
            this.typeface = typeface
            // textAlign decides whether the x chosen in drawMultilineText is the left edge, the
            // center or the right edge of each line.
            textAlign = textAlignment
        }
        
        Logger.d(TAG, "创建文字画笔 - 字体: ${selectedFontInfo?.displayName}, Typeface: ${typeface.hashCode()}, 文字大小: ${paint.textSize}")
        
        // 绘制多行文字
        drawMultilineText(canvas, text, paint, width, height)
        
        return bitmap
    }
    
    /**
     * 绘制多行文字
     */
    private fun drawMultilineText(canvas: Canvas, text: String, textPaint: TextPaint, width: Int, height: Int) {
        // Lines break only at explicit newlines and nothing wraps, so calculateTextSize has to
        // shrink the size until the widest line fits.
        val lines = text.split("\n")
        val lineCount = lines.size
        
        // 验证字体是否正确应用
        val currentTypeface = textPaint.typeface
        val typefaceHash = currentTypeface?.hashCode()
        val currentTextSize = textPaint.textSize
        Logger.d(TAG, "绘制多行文字 - 行数: $lineCount, 字体: $typefaceHash, 文字大小: $currentTextSize, 行间距倍数: $lineSpacingMultiplier, 顶部间距比例: $topMarginRatio")
        
        val textBounds = Rect()
        // Line height is estimated from the bounds of a capital A times lineSpacingMultiplier, so
        // it covers cap height rather than the font's full ascent and descent.
        // calculateAutoTextSize uses the same estimate, which keeps fitting and layout consistent.
        textPaint.getTextBounds("A", 0, 1, textBounds)
        val defaultLineHeight = textBounds.height() * lineSpacingMultiplier
        
        // 根据顶部间距比例计算起始位置：1.0 居中，小于1.0靠上，大于1.0靠下
        val totalHeight = lineCount * defaultLineHeight
        // Worked example: height 800, A height 40, multiplier 1.0 and 3 lines give totalHeight 120
        // and availableHeight 680. Ratio 1.0 then gives topMargin 680 × 0.5 = 340, which centers
        // the block.
        val availableHeight = height.toFloat() - totalHeight
        // A ratio at or below 0.5 pins the block 20 px from the top, and one at or above 1.5 pins
        // it 20 px from the bottom. In between, the margin is interpolated; for example, ratio 0.6
        // gives 0.1 × availableHeight.
        val topMargin = if (topMarginRatio <= 0.5f) {
            // 不大于0.5时，贴近顶部
            20f
        } else if (topMarginRatio >= 1.5f) {
            // 不小于1.5时，贴近底部
            availableHeight - 20f
        } else {
            // 在0.5到1.5之间，线性插值
            availableHeight * (topMarginRatio - 0.5f)
        }
        // drawText takes a baseline y, so adding the A height puts the top of the first line's
        // capitals at topMargin; each later line sits one defaultLineHeight lower.
        val startY = topMargin + textBounds.height()
        
        lines.forEachIndexed { index, line ->
            val y = index * defaultLineHeight + startY
            // 根据对齐方式计算x坐标
            val x = when (textAlignment) {
                // These 20 px insets match the 40 px total padding subtracted in
                // calculateTextSize.
                Paint.Align.LEFT -> 20f
                Paint.Align.CENTER -> width / 2f
                Paint.Align.RIGHT -> width - 20f
                else -> width / 2f
            }
            
            // 绘制文字（使用textPaint中设置的字体）
            Logger.d(TAG, "绘制第${index + 1}行: '$line' 位置: ($x, $y)")
            canvas.drawText(line, x, y, textPaint)
        }
    }
    
    /**
     * 计算合适的文字大小
     */
    private fun calculateTextSize(text: String, width: Int, height: Int): Float {
        // The fitting box is the width minus 40 px of padding by 80% of the height; a 600×800
        // target fits text into 560×640.
        val padding = 40
        val maxWidth = width - padding
        val maxHeight = (height * 0.8f).toInt()
        
        // 创建临时画笔用于测量
        val measurePaint = TextPaint().apply {
            // Measuring has to use the same typeface as createTextBitmap's paint, or fitted sizes
            // would not match the drawn widths.
            typeface = selectedFontInfo?.typeface ?: Typeface.DEFAULT
            textAlign = textAlignment
        }
        
        val lines = text.split("\n")
        
        // 如果手动修改过字体大小，使用手动倍数；否则根据文本变化自动调整
        if (isManualFontSize) {
            // 手动修改过，在自动适配大小的基础上乘以倍数
            val autoTextSize = calculateAutoTextSize(text, width, height, measurePaint, lines, maxWidth, maxHeight)
            // Manual mode still starts from the auto-fitted size, so the multiplier is relative:
            // 1.0 equals automatic sizing, and values above 1.0 go past the fitted box.
            val calculatedSize = autoTextSize * fontSizeMultiplier
            Logger.d(TAG, "使用手动字体大小: 自动大小=$autoTextSize, 倍数=$fontSizeMultiplier, 最终大小=$calculatedSize")
            return calculatedSize
        } else {
            // 自动适配：根据文本变化自动调整到最大值（不超出屏幕范围）
            return calculateAutoTextSize(text, width, height, measurePaint, lines, maxWidth, maxHeight)
        }
    }
    
    /**
     * 自动计算文字大小（二分法查找不超出范围的最大值）
     */
    private fun calculateAutoTextSize(
        text: String,
        width: Int,
        height: Int,
        measurePaint: TextPaint,
        lines: List<String>,
        maxWidth: Int,
        maxHeight: Int
    ): Float {
        // Binary search over 12 to 200 px: a size that fits raises the lower bound, and one that
        // does not lowers the upper bound. It stops once the gap is at most 1 px, which takes
        // eight rounds, starting with a probe at 106. If no probe fits, bestSize stays at 12.
        var minSize = 12f
        var maxSize = 200f
        var bestSize = minSize
        
        // 使用二分法查找最合适的字体大小
        while (maxSize - minSize > 1f) {
            val testSize = (minSize + maxSize) / 2
            measurePaint.textSize = testSize
            
            // 测量所有行的最大宽度
            var actualMaxWidth = 0f
            // The width used is that of the widest single line; an empty line measures 0.
            for (line in lines) {
                val lineBounds = Rect()
                measurePaint.getTextBounds(line, 0, line.length, lineBounds)
                actualMaxWidth = maxOf(actualMaxWidth, lineBounds.width().toFloat())
            }
            
            // 计算总高度（考虑行间距）
            val lineBounds = Rect()
            // Height uses the same A-based line height as drawMultilineText, multiplied by the
            // number of lines.
            measurePaint.getTextBounds("A", 0, 1, lineBounds)
            val lineHeight = lineBounds.height() * lineSpacingMultiplier
            val totalHeight = lines.size * lineHeight
            
            // 检查是否超出范围
            if (actualMaxWidth <= maxWidth && totalHeight <= maxHeight) {
                minSize = testSize
                bestSize = testSize
            } else {
                maxSize = testSize
            }
        }
        
        return bestSize
    }
    
    /**
     * 保存到相册
     */
    private fun saveToGallery() {
        // Saving needs a finished render; generatedBitmap is null before the first render and
        // whenever empty text has shown the hint.
        val bitmap = generatedBitmap
        if (bitmap == null) {
            val message = getStringSafe(R.string.text_to_image_generate_preview_first)
            if (message != null) {
                showToast(message)
            }
            return
        }
        
        // The localized short orientation word becomes part of the default file name after the
        // text_image_ prefix.
        val orientation = if (radioLandscape.isChecked) {
            getString(R.string.text_to_image_landscape_short)
        } else {
            getString(R.string.text_to_image_portrait_short)
        }
        // 默认文件名只使用一个 text_image_前缀
        val defaultFileName = "text_image_$orientation"

        // If either the title or the hint string cannot be loaded, the save stops without a
        // message.
        val fileInputDialog = getStringSafe(R.string.text_to_image_save_title, orientation) ?: return
        val hint = getStringSafe(R.string.text_to_image_filename_hint) ?: return

        // A blank entry falls back to the default name, so an empty file name never reaches
        // saving.
        showFileNameInputDialog(fileInputDialog, defaultFileName, hint) { fileName ->
            proceedWithSaveToGallery(bitmap, fileName.ifBlank { defaultFileName })
        }
    }
    
    /**
     * 实际执行保存到相册操作
     */
    internal fun proceedWithSaveToGallery(bitmap: Bitmap, fileName: String) {
        // Disabled while the save runs; the finally block turns it back on only if the fragment is
        // still attached.
        btnSaveToGallery.isEnabled = false

        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过保存到相册")
                return@launch
            }
            
            try {
                // The MediaStore insert and JPEG compression run on the IO dispatcher, and any
                // exception thrown there comes back into this try.
                val savedUri = withContext(Dispatchers.IO) {
                    saveBitmapToGallery(bitmap, fileName)
                }
                
                // Storing the URI lets updateButtonStates treat this render as saved;
                // generatePreviewImage clears it on the next render.
                generatedImageUri = savedUri
                val message = getStringSafe(R.string.text_to_image_saved_to_gallery)
                if (message != null) {
                    showToast(message)
                }
                updateButtonStates()
            } catch (e: Exception) {
                Logger.e(TAG, "保存到相册失败", e)
                val message = getStringSafe(R.string.text_to_image_save_failed)
                if (message != null) {
                    showToast(message)
                }
            } finally {
                if (isAdded) {
                    btnSaveToGallery.isEnabled = true
                }
            }
        }
    }
    
    /**
     * 保存Bitmap到相册
     */
    internal fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Uri {
        // Writes the bitmap as a JPEG into the shared Pictures collection through the content
        // resolver and returns the new item's URI. It throws when there is no context, when insert
        // returns null or when no output stream can be opened; proceedWithSaveToGallery turns
        // these failures into a toast.
        val context = safeContext() ?: throw IllegalStateException("Context不可用")
        val resolver = context.contentResolver
        
        // 确保文件名有.jpg扩展名
        val finalFileName = if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            // Names already ending in .jpg or .jpeg are kept; anything else gets .jpg appended, so
            // notes becomes notes.jpg and notes.png becomes notes.png.jpg.
            fileName
        } else {
            "$fileName.jpg"
        }
        
        // 创建ContentValues
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, finalFileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH puts the new item under the standard Pictures directory.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        
        // 创建文件URI
        val errorCannotCreateFile = getString(R.string.text_to_image_error_cannot_create_file)
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            ?: throw Exception(errorCannotCreateFile)
        
        // 写入Bitmap
        val errorCannotOpenStream = getString(R.string.text_to_image_error_cannot_open_stream)
        val outputStream = resolver.openOutputStream(uri)
            ?: throw Exception(errorCannotOpenStream)
        
        // use closes the stream even if compress throws; quality 90 is on a 0 to 100 scale.
        outputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        
        return uri
    }
    
    /**
     * 导入到设备
     */
    internal fun importToDevice() {
        // Same guard and naming as saveToGallery; the import always starts from the current
        // render, never from a file saved to the gallery.
        val bitmap = generatedBitmap
        if (bitmap == null) {
            showToast(R.string.text_to_image_generate_preview_first)
            return
        }
        
        val orientation = if (radioLandscape.isChecked) {
            getString(R.string.text_to_image_landscape_short)
        } else {
            getString(R.string.text_to_image_portrait_short)
        }
        // 默认文件名只使用一个 text_image_前缀
        val defaultFileName = "text_image_$orientation"

        val fileInputDialog = getStringSafe(R.string.text_to_image_import_title, orientation) ?: return
        val hint = getStringSafe(R.string.text_to_image_filename_hint) ?: return

        showFileNameInputDialog(fileInputDialog, defaultFileName, hint) { fileName ->
            proceedWithImportToDevice(bitmap, fileName.ifBlank { defaultFileName })
        }
    }
    
    /**
     * 实际执行导入到设备操作
     */
    internal fun proceedWithImportToDevice(bitmap: Bitmap, fileName: String) {
        // Runs on the main dispatcher, so the optional filter pass below also runs there; only the
        // temp-file write moves to IO.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过导入到设备")
                return@launch
            }
            
            try {
                // 优先使用原始预览图（未应用滤镜的），如果没有则使用生成的图片
                val sourceBitmap = originalGeneratedBitmap ?: bitmap
                // The device gets what the preview shows: if any slider has moved, the same
                // parameters are applied to the unfiltered copy, otherwise the render is sent as
                // it is. The bitmap argument is used only when there is no unfiltered copy.
                val processedBitmap = if (filterParams.hasChanges()) {
                    Logger.d(TAG, "应用调整参数: 灰度=${filterParams.grayscale}, 对比度=${filterParams.contrast}, 亮度=${filterParams.brightness}, 饱和度=${filterParams.saturation}")
                    ImageFilterUtils.applyFilters(
                        sourceBitmap,
                        filterParams.grayscale,
                        filterParams.contrast,
                        filterParams.brightness,
                        filterParams.saturation
                    )
                } else {
                    sourceBitmap
                }
                
                // 保存Bitmap到临时文件
                val tempFileUri = withContext(Dispatchers.IO) {
                    // The URI returned here is what importWithBackgroundService is given below.
                    saveAdjustedBitmapToTemp(processedBitmap, fileName)
                }
                
                // 检查Fragment是否仍然附着
                if (!isAdded) {
                    return@launch
                }
                
                val ctx = safeContext() ?: return@launch
                
                // 检测网络并提示云端任务
                if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.IMAGE_IMPORT)) {
                    // The network check runs after the temp file is written, so declining here
                    // stops the import and leaves that file in the cache.
                    return@launch
                }
                
                // 获取启用的推送格式
                val formatPreference = WallpaperFormatPreference(ctx)
                // The enabled formats are read at import time, so a change to the format
                // preference applies to the next import without recreating the fragment.
                val targetFormats = formatPreference.getEnabledFormats()
                Logger.d(TAG, "启用的格式: ${targetFormats.map { it.storageKey }}")

                // 通过 executeWithService 确保服务就绪后执行
                executeWithService {
                    // The block receives the service from executeWithService and passes it the
                    // temp file, the name and the formats.
                    importWithBackgroundService(it, tempFileUri, fileName, targetFormats)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "导入到设备失败", e)
                val message = e.message ?: getString(R.string.empty_string)
                showToast(getString(R.string.text_to_image_import_failed, message))
            }
        }
    }
    
    /**
     * 旋转并导入图片
     */
    private fun rotateAndImportImage(uri: Uri) {
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过旋转导入")
                return@launch
            }
            
            try {
                val fileName = "rotated_text_image_${System.currentTimeMillis()}"
                val rotatedUri = withContext(Dispatchers.IO) {
                    rotateAndSaveTempUri(uri, fileName)
                }
                
                if (rotatedUri != null) {
                    // 通过 executeWithService 确保服务就绪后执行
                    executeWithService {
                        importRotatedImage(it, rotatedUri, fileName)
                    }
                } else {
                    showToast(R.string.text_to_image_process_failed)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "旋转图片失败", e)
                val message = e.message ?: getString(R.string.empty_string)
                showToast(getString(R.string.text_to_image_rotate_failed, message))
            }
        }
    }
    
    /**
     * 旋转Bitmap
     */
    internal fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        // Builds a new bitmap through a rotation matrix. At 90 or 270 degrees width and height
        // swap, so 600×800 becomes 800×600; filter = true smooths the resampling.
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    
    /**
     * 保存旋转后的图片到临时文件
     */
    @Throws(IOException::class)
    internal fun saveRotatedBitmapToTemp(bitmap: Bitmap, fileName: String): Uri {
        return saveBitmapToTemp(bitmap, fileName)
    }
    
    /**
     * 保存Bitmap到临时文件
     */
    internal fun saveBitmapToTemp(bitmap: Bitmap, fileName: String): Uri {
        // Writes a JPEG into the app cache under TextImages and returns a file URI. A repeated
        // name overwrites the earlier file, so imports that keep the default name reuse one file.
        val context = safeContext() ?: throw IllegalStateException("Context不可用")
        val tempDir = File(context.cacheDir, "TextImages")
        // If the directory cannot be created, FileOutputStream throws below and the caller's catch
        // reports it.
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        
        // 确保文件名有.jpg扩展名
        val finalFileName = if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            fileName
        } else {
            "$fileName.jpg"
        }
        
        val tempFile = File(tempDir, finalFileName)
        FileOutputStream(tempFile).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        }
        
        return Uri.fromFile(tempFile)
    }
    
    /**
     * 显示文件名输入对话框（使用自定义对话框）
     */
    private fun showFileNameInputDialog(title: String, defaultFileName: String, hint: String, callback: (String) -> Unit) {
        // Without a context no dialog appears and the callback never runs. A null name from the
        // dialog becomes the default name, and callers also turn blank names into the default.
        val ctx = safeContext() ?: return
        FileNameInputDialog(ctx)
            .setTitle(title)
            .setHint(hint)
            .setDefaultFileName(defaultFileName)
            .setOnConfirmListener { fileName -> callback(fileName ?: defaultFileName) }
            .show()
    }
    
    /**
     * 更新按钮状态
     */
    private fun updateButtonStates() {
        // Save is enabled only for non-empty text whose current render has not been saved yet
        // (generatedImageUri is null). Import needs only non-empty text, because importToDevice
        // checks for a render itself.
        val text = etTextInput.text.toString().trim()
        btnSaveToGallery.isEnabled = text.isNotEmpty() && generatedImageUri == null
        btnImportToDevice.isEnabled = text.isNotEmpty()
    }
    
    /**
     * 更新方向选择文本（竖屏和横屏，根据激活设备的分辨率）
     */
    private fun updateOrientationRadioButtonTexts() {
        // The labels show the active profile's size, swapped for landscape: a 600×800 profile
        // reads as portrait (600×800) and landscape (800×600).
        val fragmentContext = safeContext() ?: return
        val profile: DeviceProfile = DeviceDisplayConfig.getCurrentProfile(fragmentContext)
            ?: DeviceDisplayConfig.getDefaultProfile()
        
        // 竖屏使用设备原始宽高，横屏交换宽高
        val portraitWidth = profile.width
        val portraitHeight = profile.height
        val landscapeWidth = profile.height
        val landscapeHeight = profile.width
        
        // 更新竖屏文本
        val portraitText = "${getString(R.string.text_to_image_portrait_short)} (${portraitWidth}×${portraitHeight})"
        radioPortrait.text = portraitText
        
        // 更新横屏文本
        val landscapeText = "${getString(R.string.text_to_image_landscape_short)} (${landscapeWidth}×${landscapeHeight})"
        radioLandscape.text = landscapeText
        
        Logger.d(TAG, "✅ 方向选择文本已更新（基于激活设备分辨率）: 竖屏=$portraitText, 横屏=$landscapeText（设备=${profile.displayName}/${profile.deviceType}）")
    }
    
    /**
     * 更新设备预览方向（根据选择的竖屏/横屏和分辨率）
     */
    private fun updateDevicePreviewOrientation() {
        // Sizes the preview frame to the target aspect ratio within the phone screen. Example with
        // a 1080 px wide screen: the width starts at 756. Landscape 800×600 (ratio 1.33) gives
        // height 567. Portrait 600×800 (ratio 0.75) gives 1008, which is over the 972 cap, so the
        // height becomes 972 and the width 729.
        safeContext() ?: return
        val params = devicePreviewContainer.layoutParams
        val isPortrait = radioPortrait.isChecked
        
        // 动态获取目标尺寸
        val (width, height) = getTargetSize(isPortrait)
        
        // 预览容器宽度为屏幕宽度的70%，高度按目标尺寸的宽高比计算
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        var deviceWidth = (screenWidth * 0.7f).toInt()
        val aspectRatio = width.toFloat() / height
        val deviceHeight: Int
        // Landscape is bound by width only; portrait is also capped in height at 90% of the screen
        // width.
        if (aspectRatio > 1f) {
            deviceHeight = (deviceWidth / aspectRatio).toInt()
        } else {
            val calculatedHeight = (deviceWidth / aspectRatio).toInt()
            // 高度不超过屏幕宽度的90%，超出时按比例缩小宽度
            val maxHeight = (screenWidth * 0.9f).toInt()
            if (calculatedHeight > maxHeight) {
                deviceWidth = (maxHeight * aspectRatio).toInt()
                deviceHeight = maxHeight
            } else {
                deviceHeight = calculatedHeight
            }
        }
        
        params.width = deviceWidth
        params.height = deviceHeight
        // Assigning layoutParams again requests a new layout, so the new size takes effect.
        devicePreviewContainer.layoutParams = params
        
        Logger.d(TAG, "✅ 预览容器尺寸（基于激活设备分辨率）: ${deviceWidth}x${deviceHeight}（设备分辨率=${width}×${height}，比例=$aspectRatio，方向=${if (isPortrait) "竖屏" else "横屏"}）")
        
        // 更新边框颜色
        updateBorderColor()
    }
    
    /**
     * 实时更新预览（当文本为空时显示提示文本）
     */
    private fun updateRealTimePreview() {
        // Use this when the text may be empty. Empty text shows the localized hint instead of an
        // image and clears generatedBitmap, so save and import report that there is no render;
        // otherwise it renders the same way updateFontPreview does.
        val text = etTextInput.text.toString().trim()
        
        if (text.isEmpty()) {
            // 检查Fragment是否已附着
            if (!isAdded) {
                return
            }
            
            // 文本为空时，显示提示文本"字体预览"
            tvFontPreview.visibility = View.VISIBLE
            ivPreview.visibility = View.GONE
            
            // 显示多语言提示文本"字体预览"
            tvFontPreview.text = getString(R.string.text_to_image_font_preview)
            val ctx = safeContext()
            if (ctx != null) {
                tvFontPreview.setTextColor(ctx.getColor(R.color.text_secondary)) // 使用次要文本颜色，表示这是提示文本
                // Only generatedBitmap is cleared; originalGeneratedBitmap keeps the last render,
                // so slider moves and reset still act on it while the hint is showing.
                generatedBitmap = null // 清空Bitmap
                updateButtonStates()
            }
            return
        }
        
        // 文本不为空时，生成预览图片
        generatePreviewImage(text)
        updateButtonStates()
    }
    
    /**
     * 根据文本生成预览图片
     * @param text 要预览的文本
     */
    private fun updateFontPreview(text: String) {
        // Skips the empty-text check in updateRealTimePreview; callers pass only non-empty text.
        generatePreviewImage(text)
    }
    
    /**
     * 生成预览图片
     */
    private fun generatePreviewImage(text: String) {
        // Each call claims a new generation number on the main thread, and the result is applied
        // only if no newer call has started in the meantime. For example, renders 4 and 5 overlap
        // and 5 finishes first and is shown; when 4 finishes, it sees previewGeneration 5 and is
        // dropped.
        val generation = ++previewGeneration
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过生成预览")
                return@launch
            }
            
            try {
                // 根据选择的方向确定尺寸
                val isPortrait = radioPortrait.isChecked
                // Orientation and target size are read on the main thread before the switch, so
                // the render size matches the radio state at call time; colors, font and spacing
                // are read later inside createTextBitmap.
                val (width, height) = getTargetSize(isPortrait)
                
                val previewBitmap = withContext(Dispatchers.IO) {
                    createTextBitmap(text, width, height)
                }
                
                // 检查Fragment是否仍然附着
                if (!isAdded || generation != previewGeneration) {
                    return@launch
                }
                
                // 隐藏文字预览，显示图片预览
                tvFontPreview.visibility = View.GONE
                // A stale or detached result has already returned above without changing any
                // state.
                ivPreview.visibility = View.VISIBLE
                // The view's background gets the same color as the render, so any space around the
                // scaled image matches it.
                ivPreview.setImageBitmap(previewBitmap)
                
                // 设置背景颜色（与生成图片一致）
                ivPreview.setBackgroundColor(backgroundColor)
                updateBorderColor()
                
                // 保存原始预览图（用于后续应用过滤）
                originalGeneratedBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
                // generatedBitmap and the image view share one bitmap, while
                // originalGeneratedBitmap is a separate mutable copy used as the filter source.
                // Clearing the URI makes Save available again for this new render.
                generatedBitmap = previewBitmap
                generatedImageUri = null
                updateButtonStates()
                
                // 重置调整参数
                resetFilterParams()
                
            } catch (e: Exception) {
                // On failure the hint view shows the raw text in the chosen colors as a fallback,
                // and generatedBitmap keeps its previous value.
                Logger.e(TAG, "生成预览图片失败", e)
                
                // 失败时回退到文字预览
                tvFontPreview.visibility = View.VISIBLE
                ivPreview.visibility = View.GONE
                tvFontPreview.text = text
                tvFontPreview.setTextColor(textColor)
                tvFontPreview.setBackgroundColor(backgroundColor)
            }
        }
    }
    
    /**
     * 计算预览模式下的文字大小
     */
    private fun calculatePreviewTextSize(text: String, width: Int, height: Int): Float {
        val maxWidth = (width * 0.8f).toInt()
        val maxHeight = (height * 0.6f).toInt()
        
        // 创建临时画笔用于测量
        val typeface = selectedFontInfo?.typeface ?: Typeface.DEFAULT
        val measurePaint = TextPaint().apply {
            this.typeface = typeface
            textAlign = Paint.Align.CENTER
        }
        
        // 使用二分法查找最合适的字体大小
        var minSize = 8f
        var maxSize = 48f
        var bestSize = minSize
        
        while (maxSize - minSize > 1f) {
            val testSize = (minSize + maxSize) / 2
            measurePaint.textSize = testSize
            
            val bounds = Rect()
            measurePaint.getTextBounds(text, 0, text.length, bounds)
            
            if (bounds.width() <= maxWidth && bounds.height() <= maxHeight) {
                minSize = testSize
                bestSize = testSize
            } else {
                maxSize = testSize
            }
        }
        
        return bestSize
    }
    
    /**
     * 扫描可用字体
     */
    private fun scanAvailableFonts() {
        // On success the font list and the spinner are rebuilt and the entry named default is
        // selected, or the first entry if there is none. Any exception switches to the five
        // platform typefaces from setupBasicFonts.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过加载字体")
                return@launch
            }
            
            try {
                // AvailableFontsScan receives this fragment and runs on the IO dispatcher; the
                // list it returns replaces availableFonts only after the switch back to the main
                // thread.
                val fonts = withContext(Dispatchers.IO, AvailableFontsScan(this@TextToImageFragment))
                
                // 检查Fragment是否仍然附着
                if (!isAdded) {
                    return@launch
                }
                
                availableFonts.clear()
                availableFonts.addAll(fonts)
                
                // 设置字体Spinner
                setupFontSpinner()
                if (!isAdded) {
                    return@launch
                }
                
                // 默认选择系统默认字体
                selectedFontInfo = availableFonts.find { it.name == "default" } ?: availableFonts.firstOrNull()
                // Falls back to a localized name when the list is empty and no font is selected.
                selectedFont = selectedFontInfo?.displayName ?: getString(R.string.text_to_image_font_system_default)
                
                // 设置默认选中
                if (!isAdded) {
                    return@launch
                }
                // setSelection may also trigger onItemSelected and its render, so one font load
                // can lead to more than one render; the generation counter keeps only the newest.
                val defaultIndex = availableFonts.indexOfFirst { it.name == "default" }
                if (defaultIndex >= 0) {
                    spinnerFont.setSelection(defaultIndex)
                }
                
                // 更新字体切换按钮状态
                if (!isAdded) {
                    return@launch
                }
                updateFontNavigationButtons()
                
                // 更新字体预览（仅在Fragment仍然附着时）
                if (!isAdded) {
                    return@launch
                }
                val text = etTextInput.text.toString().trim()
                if (text.isNotEmpty()) {
                    updateFontPreview(text)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "扫描字体失败", e)
                // 即使有错误，也要检查Fragment是否仍然附着
                if (isAdded) {
                    setupBasicFonts()
                } else {
                    Logger.w(TAG, "Fragment未附着，跳过设置基本字体")
                }
            }
        }
    }
    
    /**
     * 从系统字体目录扫描字体
     */
    internal fun scanSystemFonts(fonts: MutableList<FontInfo>) {
        // Adds every readable .ttf file from the system font directory to fonts, in file-name
        // order; other extensions are not matched. A missing or unreadable directory leaves the
        // list untouched, and a file that fails to load is logged and skipped.
        try {
            val systemFontsDir = File("/system/fonts")
            if (!systemFontsDir.exists() || !systemFontsDir.canRead()) {
                return
            }
            
            val fontFiles = systemFontsDir.listFiles()?.filter { file ->
                file.isFile && file.name.endsWith(".ttf", ignoreCase = true)
            }?.sortedBy { it.name }
            
            Logger.d(TAG, "找到 ${fontFiles?.size ?: 0} 个字体文件")
            
            fontFiles?.forEach { file ->
                try {
                    // The file name without its extension becomes the FontInfo name, so
                    // Foo-Bold.ttf gives Foo-Bold.
                    val fontName = file.nameWithoutExtension
                    Logger.d(TAG, "尝试加载字体文件: ${file.name}")
                    
                    // 尝试创建Typeface
                    val typeface = Typeface.createFromFile(file)
                    
                    // 跳过重复的字体
                    if (fonts.any { it.typeface == typeface || it.name == fontName }) {
                        // Fonts that repeat an existing Typeface or name are skipped, so entries
                        // already in fonts keep their place.
                        Logger.d(TAG, "跳过重复字体: $fontName")
                        return@forEach
                    }
                    
                    // Names that match no known keyword get formatFontDisplayName's generic
                    // title-casing.
                    val displayName = formatFontDisplayName(fontName)
                    
                    fonts.add(FontInfo(fontName, displayName, typeface))
                    Logger.d(TAG, "成功添加字体: $fontName -> $displayName (Typeface: ${typeface.hashCode()})")
                    
                    // 测试字体渲染
                    testFontRendering(typeface, fontName)
                } catch (e: Exception) {
                    Logger.w(TAG, "无法加载字体文件: ${file.name}, 错误: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // 无法访问系统字体目录
            Logger.w(TAG, "无法访问系统字体目录: ${e.message}")
        }
    }
    
    /**
     * 判断是否为中文字体（按名称关键词匹配，区分大小写）
     */
    private fun isChineseFont(fontName: String): Boolean {
        return fontName.contains("noto") ||  // 思源字体
               fontName.contains("droid") ||  // Droid Sans Fallback
               fontName.contains("source") ||  // 思源字体
               fontName.contains("cjk") ||  // CJK字体（中日韩）
               fontName.contains("han") ||  // 汉字字体
               fontName.contains("chinese") ||  // 中文字体
               fontName.contains("zh") ||  // 中文字体缩写
               fontName.contains("fallback") ||  // Fallback字体
               fontName.contains("harmony") ||  // 鸿蒙字体
               fontName.contains("misans") ||  // 小米字体
               fontName.contains("oppo") ||  // OPPO字体
               fontName.contains("vivo") ||  // vivo字体
               fontName.contains("honor") ||  // 荣耀字体
               fontName.contains("alibaba") ||  // 阿里字体
               fontName.contains("alimama") ||  // 阿里妈妈字体
               fontName.contains("dingtalk") ||  // 钉钉字体
               fontName.contains("fangyuan") ||  // 阿里妈妈方圆体
               fontName.contains("lingdong") ||  // 阿里妈妈灵动体
               fontName.contains("daoli") ||  // 阿里妈妈刀隶体
               fontName.contains("shuhei") ||  // 阿里妈妈数黑体
               fontName.contains("dongfang") ||  // 阿里妈妈东方大楷
               fontName.contains("jinbu") ||  // 钉钉进步体
               fontName.contains("puhui") ||  // 阿里普惠体
               fontName.contains("hanyi") ||  // 汉仪字体
               fontName.contains("founder") ||  // 方正字体
               fontName.contains("lanti") ||  // 方正兰亭
               fontName.contains("huawen") ||  // 华文字体
               fontName.contains("qhei") ||  // 汉仪旗黑
               fontName.contains("xixihei")  // 华文细黑
    }
    
    /**
     * 格式化字体显示名称
     */
    private fun formatFontDisplayName(fontName: String): String {
        // The first matching branch wins, so order matters: a name containing both a vendor
        // keyword and a family keyword gets the vendor label. Keywords match case-insensitively.
        // Names that match nothing are split on underscores, hyphens and spaces, and each word
        // gets a title-cased first letter, so my_font-bold becomes My Font Bold.
        return when {
            // 华为鸿蒙字体
            fontName.contains("harmony", ignoreCase = true) -> "HarmonyOS Sans (华为鸿蒙)"
            // 小米字体
            fontName.contains("misans", ignoreCase = true) -> {
                if (fontName.contains("global", ignoreCase = true)) {
                    "MiSans Global (小米全球版)"
                } else {
                    "MiSans (小米字体)"
                }
            }
            // OPPO字体
            fontName.contains("oppo", ignoreCase = true) -> "OPPO Sans (OPPO字体)"
            // vivo字体
            fontName.contains("vivo", ignoreCase = true) -> "vivo Sans (vivo字体)"
            // 荣耀字体
            fontName.contains("honor", ignoreCase = true) -> "HONOR Sans (荣耀字体)"
            // 阿里字体
            fontName.contains("fangyuan", ignoreCase = true) -> "阿里妈妈方圆体"
            fontName.contains("lingdong", ignoreCase = true) -> "阿里妈妈灵动体"
            fontName.contains("daoli", ignoreCase = true) -> "阿里妈妈刀隶体"
            fontName.contains("shuhei", ignoreCase = true) -> "阿里妈妈数黑体"
            fontName.contains("dongfang", ignoreCase = true) -> "阿里妈妈东方大楷"
            fontName.contains("jinbu", ignoreCase = true) -> "钉钉进步体"
            fontName.contains("puhui", ignoreCase = true) -> "阿里普惠体"
            // 其他常见字体
            fontName.contains("hanyi", ignoreCase = true) && fontName.contains("qhei", ignoreCase = true) -> "汉仪旗黑"
            fontName.contains("founder", ignoreCase = true) && fontName.contains("lanti", ignoreCase = true) -> "方正兰亭刊黑"
            fontName.contains("huawen", ignoreCase = true) && fontName.contains("xixihei", ignoreCase = true) -> "华文细黑"
            // 思源字体
            fontName.contains("noto", ignoreCase = true) -> when {
                fontName.contains("sans", ignoreCase = true) -> "思源黑体 (Noto Sans CJK)"
                fontName.contains("serif", ignoreCase = true) -> "思源宋体 (Noto Serif CJK)"
                fontName.contains("mono", ignoreCase = true) -> "思源等宽 (Noto Mono CJK)"
                else -> "思源字体 (Noto CJK)"
            }
            // Droid字体
            fontName.contains("droid", ignoreCase = true) -> when {
                fontName.contains("sans", ignoreCase = true) && fontName.contains("fallback", ignoreCase = true) -> "Droid Sans Fallback (中文)"
                fontName.contains("serif", ignoreCase = true) -> "Droid Serif (衬线)"
                fontName.contains("mono", ignoreCase = true) -> "Droid Sans Mono (等宽)"
                else -> "Droid 字体"
            }
            // Source字体
            fontName.contains("source", ignoreCase = true) -> when {
                fontName.contains("sans", ignoreCase = true) -> "Source Sans (无衬线)"
                fontName.contains("serif", ignoreCase = true) -> "Source Serif (衬线)"
                fontName.contains("mono", ignoreCase = true) -> "Source Mono (等宽)"
                else -> "Source 字体"
            }
            // 英文字体
            fontName.contains("roboto", ignoreCase = true) -> "Roboto (无衬线)"
            fontName.contains("opensans", ignoreCase = true) -> "Open Sans (无衬线)"
            fontName.contains("lato", ignoreCase = true) -> "Lato (无衬线)"
            fontName.contains("ubuntu", ignoreCase = true) -> "Ubuntu (无衬线)"
            fontName.contains("dejavu", ignoreCase = true) -> "DejaVu (等宽)"
            else -> {
                // 通用格式：首字母大写，用空格分隔
                fontName.replace("_", " ")
                    .replace("-", " ")
                    .split(" ")
                    .joinToString(" ") { word ->
                        word.replaceFirstChar { char ->
                            if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString()
                        }
                    }
            }
        }
    }
    
    /**
     * 设置基本字体（作为备用方案）
     */
    private fun setupBasicFonts() {
        // Fallback list built from the five platform typefaces with localized names; it is used
        // when the font scan throws.
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，跳过设置基本字体")
            return
        }
        
        availableFonts.clear()
        
        val defaultName = getString(R.string.text_to_image_system_default_font)
        val boldName = getString(R.string.text_to_image_system_bold_font)
        val sansSerifName = getString(R.string.text_to_image_sans_serif_font)
        val serifName = getString(R.string.text_to_image_serif_font)
        val monospaceName = getString(R.string.text_to_image_monospace_font)
        
        // The sort below puts the entry named default first (false orders before true) and the
        // rest by display name, so the final order depends on the localized strings.
        availableFonts.addAll(listOf(
            FontInfo("default", defaultName, Typeface.DEFAULT),
            FontInfo("default_bold", boldName, Typeface.DEFAULT_BOLD),
            FontInfo("sans_serif", sansSerifName, Typeface.SANS_SERIF),
            FontInfo("serif", serifName, Typeface.SERIF),
            FontInfo("monospace", monospaceName, Typeface.MONOSPACE)
        ))
        
        // 对基本字体进行排序（默认字体在前，其余按显示名称）
        availableFonts.sortWith(compareBy<FontInfo> { it.name != "default" }.thenBy { it.displayName })
        
        if (!isAdded) {
            return
        }
        
        setupFontSpinner()
        
        // 默认选择系统默认字体
        selectedFontInfo = availableFonts.find { it.name == "default" } ?: availableFonts.firstOrNull()
        selectedFont = selectedFontInfo?.displayName ?: defaultName
        if (!isAdded) {
            return
        }
        val defaultIndex = availableFonts.indexOfFirst { it.name == "default" }
        if (defaultIndex >= 0) {
            spinnerFont.setSelection(defaultIndex)
        }
        
        updateFontNavigationButtons()
        
        // 立即更新预览
        val text = etTextInput.text.toString().trim()
        if (text.isNotEmpty()) {
            updateFontPreview(text)
        }
    }
    
    /**
     * 设置字体选择Spinner
     */
    private fun setupFontSpinner() {
        // Rebuilds the adapter from the current availableFonts so that spinner positions match
        // list indexes; it must follow any change to the list.
        if (!isAdded) {
            return
        }
        
        val ctx = safeContext() ?: return
        val displayNames = availableFonts.map { it.displayName }
        val adapter = ArrayAdapter(ctx, R.layout.spinner_item_watch, displayNames).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item_watch)
        }
        spinnerFont.adapter = adapter
        
        // 更新按钮状态
        updateFontNavigationButtons()
    }
    
    /**
     * 更新字体切换按钮状态
     */
    private fun updateFontNavigationButtons() {
        // The position is -1 when nothing is selected; with no fonts, both arrows end up disabled.
        val currentPosition = spinnerFont.selectedItemPosition
        val totalFonts = availableFonts.size
        
        // 检查Fragment是否已附着
        if (!isAdded) {
            return
        }
        
        val ctx = safeContext() ?: return
        val blueColor = ctx.getColor(R.color.primary_blue)
        val grayColor = ctx.getColor(R.color.text_secondary)
        
        // 更新上一个按钮
        val hasPrev = currentPosition > 0
        // A disabled arrow is grayed out, half transparent and not clickable; the click handlers
        // check the position bounds as well.
        btnFontPrev.setTextColor(if (hasPrev) blueColor else grayColor)
        btnFontPrev.isClickable = hasPrev
        btnFontPrev.alpha = if (hasPrev) 1.0f else 0.5f
        
        // 更新下一个按钮
        val hasNext = currentPosition < totalFonts - 1
        btnFontNext.setTextColor(if (hasNext) blueColor else grayColor)
        btnFontNext.isClickable = hasNext
        btnFontNext.alpha = if (hasNext) 1.0f else 0.5f
    }
    
    /**
     * 更新文字对齐方式
     */
    private fun updateTextAlignment() {
        // Left and right take precedence; anything else, including no selection, centers the text.
        textAlignment = when {
            radioAlignLeft.isChecked -> Paint.Align.LEFT
            radioAlignRight.isChecked -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
    }
    
    /**
     * 设置文字颜色
     */
    private fun setTextColor(color: Int) {
        textColor = color
        updateRealTimePreview()
    }
    
    /**
     * 设置背景颜色
     */
    private fun setBackgroundColor(color: Int) {
        backgroundColor = color
        updateRealTimePreview()
    }
    
    /**
     * 更新颜色模式
     */
    private fun updateColorMode() {
        // There are only two schemes, chosen by the white-background radio. The frame is redrawn
        // here, but the image is rendered again by the caller.
        if (radioWhiteBgBlackText.isChecked) {
            backgroundColor = Color.WHITE
            textColor = Color.BLACK
        } else {
            backgroundColor = Color.BLACK
            textColor = Color.WHITE
        }
        
        updateBorderColor()
    }
    
    /**
     * 更新边框颜色
     */
    private fun updateBorderColor() {
        // The border color is a fixed gray whatever the color mode.
        val borderColor = Color.parseColor("#666666")
        
        val drawableRes = if (radioLandscape.isChecked) {
            R.drawable.kindle_device_border_landscape
        } else {
            R.drawable.kindle_device_border_portrait
        }
        
        // mutate gives this view its own drawable state, so changing the stroke does not alter
        // other users of the same resource.
        val background = resources.getDrawable(drawableRes, null).mutate()
        
        // 设置边框颜色和宽度
        if (background is GradientDrawable) {
            val borderWidth = if (radioLandscape.isChecked) 8 else 15
            // The stroke width is given in dp and converted with the screen density: 15 dp in
            // portrait at density 3.0 is 45 px, and 8 dp in landscape is 24 px.
            background.setStroke((borderWidth * resources.displayMetrics.density).toInt(), borderColor)
        }
        
        devicePreviewContainer.background = background
    }
    
    /**
     * 获取Typeface对象
     */
    private fun getTypeface(): Typeface {
        // Before fonts load, or with no selection, this falls back to Typeface.DEFAULT, the same
        // fallback used for measuring, so fitted sizes stay consistent.
        val typeface = selectedFontInfo?.typeface ?: Typeface.DEFAULT
        Logger.d(TAG, "使用字体: ${selectedFontInfo?.displayName} (Typeface: ${typeface.hashCode()})")
        return typeface
    }
    
    /**
     * 测试字体渲染
     */
    private fun testFontRendering(typeface: Typeface, fontName: String) {
        // Measures a sample string at 48 px with the new typeface and only logs the result; the
        // font was added before this call, so a failure here does not remove it.
        try {
            // 创建一个测试画笔
            val testPaint = TextPaint().apply {
                this.typeface = typeface
                textSize = 48f
            }
            
            // 测试文字渲染
            val textBounds = Rect()
            testPaint.getTextBounds("AaBbCc123", 0, 9, textBounds)
            
            Logger.d(TAG, "字体测试 - $fontName: 文字宽度=${textBounds.width()}, 高度=${textBounds.height()}, 基线=${testPaint.baselineShift}")
            
        } catch (e: Exception) {
            Logger.w(TAG, "字体测试失败 - $fontName: ${e.message}")
        }
    }
    
    override fun onDestroyView() {
        // Both bitmaps are recycled once the view is gone; they are separate objects because
        // originalGeneratedBitmap is a copy. Setting them to null makes later filter or import
        // calls treat them as absent.
        super.onDestroyView()
        // 清理Bitmap资源
        generatedBitmap?.recycle()
        generatedBitmap = null
        originalGeneratedBitmap?.recycle()
        originalGeneratedBitmap = null
    }
}
