/*
 * Drives a work-card builder. The user taps one of two template cards, picks a photo from the
 * camera or gallery and crops it square with UCrop. The fragment then composites the crop onto the
 * template at the configured photo rectangle, at the size of the current device profile. The
 * composed card is decoded into processedPreviewBitmap, which is the unfiltered base for live
 * grayscale, contrast, brightness and saturation changes from four seek bars. Pushing asks for a
 * file name, applies the current filter values to that base, writes a JPEG and submits its URI to
 * ImageImportHandlerV2 as a task. Activity result launchers chain the steps (picker or camera
 * result starts the crop, crop result starts composition), and the composition and save flows
 * re-check isAdded after each return from Dispatchers.IO.
 */
package com.calnolia.xtplushpaper.fragment

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.FileNameInputDialog
import com.calnolia.xtplushpaper.utils.ImageFilterUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.workcard.WorkCardTemplateConfig
import com.calnolia.xtplushpaper.workcard.WorkCardTemplateManager
import com.calnolia.xtplushpaper.workcard.WorkCardTemplatePreviewView
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 工卡Fragment
 * 实现：模板选择、照片裁剪、本地合成、预览显示
 */
class WorkCardFragment : BaseServiceFragment() {

    companion object {
        private const val TAG = "WorkCardFragment"
    }

    // UI 组件
    private lateinit var cardTemplateClassic: View
    private lateinit var cardTemplateModern: View
    private lateinit var imgTemplateClassicPreview: WorkCardTemplatePreviewView
    private lateinit var imgTemplateModernPreview: WorkCardTemplatePreviewView
    private lateinit var textTitle: TextView
    private lateinit var btnBack: View
    private lateinit var btnNext: View
    private lateinit var btnNextText: TextView
    private lateinit var scrollViewTemplateSelection: View
    private lateinit var layoutPreview: View
    private lateinit var imgPreview1: WorkCardTemplatePreviewView
    private lateinit var imgPreview2: WorkCardTemplatePreviewView

    // FS造型相关UI
    private lateinit var seekbarGrayscale: SeekBar
    private lateinit var seekbarContrast: SeekBar
    private lateinit var seekbarBrightness: SeekBar
    private lateinit var seekbarSaturation: SeekBar
    private lateinit var tvGrayscaleValue: TextView
    private lateinit var tvContrastValue: TextView
    private lateinit var tvBrightnessValue: TextView
    private lateinit var tvSaturationValue: TextView
    private lateinit var btnResetFilter: View
    private lateinit var btnInkScreenPreset: View  // 重置模板按钮

    // 状态变量
    private var selectedTemplateId: Int = R.drawable.work_card_template_classic_0_320_480_480
    /**
     * Stays null until a template card is tapped. combineWorkCard refuses to compose without it,
     * while startSquareCrop falls back to the default config.
     */
    private var selectedTemplateConfig: WorkCardTemplateConfig? = null  // ✅ 存储完整模板配置
    private var sourceImageUri: Uri? = null
    private var croppedImageUri: Uri? = null
    /**
     * Set just before the camera intent is launched with this URI as EXTRA_OUTPUT. The camera
     * result callback reads it back, because the photo is written to this URI rather than returned
     * in the result.
     */
    private var cameraImageUri: Uri? = null

    // FS造型相关
    private val filterParams = ImageFilterUtils.FilterParams()  // FS模拟参数
    /**
     * Holds only the latest live-preview job, so a new seek-bar change or a reset can cancel the
     * previous one.
     */
    private var filterPreviewJob: Job? = null

    // 权限管理（用于拍照功能）
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Pending action to run once the camera permission is granted. It is cleared after either
     * outcome, so it runs at most once per request.
     */
    private var cameraPermissionCallback: (() -> Unit)? = null

    // 图片导入处理器
    private lateinit var imageImportHandlerV2: ImageImportHandlerV2
    private lateinit var fileDownloader: FileDownloader
    private lateinit var downloadedFileManager: DownloadedFileManager

    // 保存处理后的预览图（未加FS，纯原始图）
    private var processedPreviewBitmap: Bitmap? = null

    // FS调整后保存的工卡文件
    private var filteredWorkCardFile: File? = null

    // ActivityResultLauncher
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    /**
     * 安全地获取Context，避免Fragment未附着时的异常
     */
    private fun ctxOrNull(): Context? {
        // isAdded is checked before context, so a detached fragment returns null with its own log
        // line. Callers can then end with ?: return instead of working without a context.
        if (!isAdded) {
            Logger.w(TAG, "Fragment未附着，Context不可用")
            return null
        }
        val ctx = context
        if (ctx == null) {
            Logger.w(TAG, "Context为空，可能Activity已销毁")
            return null
        }
        return ctx
    }

    // 存储所有热点模式监听的协程Job（防止内存泄漏）
    private val hotspotModeJobs = mutableListOf<Job>()

    /**
     * 监听热点模式变化
     */
    private fun initHotspotModeListener() {
        // The flow emits a single value read from DeviceEndpointProvider, so the collector runs
        // once per call and only logs it. The job is kept in hotspotModeJobs so onDestroyView can
        // cancel it.
        val job = lifecycleScope.launch {
            val ctx = ctxOrNull() ?: return@launch
            flow {
                emit(DeviceEndpointProvider.isHotspotMode(ctx))
            }.collect { isHotspot ->
                if (!isAdded) return@collect
                Logger.d(TAG, "📡 热点模式变化: $isHotspot")
            }
        }
        hotspotModeJobs.add(job)
    }

    /**
     * 选择模板并显示预览选项
     * @param templateIndex 0=Classic, 1=Modern
     */
    private fun selectTemplateAndProceed(templateIndex: Int) {
        // An index past the end of the template list is ignored without feedback. A valid index
        // records both the drawable and the config, dims the other card, draws the photo-box
        // preview and then opens the photo source sheet.
        val ctx = ctxOrNull() ?: return
        val templates = WorkCardTemplateManager.getAllTemplates(ctx)
        if (templateIndex < templates.size) {
            val template = templates[templateIndex]
            selectedTemplateId = template.drawableId
            selectedTemplateConfig = template.config

            Logger.d(TAG, "✅ 选中模板: ${template.config.displayName}")

            // 更新UI选中状态
            updateTemplateSelection(templateIndex)

            // ✅ 显示模板预览（实时显示照片框范围）
            showTemplatePreview(template)

            // 跳转到照片选择
            proceedToPhotoSelection()
        }
    }

    /**
     * 显示模板预览（显示模板和带框的照片框）
     */
    private fun showTemplatePreview(templateItem: WorkCardTemplateManager.TemplateItem, templateIndex: Int = -1) {
        try {
            val ctx = safeContext() ?: return
            // The template resource is decoded again on every call; createPreviewBitmap then draws
            // on a copy of it.
            val bitmap = BitmapFactory.decodeResource(ctx.resources, templateItem.drawableId)

            // 在模板图片上绘制照片框范围（半透明矩形）
            val previewWithBox = createPreviewBitmap(bitmap, templateItem.config)

            // 显示到对应的预览图
            val previewViews = listOf(imgPreview1, imgPreview2)
            // 查找模板索引（如果未提供）
            val index = if (templateIndex in previewViews.indices) {
                templateIndex
            } else {
                val templatesCtx = safeContext() ?: return
                WorkCardTemplateManager.getAllTemplates(templatesCtx).indexOfFirst { it.drawableId == templateItem.drawableId }
            }
            if (index in previewViews.indices) {
                previewViews[index].setImageBitmap(previewWithBox)
                Logger.d(TAG, "✅ 预览${index + 1}已显示: ${templateItem.config.displayName}")
            }
        } catch (e: Exception) {
            // Any failure, including a resource that does not decode, is only logged, and the
            // previous preview image stays in place.
            Logger.e(TAG, "显示模板预览失败", e)
        }
    }

    /**
     * 在模板图片上创建带有照片框的预览图
     */
    private fun createPreviewBitmap(templateBitmap: Bitmap, config: WorkCardTemplateConfig): Bitmap {
        // Decoded resources are immutable by default and a Canvas needs a mutable bitmap, so the
        // box is drawn on a mutable ARGB_8888 copy and templateBitmap stays untouched.
        val previewBitmap = templateBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(previewBitmap)

        // 绘制半透明矩形表示照片框范围
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Int.MIN_VALUE
            // The alpha of 80 out of 255 is assigned after the colour and overrides the colour's
            // own alpha, so the template stays visible under the box.
            alpha = 80  // 半透明
        }

        // The rectangle uses the config's photo area in template-bitmap pixels. For example,
        // photoX 100, photoY 100 and a 180 by 180 area cover left 100, top 100, right 280, bottom
        // 280.
        canvas.drawRect(
            config.photoX,
            config.photoY,
            config.photoX + config.photoWidth,
            config.photoY + config.photoHeight,
            paint
        )

        return previewBitmap
    }

    /**
     * 初始化模板预览（加载两个模板的第一帧）
     */
    private fun initTemplatePreviews() {
         // The loop index is passed on so showTemplatePreview skips its lookup. Templates after
         // the first two have no preview view and are skipped.
         if (!isAdded) return
         val ctx = safeContext() ?: return
        try {
            val templates = WorkCardTemplateManager.getAllTemplates(ctx)

            for ((index, template) in templates.withIndex()) {
                if (index < 2) {  // 只处理前两个模板
                    showTemplatePreview(template, index)
                }
            }

            Logger.d(TAG, "✅ 模板预览初始化完成（共${templates.size}个模板）")
        } catch (e: Exception) {
            Logger.e(TAG, "初始化模板预览失败", e)
        }
    }

    /**
     * 选择模板
     * @param templateIndex 0=Classic, 1=Modern
     */
    private fun selectTemplate(templateIndex: Int) {
        val ctx = ctxOrNull() ?: return
        val templates = WorkCardTemplateManager.getAllTemplates(ctx)
        if (templateIndex < templates.size) {
            val template = templates[templateIndex]
            selectedTemplateId = template.drawableId
            selectedTemplateConfig = template.config  // ✅ 存储完整配置

            Logger.d(TAG, "✅ 选中模板: ${template.config.displayName}")

            // 更新UI选中状态
            updateTemplateSelection(templateIndex)

            // 跳转到照片选择
            proceedToPhotoSelection()
        }
    }

    /**
     * 更新模板选择UI状态
     */
    private fun updateTemplateSelection(selectedIndex: Int) {
        // 使用透明度区分选中/未选中状态
        // 未选中状态：alpha=0.6（半透明）
        // 选中状态：alpha=1.0（完全不透明）
        cardTemplateClassic.alpha = 0.6f
        cardTemplateModern.alpha = 0.6f

        // Any index other than 0 or 1 leaves both cards dimmed at 0.6.
        when (selectedIndex) {
            0 -> cardTemplateClassic.alpha = 1.0f
            1 -> cardTemplateModern.alpha = 1.0f
        }
    }

    /**
     * The service is passed on only if initServices has already created the handler. If the
     * connection arrives earlier, or initServices returned without a context, this method does not
     * forward it.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")
        
        // ⚡️ 重要：设置ImageImportHandlerV2的backgroundService
        if (::imageImportHandlerV2.isInitialized) {
            imageImportHandlerV2.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_work_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initServices and initViews run before super.onViewCreated, so the import handler and all
        // view fields exist before the base class continues. initTemplatePreviews runs last
        // because it writes into imgPreview1 and imgPreview2.
        initServices()
        initViews(view)
        initLaunchers()
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化热点模式监听
        initHotspotModeListener()

        // 初始化模板预览
        initTemplatePreviews()
    }

    private fun initServices() {
        // ✅ 安全获取Context
        val ctx = ctxOrNull() ?: run {
            // Returning here leaves fileDownloader, downloadedFileManager and imageImportHandlerV2
            // uninitialized. A later direct use of imageImportHandlerV2 would throw, while
            // onServiceConnected checks isInitialized first.
            Logger.w(TAG, "Context不可用，跳过服务初始化")
            return
        }

        // FileDownloader and DownloadedFileManager are built first because ImageImportHandlerV2
        // takes both in its constructor.
        fileDownloader = FileDownloader(ctx)

        downloadedFileManager = DownloadedFileManager(ctx)

        // 初始化ImageImportHandlerV2
        imageImportHandlerV2 = ImageImportHandlerV2(
            context = ctx,
            fileDownloader = fileDownloader,
            downloadedFileManager = downloadedFileManager
        )
    }

    private fun initViews(view: View) {
        // 查找所有 View
        cardTemplateClassic = view.findViewById(R.id.card_template_classic)
        cardTemplateModern = view.findViewById(R.id.card_template_modern)
        imgTemplateClassicPreview = view.findViewById(R.id.img_template_classic_preview)
        imgTemplateModernPreview = view.findViewById(R.id.img_template_modern_preview)
        textTitle = view.findViewById(R.id.text_title)
        btnBack = view.findViewById(R.id.btn_back)
        btnNext = view.findViewById(R.id.btn_next)
        btnNextText = view.findViewById(R.id.btn_next_text)
        scrollViewTemplateSelection = view.findViewById(R.id.scrollview_template_selection)
        layoutPreview = view.findViewById(R.id.layout_preview)
        imgPreview1 = view.findViewById(R.id.img_preview_1)
        imgPreview2 = view.findViewById(R.id.img_preview_2)

        // FS造型相关UI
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

        // 设置标题
        textTitle.text = getString(R.string.work_card_select_template_title)

        // 设置按钮监听
        btnBack.setOnClickListener {
            // Back pops the fragment back stack from either stage.
            parentFragmentManager.popBackStack()
        }

        // Hidden until combineWorkCard finishes. What a click does depends on which layout is
        // visible.
        btnNext.visibility = View.GONE  // 初始隐藏
        btnNext.setOnClickListener {
            // layoutPreview visibility is the only stage flag. When it is visible a composed card
            // is on screen and the click pushes it; otherwise the click reopens the photo source
            // sheet with the currently selected template.
            if (layoutPreview.visibility == View.VISIBLE) {
                // 如果在预览界面，推送工卡
                pushWorkCardToDevice()
            } else {
                // 如果在模板选择界面，进入照片选择
                proceedToPhotoSelection()
            }
        }

        // ✅ 直接绑定模板卡片的点击事件（选择模板+生成预览）
        cardTemplateClassic.setOnClickListener {
            // Indices 0 and 1 are positions in WorkCardTemplateManager's list, the same two
            // positions initCardTemplatePreviews configures on the card views.
            selectTemplateAndProceed(0)
        }
        cardTemplateModern.setOnClickListener {
            selectTemplateAndProceed(1)
        }

        // 初始化两个模板卡片的预览配置
        initCardTemplatePreviews()
        
        // ✅ 设置FS按钮
        setupFilterSeekBars()
        // Reset restores neutral filter values and the unfiltered preview. btnInkScreenPreset
        // calls applyInkScreenPreset, which goes back to template selection and discards the
        // composed card.
        btnResetFilter.setOnClickListener {
            resetFilterParams()
        }
        btnInkScreenPreset.setOnClickListener {
            applyInkScreenPreset()
        }
    }

    /**
     * 初始化两个卡片模板预览
     */
    private fun initCardTemplatePreviews() {
        // Gives each card's preview view its template config. A list with one template configures
        // only the classic card, and an empty list configures neither.
        try {
            val ctx = ctxOrNull() ?: return
            val templates = WorkCardTemplateManager.getAllTemplates(ctx)

            if (templates.isNotEmpty()) {
                val template0 = templates[0]
                Logger.d(TAG, "📋 Classic模板配置: photoX=${template0.config.photoX}, photoY=${template0.config.photoY}, photoWidth=${template0.config.photoWidth}, photoHeight=${template0.config.photoHeight}")
                imgTemplateClassicPreview.setTemplateConfig(template0.config)
                Logger.d(TAG, "✅ Classic模板配置已设置（阴影应该是: 起点(0,320), 尺寸480×160）")
            }

            if (templates.size > 1) {
                val template1 = templates[1]
                Logger.d(TAG, "📋 Modern模板配置: photoX=${template1.config.photoX}, photoY=${template1.config.photoY}, photoWidth=${template1.config.photoWidth}, photoHeight=${template1.config.photoHeight}")
                imgTemplateModernPreview.setTemplateConfig(template1.config)
                Logger.d(TAG, "✅ Modern模板配置已设置（阴影应该是: 起点(100,100), 尺寸180×180）")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "初始化卡片模板预览失败", e)
        }
    }

    private fun initLaunchers() {
        // 照片选择器
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without a data URI is only logged. Any other result code, such as a
                // cancel, is ignored silently.
                val imageUri = result.data?.data
                if (imageUri != null) {
                    // The picked URI is recorded and passed straight to cropping, where the
                    // selected template's config sets the crop's maximum size.
                    sourceImageUri = imageUri
                    Logger.d(TAG, "✅ 照片已选择: $imageUri")
                    startSquareCrop(imageUri)
                } else {
                    Logger.w(TAG, "❌ 照片选择失败")
                }
            }
        }

        // 相机拍照
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The camera result carries no image, so the URI saved in takePhotoInternal is
                // used. If that field is null, nothing happens.
                cameraImageUri?.let { uri ->
                    sourceImageUri = uri
                    Logger.d(TAG, "✅ 拍照成功: $uri")
                    startSquareCrop(uri)
                }
            }
        }
        
        // 相机权限请求（拍照时）
        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                Logger.d(TAG, "✅ 相机权限已授予，继续启动相机")
                // The stored callback runs once and is then cleared, so a later grant with no
                // pending request does nothing.
                cameraPermissionCallback?.invoke()
                cameraPermissionCallback = null
            } else {
                Logger.w(TAG, "❌ 相机权限被拒绝")
                // On denial the pending action is dropped, and a toast is shown only while a
                // context is available.
                cameraPermissionCallback = null
                ctxOrNull()?.let {
                    showToast(getStringSafe(R.string.permission_explanation_camera_detail)
                        ?: "需要相机权限来拍摄照片")
                }
            }
        }

        // 裁剪结果
        cropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    // UCrop writes to the destination URI chosen in startSquareCrop and returns it
                    // in the result data. That URI is kept and composition starts at once.
                    val croppedUri = UCrop.getOutput(result.data!!)
                    if (croppedUri != null) {
                        Logger.d(TAG, "✅ 裁剪成功: $croppedUri")
                        croppedImageUri = croppedUri
                        // 继续合成工卡
                        combineWorkCard(croppedUri)
                    } else {
                        Logger.e(TAG, "❌ 裁剪结果URI为空", null)
                        showToast(getString(R.string.work_card_crop_failed))
                    }
                }
                UCrop.RESULT_ERROR -> {
                    // UCrop reports its own error result code with a Throwable in the data. Its
                    // message, or an empty string, is inserted into the failure toast.
                    val cropError = UCrop.getError(result.data!!)
                    Logger.e(TAG, "❌ 裁剪失败", cropError)
                    val errorMsg = cropError?.message ?: getString(R.string.empty_string)
                    showToast(getString(R.string.work_card_crop_failed_error, errorMsg))
                }
                else -> {
                    // Any other result code, including a cancel, leaves the screen unchanged.
                    Logger.d(TAG, "用户取消裁剪")
                }
            }
        }
    }

    /**
     * 进入照片选择阶段
     */
    private fun proceedToPhotoSelection() {
        Logger.d(TAG, "显示工卡照片选择选项对话框")

        val ctx = ctxOrNull() ?: return
        // The array order fixes the click indices: 0 starts the camera path and 1 the gallery
        // path.
        val options = arrayOf(
            "📷 ${getString(R.string.wallpaper_option_take_photo)}",
            "🖼️ ${getString(R.string.wallpaper_option_from_album)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.work_card_select_photo_title))
            .setOptions(options)
            .setOnOptionClickListener { index ->
                Logger.d(TAG, "工卡照片选择了选项: $index")
                when (index) {
                    0 -> {
                        Logger.d(TAG, "调用拍照功能")
                        takePhoto()
                    }
                    1 -> {
                        Logger.d(TAG, "调用相册选择功能")
                        selectFromAlbum()
                    }
                }
            }
            .show()

        Logger.d(TAG, "工卡照片选择ActionSheet已显示")
    }

    /**
     * 从相册选择照片
     */
    private fun selectFromAlbum() {
        Logger.d(TAG, "工卡-开始从相册选择照片")
        try {
            // ACTION_PICK on the external images collection returns the chosen image URI in the
            // result data, which imagePickerLauncher reads. A failure to launch is caught and
            // reported with a toast.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            imagePickerLauncher.launch(intent)
            Logger.d(TAG, "工卡-已启动相册选择器")
        } catch (e: Exception) {
            Logger.e(TAG, "工卡-启动相册选择器失败", e)
            showToast(getString(R.string.work_card_open_gallery_failed))
        }
    }

    /**
     * 拍照
     */
    private fun takePhoto() {
        Logger.d(TAG, "工卡-开始拍照")
        
        // ✅ 安全检查：确保Fragment仍然附着到Activity且Context可用
        val context = ctxOrNull()
        if (context == null) {
            Logger.w(TAG, "Fragment未附着，跳过拍照流程")
            return
        }
        
        // 检查相机权限（非常驻功能，按需申请）
        if (!PermissionHelper.hasCameraPermission(context)) {
            // Without the permission, the capture is deferred into the callback that
            // cameraPermissionLauncher runs after a grant; with the permission it runs now.
            requestCameraPermissionIfNeeded {
                takePhotoInternal()
            }
            return
        }

        takePhotoInternal()
    }
    
    /**
     * 内部拍照实现（权限已授予）
     */
    private fun takePhotoInternal() {
        Logger.d(TAG, "工卡-启动相机拍照")
        try {
            val ctx = ctxOrNull() ?: return
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // 创建临时文件用于保存拍照结果
            val photoFile = createImageFile(ctx)
            // A null file means createImageFile failed, so no camera is launched and a toast is
            // shown instead.
            if (photoFile != null) {
                Logger.d(TAG, "工卡-临时文件创建成功: ${photoFile.absolutePath}")
                // The authority must match a FileProvider declared for the package name plus
                // .fileprovider. The resulting content URI lets the camera app write into this
                // app's external pictures directory.
                val photoUri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    photoFile
                )
                // Stored before launching, so the camera result callback knows where the photo was
                // written.
                this@WorkCardFragment.cameraImageUri = photoUri
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                cameraLauncher.launch(cameraIntent)
                Logger.d(TAG, "工卡-已启动相机")
            } else {
                Logger.e(TAG, "工卡-临时文件创建失败", null)
                showToast(getString(R.string.work_card_create_temp_file_failed))
            }
        } catch (e: Exception) {
            Logger.e(TAG, "工卡-拍照失败", e)
            // The toast is only attempted while a context exists. It shows the exception message,
            // or an empty string.
            if (ctxOrNull() != null) {
                val msg = e.message ?: getString(R.string.empty_string)
                showToast(getString(R.string.work_card_take_photo_failed, msg))
            }
        }
    }
    
    /**
     * 请求相机权限
     */
    private fun requestCameraPermissionIfNeeded(callback: () -> Unit) {
        // Nothing happens without a context. The callback is stored before the dialog opens, so it
        // is still there when the permission result arrives.
        val ctx = ctxOrNull() ?: return
        this@WorkCardFragment.cameraPermissionCallback = callback
        
        // Each text falls back to a literal when getStringSafe returns null.
        val title = getStringSafe(R.string.permission_explanation_camera_title)
            ?: "相机权限"
        val detail = getStringSafe(R.string.permission_explanation_camera_detail)
            ?: "• 拍摄照片\n• 用于创建工卡\n\n我们仅在您主动点击拍照按钮时使用相机，不会在后台访问相机。"
        val deniedHint = getStringSafe(R.string.permission_explanation_denied_hint)
            ?: "如果您拒绝授权，相关功能将无法使用，您可以在系统设置中开启权限"
        
        val message = "$detail\n\n$deniedHint"
        
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getStringSafe(R.string.permission_explanation_continue) ?: "继续") { dialog, _ ->
                dialog.dismiss()
                // Only the positive button starts the system permission request. Cancelling the
                // dialog leaves the callback stored but unused until a later request replaces it.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(getStringSafe(R.string.common_cancel) ?: "取消", null)
            .setCancelable(true)
            .show()
    }

    /**
     * 创建临时图片文件
     */
    private fun createImageFile(ctx: Context): File? {
        return try {
            // The second-resolution timestamp forms the file prefix, and createTempFile appends a
            // unique suffix, so two shots within the same second still get different files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES).let {
                File.createTempFile("JPEG_${timeStamp}_", ".jpg", it)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "创建临时文件失败", e)
            null
        }
    }

    /**
     * 启动正方形裁剪（使用配置的目标尺寸）
     */
    private fun startSquareCrop(sourceUri: Uri) {
        // Without a chosen template the default config still sizes the crop, but composition later
        // stops in combineWorkCard because selectedTemplateConfig is null.
        val config = selectedTemplateConfig ?: WorkCardTemplateConfig.getDefaultConfig()

        try {
            val ctx = ctxOrNull() ?: return
            // 目标文件
            val destinationFileName = "cropped_${System.currentTimeMillis()}.jpg"
            // A millisecond-timestamped name in cacheDir gives every crop its own destination
            // file.
            val destinationUri = Uri.fromFile(
                File(ctx.cacheDir, destinationFileName)
            )

            // ✅ 检查context是否有效
            if (!isAdded || context == null) {
                Logger.w(TAG, "⚠️ Fragment未附加到Context，跳过裁剪配置")
                return
            }

            // UCrop 配置
            val options = UCrop.Options().apply {
                // getColor with a null theme reads the framework colours directly. The quality of
                // 90 applies to the cropped image UCrop writes.
                setToolbarTitle(getStringSafe(R.string.work_card_crop_title) ?: "裁剪")
                setToolbarColor(resources.getColor(android.R.color.black, null))
                setStatusBarColor(resources.getColor(android.R.color.black, null))
                setToolbarWidgetColor(resources.getColor(android.R.color.white, null))
                setActiveControlsWidgetColor(resources.getColor(android.R.color.holo_blue_bright, null))
                setCompressionQuality(90)
                // Free-style cropping is off, so the frame keeps the 1:1 aspect ratio set in the
                // builder below.
                setFreeStyleCropEnabled(false)
                setHideBottomControls(false)
                setShowCropGrid(true)
                setShowCropFrame(true)
            }

            // 设置目标尺寸和宽高比（使用UCrop的方法链）
            val targetWidth = config.photoWidth
            val targetHeight = config.photoWidth
            Logger.d(TAG, "启动UCrop，目标尺寸: ${targetWidth}x${targetHeight}")

            // 链式调用
            val ucrop = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1f, 1f)  // 强制 1:1 正方形
                .withMaxResultSize(targetWidth, targetHeight)
                .withOptions(options)

            // The crop runs in UCrop's own activity and its result arrives in cropLauncher.
            // combineWorkCardInternal later scales the crop to the exact photo area, whatever size
            // UCrop produced.
            cropLauncher.launch(ucrop.getIntent(ctx))
        } catch (e: Exception) {
            Logger.e(TAG, "启动裁剪失败", e)
            val msg = e.message ?: getString(R.string.empty_string)
            showToast(getString(R.string.work_card_start_crop_failed, msg))
        }
    }

    /**
     * 合成工卡（裁剪成功后）
     *  流程：
     *  1. 合成工卡（调用 combineWorkCardInternal）
     *  2. 加载预览图
     *  3. 保存用于后续处理
     */
    private fun combineWorkCard(croppedUri: Uri) {
        // Runs on the main thread and switches to IO only for composing and decoding. After each
        // switch back, isAdded is checked again because the fragment may have been detached while
        // the IO work ran.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过工卡合成")
                return@launch
            }
            
            try {
                // 显示加载UI
                getStringSafe(R.string.work_card_generating)?.let { textTitle.text = it }

                Logger.d(TAG, "========== 📸 开始工卡合成流程 ==========")

                // The config is read once here and passed down, so a change to the field during
                // the IO work does not affect this card.
                val config = selectedTemplateConfig
                if (config == null) {
                    Logger.e(TAG, "❌ 未选择模板", null)
                    showToast(R.string.work_card_select_template_first)
                    return@launch
                }

                if (!isAdded) return@launch

                // 步骤1：合成工卡
                getStringSafe(R.string.work_card_combining)?.let { textTitle.text = it }

                val cardFile = withContext(Dispatchers.IO) {
                    combineWorkCardInternal(croppedUri, selectedTemplateId, config)
                }

                if (!isAdded) return@launch

                // A null file covers every failure inside combineWorkCardInternal, including an
                // unreadable URI or a failed save, and the title returns to the select-template
                // text.
                if (cardFile == null) {
                    Logger.e(TAG, "❌ 工卡合成失败", null)
                    showToast(R.string.work_card_synthesis_failed)
                    getStringSafe(R.string.work_card_select_template)?.let { textTitle.text = it }
                    return@launch
                }

                Logger.d(TAG, "✅ 步骤4完成：本地工卡合成完成（480x800）")
                Logger.d(TAG, "   文件: ${cardFile.absolutePath}")

                // 步骤2：自动加载预览图
                if (!isAdded) return@launch
                
                getStringSafe(R.string.work_card_loading_preview)?.let {
                    textTitle.text = it
                }
                
                // The card is read back from the saved JPEG because combineWorkCardInternal
                // recycles its canvas bitmap before returning.
                val previewBitmap = withContext(Dispatchers.IO) {
                    BitmapFactory.decodeFile(cardFile.absolutePath)
                }
                
                if (!isAdded) return@launch

                if (previewBitmap == null) {
                    Logger.e(TAG, "❌ 预览图加载失败", null)
                    showToast(R.string.work_card_preview_load_failed)
                    getStringSafe(R.string.work_card_select_template)?.let { textTitle.text = it }
                    return@launch
                }

                Logger.d(TAG, "✅ 步骤5完成：预览图加载完成")
                Logger.d(TAG, "   预览图尺寸: ${previewBitmap.width}x${previewBitmap.height}")

                // 保存预览图用于后续FS调整
                processedPreviewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true)

                // 步骤3：隐藏模板选择，显示FS编辑界面
                scrollViewTemplateSelection.visibility = View.GONE
                // From here layoutPreview is visible, which switches btnNext to push mode. The
                // mutable copy saved just above is the base for filters and the save, while
                // previewBitmap itself goes into the view.
                layoutPreview.visibility = View.VISIBLE

                // 确定模板类型并显示预览图
                val isClassic = selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480
                // Only the preview view for the chosen template is shown, and every non-classic
                // drawable uses imgPreview2.
                if (isClassic) {
                    imgPreview1.setImageBitmap(previewBitmap)
                    imgPreview1.visibility = View.VISIBLE
                    imgPreview2.visibility = View.GONE
                } else {
                    imgPreview2.setImageBitmap(previewBitmap)
                    imgPreview2.visibility = View.VISIBLE
                    imgPreview1.visibility = View.GONE
                }
                
                // 重置FS参数
                resetFilterParams()

                Logger.d(TAG, "✅ 步骤6完成：FS编辑界面已显示")

                // 更新UI
                if (!isAdded) return@launch
                
                // getStringSafe may return null, so getString is the fallback; it needs the
                // fragment to be attached, which the isAdded check just above ensures.
                val templateName = if (isClassic) {
                    getStringSafe(R.string.work_card_template_classic) ?: getString(R.string.work_card_template_classic)
                } else {
                    getStringSafe(R.string.work_card_template_modern) ?: getString(R.string.work_card_template_modern)
                }
                getStringSafe(R.string.work_card_preview_title, templateName)?.let { textTitle.text = it }
                btnNext.visibility = View.VISIBLE
                btnNext.isEnabled = true

                // 根据网络模式更新推送按钮文字
                val ctx = ctxOrNull()
                // In hotspot mode the button reads as a push to the device, otherwise as a cloud
                // task submission. The click runs pushWorkCardToDevice in both cases.
                if (ctx != null) {
                    val isHotspot = DeviceEndpointProvider.isHotspotMode(ctx)
                    val buttonTextRes = if (isHotspot) {
                        R.string.work_card_push_to_device_button
                    } else {
                        R.string.task_action_submit_cloud_task
                    }
                    btnNextText.text = ctx.getString(buttonTextRes)
                } else {
                    getStringSafe(R.string.work_card_push_to_device_button)?.let { btnNextText.text = it }
                }

                Logger.d(TAG, "========== ✅ 工卡合成预览流程完成 ==========")

            } catch (e: Exception) {
                // Exceptions from either IO step end up here. The title is reset but the stage
                // layouts are not changed, so a failure before the layout switch keeps template
                // selection visible.
                Logger.e(TAG, "❌ 工卡合成流程异常", e)
                if (isAdded) {
                    val msg = e.message ?: getString(R.string.empty_string)
                    showToast(R.string.work_card_generate_failed, msg)
                    getStringSafe(R.string.work_card_select_template)?.let { textTitle.text = it }
                }
            }
        }
    }

    /**
     * 显示文件名输入对话框
     */
    private fun showFileNameInputDialog(
        title: String,
        defaultFileName: String,
        hint: String,
        onConfirm: (String?) -> Unit
    ) {
        // Without a context no dialog appears and onConfirm is never called.
        val ctx = ctxOrNull() ?: return
        FileNameInputDialog(ctx)
            .setTitle(title)
            .setHint(hint)
            .setDefaultFileName(defaultFileName)
            .setOnConfirmListener { fileName ->
                onConfirm(fileName)
            }
            .show()
    }

    /**
     * 推送工卡到设备
     * 流程：生成文件名 → 弹出对话框 → 应用FS → 提交任务
     */
    private fun pushWorkCardToDevice() {
        // processedPreviewBitmap exists only after combineWorkCard succeeded, and only until a
        // template reset or view destruction.
        if (processedPreviewBitmap == null) {
            Logger.e(TAG, "❌ 预览图不存在，无法推送", null)
            showToast(getString(R.string.work_card_generate_preview_first))
            return
        }
        
        // 生成默认文件名
        val isClassic = selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480
        val templateName = getString(
            if (isClassic) R.string.work_card_template_classic 
            else R.string.work_card_template_modern
        )
        // The template prefix serves as the dialog's prefilled name and also as the name used when
        // the dialog confirms with null.
        val templatePrefix = if (isClassic) "workcard_classic" else "workcard_modern"
        val defaultFileName = templatePrefix
        
        // 弹出输入对话框
        val title = getString(R.string.work_card_save_title, templateName)
        val hint = getString(R.string.text_to_image_filename_hint)
        showFileNameInputDialog(
            title = title,
            defaultFileName = defaultFileName,
            hint = hint
        ) { customFileName ->
            // 用户确认后，使用自定义文件名处理
            proceedWithWorkCardSave(customFileName ?: defaultFileName)
        }
    }
    
    /**
     * 继续工卡保存流程
     * 1. 应用FS调整
     * 2. 提交到ImageImportHandlerV2处理
     */
    private fun proceedWithWorkCardSave(fileName: String) {
        // btnNext is hidden while saving so a second push cannot start. The failure paths below
        // show it again, the exception path only while the fragment is still added.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过推送工卡")
                return@launch
            }
            
            try {
                Logger.d(TAG, "========== 📤 开始推送工卡到设备 ==========")
                
                val isClassic = selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480
                val templateName = if (isClassic) {
                    getStringSafe(R.string.work_card_template_classic) ?: "经典"
                } else {
                    getStringSafe(R.string.work_card_template_modern) ?: "现代"
                }
                
                // 显示保存进度
                if (!isAdded) return@launch
                getStringSafe(R.string.work_card_saving, templateName)?.let { textTitle.text = it }
                btnNext.visibility = View.GONE
                
                // 步骤1：应用FS调整并保存文件
                val hpiFile = withContext(Dispatchers.IO) {
                    // The non-null assertion relies on pushWorkCardToDevice having found the
                    // preview bitmap before the dialog opened. filterParams is read inside
                    // applyFiltersAndSave, so the values in effect when that call runs are used.
                    applyFiltersAndSave(processedPreviewBitmap!!, fileName)
                }
                
                if (!isAdded) return@launch

                if (hpiFile == null) {
                    Logger.e(TAG, "❌ 调整后的工卡保存失败", null)
                    showToast(R.string.work_card_save_failed)
                    btnNext.visibility = View.VISIBLE
                    getStringSafe(R.string.work_card_preview_title, templateName)?.let { textTitle.text = it }
                    return@launch
                }

                filteredWorkCardFile = hpiFile
                Logger.d(TAG, "✅ 调整后的工卡已保存: ${hpiFile.absolutePath}")
                Logger.d(TAG, "   调整参数: 灰度=${filterParams.grayscale}, 对比度=${filterParams.contrast}, 亮度=${filterParams.brightness}, 饱和度=${filterParams.saturation}")
                
                // 步骤2：提交到ImageImportHandlerV2处理
                val workCardUri = Uri.fromFile(hpiFile)
                // Without a context this returns after the file has been written, with no task
                // submitted.
                val ctx = ctxOrNull() ?: return@launch
                val wallpaperFormatPreference = WallpaperFormatPreference(ctx)
                // Output formats come from the stored wallpaper format preference and are passed
                // unchanged to the import task.
                val selectedFormats = wallpaperFormatPreference.getEnabledFormats()
                Logger.d(TAG, "启用的格式: ${selectedFormats.map { it.storageKey }}")
                
                // Task mode hands the saved file to ImageImportHandlerV2 under the user's file
                // name. An empty task id is treated as a failed submission.
                val taskId = imageImportHandlerV2.startImageImport(
                    sourceUri = workCardUri,
                    isTaskMode = true,
                    customFileName = fileName,  // ✅ 使用用户输入的文件名
                    selectedFormats = selectedFormats
                )
                
                if (!isAdded) return@launch

                if (taskId.isNotEmpty()) {
                    Logger.d(TAG, "========== ✅ 工卡任务已提交到队列: $taskId ==========")
                    // On success the screen closes by popping the back stack.
                    showToast(R.string.work_card_task_submitted)

                    // 返回到上一个Fragment
                    parentFragmentManager.popBackStack()
                } else {
                    Logger.e(TAG, "❌ 工卡任务提交失败", null)
                    showToast(R.string.work_card_task_submit_failed)
                    btnNext.visibility = View.VISIBLE
                    getStringSafe(R.string.work_card_preview_title, templateName)?.let { textTitle.text = it }
                }
                
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 推送工卡异常", e)
                if (isAdded) {
                    val msg = e.message ?: getString(R.string.empty_string)
                    showToast(R.string.work_card_push_failed, msg)
                    btnNext.visibility = View.VISIBLE
                }
                // The template name is computed again because the value from the try block is not
                // in scope here.
                val templateName = if (selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480) {
                    getStringSafe(R.string.work_card_template_classic) ?: "经典"
                } else {
                    getStringSafe(R.string.work_card_template_modern) ?: "现代"
                }
                getStringSafe(R.string.work_card_preview_title, templateName)?.let { textTitle.text = it }
            }
        }
    }
    
    /**
     * 应用FS参数并保存工卡
     * 流程：应用FS滤镜 → 保存图片
     */
    private suspend fun applyFiltersAndSave(
        sourceBitmap: Bitmap,
        fileName: String
    ): File? = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "🎨 开始应用FS参数...")
            
            // The context is needed only for the output directory; without it nothing is filtered
            // or written, and null is returned.
            val ctx = ctxOrNull() ?: return@withContext null
            
            // 1. 应用FS滤镜
            val filteredBitmap = ImageFilterUtils.applyFilters(
                sourceBitmap,
                filterParams.grayscale,
                filterParams.contrast,
                filterParams.brightness,
                filterParams.saturation
            )
            
            Logger.d(TAG, "✅ FS滤镜应用完成: ${filteredBitmap.width}x${filteredBitmap.height}")
            
            // 2. 保存图片文件
            val outputDir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WorkCards")
            // This WorkCards folder under the app's external pictures directory also holds
            // saveWorkCardBitmap's preview file.
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            
            // The user's file name gets a .jpg suffix and replaces any earlier file of that name.
            // Quality 100 is used here, against 95 for the preview file.
            val finalFile = File(outputDir, "${fileName}.jpg")
            
            FileOutputStream(finalFile).use { out ->
                filteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            
            Logger.d(TAG, "✅ 工卡已保存: ${finalFile.absolutePath}")
            // The filtered bitmap is recycled once compressed, since only the file is used
            // afterwards.
            filteredBitmap.recycle()
            
            finalFile
            
        } catch (e: Exception) {
            Logger.e(TAG, "❌ FS调整后合成失败", e)
            null
        }
    }
    
    /**
     * 合成工卡（带模板切割参数）
     *  流程：裁剪图片 → 粘贴到模板指定位置 → 按当前机型尺寸输出文件
     */
    private suspend fun combineWorkCardInternal(
        imageUri: Uri,
        templateResId: Int,
        templateConfig: WorkCardTemplateConfig
    ): File? = withContext(Dispatchers.IO) {
        try {
            val ctx = ctxOrNull() ?: return@withContext null
            // openInputStream handles both the file URI from UCrop and content URIs. A null stream
            // or an image that does not decode returns null.
            val inputStream = ctx.contentResolver.openInputStream(imageUri)
            val croppedImageBitmap = inputStream?.use {
                BitmapFactory.decodeStream(it)
            } ?: return@withContext null

            // ✅ 根据模板配置的{photoWidth, photoHeight}调整裁剪后的照片尺寸
            Logger.d(TAG, "📐 缩放照片: 原始(${croppedImageBitmap.width}x${croppedImageBitmap.height}) → 目标(${templateConfig.photoWidth}x${templateConfig.photoHeight})")
            // The square crop is stretched to exactly photoWidth by photoHeight, so a non-square
            // photo area changes its aspect ratio. For example, a 600 by 600 crop drawn into a 180
            // by 240 area is squeezed horizontally.
            val photoBitmap = Bitmap.createScaledBitmap(
                croppedImageBitmap,
                templateConfig.photoWidth,
                templateConfig.photoHeight,
                true
            )

            // 加载背景模板图
            val templateBitmap = BitmapFactory.decodeResource(ctx.resources, templateResId)
            Logger.d(TAG, "📐 模板原始尺寸: ${templateBitmap.width}x${templateBitmap.height}")

            // ✅ 动态根据当前机型获取对应的工卡尺寸
            val profile = DeviceDisplayConfig.getCurrentProfile(ctx) ?: DeviceDisplayConfig.getDefaultProfile()
            // The output size comes from the current device profile, or from the default profile
            // when none is found, not from the template image.
            val workCardWidth = profile.width
            val workCardHeight = profile.height
            
            // The canvas is a new ARGB_8888 bitmap at profile size, which the stretched template
            // then covers completely.
            val workCardBitmap = Bitmap.createBitmap(
                workCardWidth,
                workCardHeight,
                Bitmap.Config.ARGB_8888
            )
            Logger.d(TAG, "📐 工卡画布尺寸: ${workCardWidth}x${workCardHeight}（机型: ${profile.displayName} / ${profile.deviceType}）")
            val canvas = Canvas(workCardBitmap)

            // With the anti-alias and bitmap-filter flags set, scaled drawing samples smoothly
            // instead of picking the nearest pixel.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            // 缩放背景图到目标工卡尺寸
            val scaledTemplateBitmap = Bitmap.createScaledBitmap(
                templateBitmap,
                workCardWidth,
                workCardHeight,
                true
            )
            // The template is stretched to the whole canvas, while the photo is drawn at photoX
            // and photoY with no further scaling, so photo coordinates are output-canvas pixels.
            // For example, on a 480 by 800 canvas, photoX 100 and photoY 100 with a 180 by 180
            // area cover pixels 100 to 280 on both axes.
            canvas.drawBitmap(scaledTemplateBitmap, 0f, 0f, paint)
            // The stretched copy is recycled right after drawing, since the canvas now holds its
            // pixels.
            scaledTemplateBitmap.recycle()

            // 粘贴裁剪后的前景图到指定位置
            // 直接在指定坐标绘制，不需要额外缩放（照片已按 photoWidth 缩放）
            canvas.drawBitmap(photoBitmap, templateConfig.photoX, templateConfig.photoY, paint)
            
            Logger.d(TAG, "🖼️ 绘制照片到工卡:")
            Logger.d(TAG, "   照片尺寸: ${photoBitmap.width}x${photoBitmap.height}")
            Logger.d(TAG, "   绘制位置: (${templateConfig.photoX}, ${templateConfig.photoY})")
            Logger.d(TAG, "   期望: Classic在(0, 320), Modern在(100, 100)")

            // 保存为文件
            val resultFile = saveWorkCardBitmap(workCardBitmap)

            // 清理
            croppedImageBitmap.recycle()
            photoBitmap.recycle()
            templateBitmap.recycle()
            workCardBitmap.recycle()

            Logger.d(TAG, "✅ 工卡合成完成: ${resultFile?.absolutePath}")
            Logger.d(TAG, "   工卡尺寸: ${workCardWidth}x${workCardHeight}")
            Logger.d(TAG, "   模板原始: ${templateBitmap.width}x${templateBitmap.height}")
            Logger.d(TAG, "   照片区域: (${templateConfig.photoX}, ${templateConfig.photoY}, ${templateConfig.photoWidth}, ${templateConfig.photoHeight})")
            Logger.d(TAG, "   缩放后照片: ${photoBitmap.width}x${photoBitmap.height}")
            // resultFile is null when saving failed, and combineWorkCard reports that as a
            // synthesis failure.
            return@withContext resultFile

        } catch (e: Exception) {
            Logger.e(TAG, "工卡合成异常", e)
            return@withContext null
        }
    }

    /**
     * 保存工卡 Bitmap 为文件
     */
    private fun saveWorkCardBitmap(bitmap: Bitmap): File? {
        return try {
            // Without a context nothing is saved and null is returned.
            val ctx = ctxOrNull() ?: return null
            val cacheDir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WorkCards")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // The fixed name means every composition overwrites the same preview file in the app
            // directory. The returned file is always this one, never the Downloads copy.
            val fileName = "work_card_preview.jpg"
            val file = File(cacheDir, fileName)

            // 1. 保存到应用私有目录
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }
            Logger.d(TAG, "✅ 本地工卡已保存: ${file.absolutePath}")

            // 2. 同时保存到公共Download目录
            try {
                // The public copy goes through MediaStore Downloads into a subfolder. Any failure
                // there is only logged and does not change the returned file.
                val contentResolver = ctx.contentResolver
                
                // 使用 MediaStore（不需要 WRITE_EXTERNAL_STORAGE 权限）
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/XtPushPaper/")
                }
                
                // Each call inserts a new Downloads entry. A null entry URI and a null output
                // stream are both turned into exceptions, so the catch below handles them the same
                // way.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    ?: throw IllegalStateException("创建MediaStore条目失败")
                contentResolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                    out.flush()
                } ?: throw IllegalStateException("无法打开MediaStore输出流")
                Logger.d(TAG, "✅ 本地工卡也保存到 Download/XtPushPaper（MediaStore）: $uri")
            } catch (e: Exception) {
                Logger.w(TAG, "⚠️ 保存到公共目录失败（权限不足或设备限制），仅保存到应用目录: ${e.message}")
            }

            // 触发媒体扫描
            MediaScannerConnection.scanFile(
                ctx,
                arrayOf(file.absolutePath),
                arrayOf("image/jpeg"),
                null
            )

            file
        } catch (e: Exception) {
            Logger.e(TAG, "保存工卡失败", e)
            null
        }
    }

    /**
     * 设置FS滤镜控件监听
     */
    private fun setupFilterSeekBars() {
        // 设置初始值
        seekbarGrayscale.max = 100
        seekbarGrayscale.progress = 0
        
        seekbarContrast.max = 150  // 0-150 表示 0.5-2.0
        seekbarContrast.progress = 50  // 对应 1.0
        
        seekbarBrightness.max = 200  // 0-200 表示 -100 到 +100
        seekbarBrightness.progress = 100  // 对应 0
        
        seekbarSaturation.max = 200  // 0-200 表示 0.0-2.0
        seekbarSaturation.progress = 100  // 对应 1.0
        
        // 统一设置监听器
        val filterListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateFilterValueDisplay(seekBar, progress)
                // Programmatic progress changes, as in resetFilterParams, report fromUser false
                // and only refresh the label. User drags also update filterParams and launch a
                // preview pass, one per progress step.
                if (fromUser) {
                    updateFilterParams()
                    applyFiltersToPreview()  // 实时预览
                }
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        
        seekbarGrayscale.setOnSeekBarChangeListener(filterListener)
        seekbarContrast.setOnSeekBarChangeListener(filterListener)
        seekbarBrightness.setOnSeekBarChangeListener(filterListener)
        seekbarSaturation.setOnSeekBarChangeListener(filterListener)
        
        // 初始化显示值
        updateFilterValueDisplay(seekbarGrayscale, 0)
        // The starting progress values were set before the listener was attached, so the labels
        // are filled in by hand here.
        updateFilterValueDisplay(seekbarContrast, 50)
        updateFilterValueDisplay(seekbarBrightness, 100)
        updateFilterValueDisplay(seekbarSaturation, 100)
    }
    
    /**
     * 更新FS参数显示
     */
    private fun updateFilterValueDisplay(seekBar: SeekBar?, progress: Int) {
        // Labels are chosen by view id, so a null seek bar or one with another id changes no
        // label.
        when (seekBar?.id) {
            R.id.seekbar_grayscale -> {
                tvGrayscaleValue.text = "$progress%"
            }
            R.id.seekbar_contrast -> {
                // 0-150 显示为 50%-200%
                val contrast = progress + 50
                // Example: contrast progress 75 shows 125%, matching the 1.25 factor computed in
                // updateFilterParams.
                tvContrastValue.text = "$contrast%"
            }
            R.id.seekbar_brightness -> {
                // 0-200 映射到 -100到+100
                val brightness = progress - 100
                // Example: brightness progress 40 shows -60.
                tvBrightnessValue.text = "$brightness"
            }
            R.id.seekbar_saturation -> {
                tvSaturationValue.text = "$progress%"
            }
        }
    }
    
    /**
     * 更新FS参数
     */
    private fun updateFilterParams() {
        // Reads all four bars, not just the one moved, so filterParams always matches every
        // slider. For example, grayscale 30 becomes 0.3, contrast 75 becomes 1.25, brightness 40
        // becomes -60.0 and saturation 150 becomes 1.5.
        filterParams.grayscale = seekbarGrayscale.progress / 100f
        filterParams.contrast = (seekbarContrast.progress + 50) / 100f  // +50偏移
        filterParams.brightness = (seekbarBrightness.progress - 100).toFloat()  // -100偏移
        filterParams.saturation = seekbarSaturation.progress / 100f
    }
    
    /**
     * 应用FS滤镜到预览图（实时预览）
     */
    private fun applyFiltersToPreview() {
        // Filtering runs off the main thread, and only setImageBitmap returns to Main. Each
        // progress change launches its own job and cancels the previous one.
        filterPreviewJob?.cancel()
        // The bitmap and the four values are captured on the main thread before launching, so the
        // IO job works on one consistent set even if another change follows at once.
        val sourceBitmap = processedPreviewBitmap
        val grayscale = filterParams.grayscale
        val contrast = filterParams.contrast
        val brightness = filterParams.brightness
        val saturation = filterParams.saturation
        filterPreviewJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A null bitmap means no card has been composed yet, so slider moves at the
                // selection stage render nothing.
                if (sourceBitmap == null) {
                    Logger.w(TAG, "⚠️ 预览图为空，无法应用滤镜")
                    return@launch
                }
                
                Logger.d(TAG, "🎨 应用FS滤镜: 灰度=${grayscale}, 对比度=${contrast}, 亮度=${brightness}, 饱和度=${saturation}")
                
                val filteredBitmap = ImageFilterUtils.applyFilters(
                    sourceBitmap,
                    grayscale,
                    contrast,
                    brightness,
                    saturation
                )
                
                // isActive is checked again on Main, so a job cancelled during filtering does not
                // overwrite the image set by a newer job or by a reset.
                withContext(Dispatchers.Main) {
                    if (!isActive) return@withContext
                    // 显示到当前可见的预览图
                    val isClassic = selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480
                    if (isClassic) {
                        imgPreview1.setImageBitmap(filteredBitmap)
                    } else {
                        imgPreview2.setImageBitmap(filteredBitmap)
                    }
                }
                
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 应用FS滤镜失败", e)
            }
        }
    }
    
    /**
     * 重置FS参数
     */
    private fun resetFilterParams() {
        // Cancelling first keeps a running preview pass from replacing the unfiltered image set
        // below. The progress assignments run the listener with fromUser false, so they only
        // refresh labels.
        filterPreviewJob?.cancel()
        seekbarGrayscale.progress = 0
        seekbarContrast.progress = 50  // 1.0
        seekbarBrightness.progress = 100  // 0
        seekbarSaturation.progress = 100  // 1.0
        
        // filterParams is reset directly because the programmatic progress changes above do not
        // call updateFilterParams.
        filterParams.reset()
        
        // 显示原始预览图
        val sourceBitmap = processedPreviewBitmap
        if (sourceBitmap != null) {
            val isClassic = selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480
            if (isClassic) {
                imgPreview1.setImageBitmap(sourceBitmap)
            } else {
                imgPreview2.setImageBitmap(sourceBitmap)
            }
            Logger.d(TAG, "✅ 已重置FS参数，恢复原始预览图")
        }
        
        // The toast appears on every call, including the automatic calls from combineWorkCard and
        // applyInkScreenPreset.
        showToast(R.string.work_card_reset_params)
    }

    /**
     * 重置模板并返回模板选择界面
     */
    private fun applyInkScreenPreset() {
        // 返回模板选择界面
        if (!isAdded) return
        
        // Returns to the selection stage. Once btnNext is shown again, its click goes back to
        // opening photo selection.
        layoutPreview.visibility = View.GONE
        scrollViewTemplateSelection.visibility = View.VISIBLE
        btnNext.visibility = View.GONE
        getStringSafe(R.string.work_card_select_template_title)?.let { textTitle.text = it }
        
        // 清理状态
        filterPreviewJob?.cancel()
        // The bitmap is set to null before resetFilterParams runs, so that call finds no source
        // and does not put the recycled bitmap into a preview view.
        processedPreviewBitmap?.recycle()
        processedPreviewBitmap = null
        filteredWorkCardFile = null
        
        // 重置FS参数
        resetFilterParams()
        
        Logger.d(TAG, "✅ 已重置模板，返回模板选择界面")
        showToast(R.string.work_card_reset_template)
    }
    
    override fun onDestroyView() {
        // lifecycleScope follows the fragment rather than its view, so the hotspot and filter
        // preview jobs are cancelled by hand here. selectedTemplateId and selectedTemplateConfig
        // are kept.
        super.onDestroyView()
        
        // 取消所有热点模式监听协程
        hotspotModeJobs.forEach { it.cancel() }
        hotspotModeJobs.clear()
        
        // 清理Bitmap资源
        filterPreviewJob?.cancel()
        processedPreviewBitmap?.recycle()
        processedPreviewBitmap = null
        filteredWorkCardFile = null
    }
}
