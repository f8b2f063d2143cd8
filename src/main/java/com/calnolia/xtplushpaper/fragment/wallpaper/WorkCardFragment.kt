/*
 * Builds a work-card image: the user picks one of two templates, supplies a photo from the camera
 * or the gallery, and crops it square with UCrop. The photo is then drawn onto the template at the
 * size of the current device display profile. The combined JPEG becomes an editable preview whose
 * grayscale, contrast, brightness and saturation come from seek bars, and each drag re-filters
 * processedPreviewBitmap on a background job. Saving filters that bitmap into a file, checks the
 * file name against the sensitive-word list, hands the file to ImageImportHandlerV2 as an import
 * task and leaves the screen. Activity-result launchers chain the steps, and they share the
 * selected template fields, processedPreviewBitmap and the filterJob/saveJob pair, which decide
 * when that bitmap may be recycled.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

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
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All coroutine work runs in the fragment's lifecycleScope, which follows the fragment rather than
 * its view, so onDestroyView cancels the view-related jobs by hand.
 */
class WorkCardFragment : BaseServiceFragment() {

    companion object {
        private const val TAG = "WorkCardFragment"
    }

    /**
     * Drawable of the chosen template, defaulting to the classic drawable before any pick. The
     * composing, reset and save paths compare it with the classic drawable to choose between
     * imgPreview1 and imgPreview2 and between the classic and modern names.
     */
    internal var selectedTemplateId: Int =
        R.drawable.work_card_template_classic_0_320_480_480
    /**
     * Photo-box layout of the chosen template, null until a template is picked; startSquareCrop
     * then falls back to the default config, while combineWorkCard stops with a toast.
     */
    private var selectedTemplateConfig: WorkCardTemplateConfig? = null
    /**
     * Uri of the picked or captured photo before cropping; croppedImageUri holds the UCrop output
     * that gets composed onto the template.
     */
    private var sourceImageUri: Uri? = null
    private var croppedImageUri: Uri? = null

    /**
     * Created together in initServices, which returns early without a context and leaves these
     * uninitialized; onServiceConnected checks imageImportHandlerV2 for exactly that case.
     */
    private lateinit var fileDownloader: FileDownloader
    private lateinit var downloadedFileManager: DownloadedFileManager
    private lateinit var imageImportHandlerV2: ImageImportHandlerV2

    private lateinit var cardTemplateClassic: View
    private lateinit var cardTemplateModern: View
    private lateinit var imgTemplateClassicPreview: WorkCardTemplatePreviewView
    private lateinit var imgTemplateModernPreview: WorkCardTemplatePreviewView
    private lateinit var textTitle: TextView
    private lateinit var btnBack: View
    internal lateinit var btnNext: View
    internal lateinit var btnNextText: TextView

    private lateinit var scrollViewTemplateSelection: View
    private lateinit var layoutPreview: View
    private lateinit var textPreviewTitle: TextView
    /**
     * Result previews: the composed card goes into imgPreview1 for the classic template and into
     * imgPreview2 otherwise, and the other view is hidden.
     */
    internal lateinit var imgPreview1: WorkCardTemplatePreviewView
    internal lateinit var imgPreview2: WorkCardTemplatePreviewView

    private lateinit var seekbarGrayscale: SeekBar
    private lateinit var seekbarContrast: SeekBar
    private lateinit var seekbarBrightness: SeekBar
    private lateinit var seekbarSaturation: SeekBar
    private lateinit var tvGrayscaleValue: TextView
    private lateinit var tvContrastValue: TextView
    private lateinit var tvBrightnessValue: TextView
    private lateinit var tvSaturationValue: TextView
    private lateinit var btnResetFilter: View
    private lateinit var btnInkScreenPreset: View

    /**
     * Current filter values, rebuilt from the seek bars by updateFilterParams and cleared by
     * resetFilterParams.
     */
    internal val filterParams = ImageFilterUtils.FilterParams()

    /**
     * Mutable ARGB_8888 copy of the composed card and the unfiltered source for both live preview
     * filtering and the saved file; null whenever no card is composed.
     */
    internal var processedPreviewBitmap: Bitmap? = null
    /**
     * Last file written during a save; cleared when returning to template selection and when the
     * view is destroyed.
     */
    private var filteredWorkCardFile: File? = null

    /**
     * Polling jobs are kept here so onDestroyView can cancel them, because lifecycleScope would
     * otherwise keep them running after the view is gone.
     */
    private val hotspotModeJobs = mutableListOf<Job>()

    // 当前的预览滤镜任务与保存任务
    private var filterJob: Job? = null
    /**
     * Both jobs are checked before the preview bitmap is recycled, so the bitmap is not recycled
     * while a filter or save job may still be reading it.
     */
    private var saveJob: Job? = null

    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>
    /**
     * Action to run once the camera permission is granted; requestCameraPermissionIfNeeded sets
     * it, and the permission launcher invokes and clears it.
     */
    private var cameraPermissionCallback: (() -> Unit)? = null
    /**
     * Uri handed to the camera as EXTRA_OUTPUT; the camera result carries no image Uri of its own,
     * so cameraLauncher reads the photo location from here.
     */
    private var cameraImageUri: Uri? = null

    /**
     * Returns the context only while the fragment is added and the context is non-null, and logs
     * which check failed; callers use it to bail out quietly after detachment instead of crashing.
     */
    internal fun ctxOrNull(): android.content.Context? {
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

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_work_card, container, false)

    /**
     * Services and views are set up before the base class runs, and the result launchers are
     * registered here because registerForActivityResult must be called before the fragment reaches
     * STARTED.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initServices()
        initViews(view)
        initLaunchers()

        super.onViewCreated(view, savedInstanceState)
        initHotspotModeListener()

        // Runs last because it fills imgPreview1 and imgPreview2, which initViews has just looked
        // up.
        initTemplatePreviews()
    }

    private fun initHotspotModeListener() {
        // The flow polls the mode every second, so the button label follows later mode changes.
        val job = lifecycleScope.launch {
            // If the fragment is already detached when the coroutine starts, no polling is set up
            // at all.
            val ctx = ctxOrNull() ?: return@launch
            // 根据热点模式切换按钮文字
            flow { HotspotModePollBlock(ctx)(this) }
                .collect(WorkCardHotspotModeCollector(this@WorkCardFragment))
        }
        hotspotModeJobs.add(job)
    }

    /**
     * Both template cards call this: it records the template at templateIndex, highlights its
     * card, renders its preview and at once opens the photo-source sheet. An index at or beyond
     * the template count does nothing.
     */
    private fun selectTemplateAndProceed(templateIndex: Int) {
        val ctx = ctxOrNull() ?: return
        val templates = WorkCardTemplateManager.getAllTemplates(ctx)

        if (templateIndex < templates.size) {
            val item = templates[templateIndex]
            selectedTemplateId = item.drawableId
            selectedTemplateConfig = item.config
            Logger.d(TAG, "✅ 选中模板: ${item.config.displayName}")

            updateTemplateSelection(templateIndex)

            showTemplatePreview(item)

            proceedToPhotoSelection()
        }
    }

    /**
     * Decodes the template drawable, shades its photo box and puts the result into the preview
     * view at the template's position. With the default templateIndex of -1, the position is found
     * by matching drawableId in the template list. A position outside 0..1, or a drawable missing
     * from the list (which gives -1), leaves both views untouched, and any failure is only logged.
     */
    private fun showTemplatePreview(
        templateItem: WorkCardTemplateManager.TemplateItem,
        templateIndex: Int = -1
    ) {
        try {
            val ctx = safeContext() ?: return
            val previewBitmap = BitmapFactory.decodeResource(ctx.resources, templateItem.drawableId)
            val bitmapWithShadow = createPreviewBitmap(previewBitmap, templateItem.config)

            val previewImageViews = listOf(imgPreview1, imgPreview2)
            val actualIndex =
                if (templateIndex in 0 until previewImageViews.size) {
                    templateIndex
                } else {
                    val ctx = safeContext() ?: return
                    WorkCardTemplateManager.getAllTemplates(ctx).indexOfFirst {
                        it.drawableId == templateItem.drawableId
                    }
                }

            if (actualIndex >= 0 && actualIndex < previewImageViews.size) {
                previewImageViews[actualIndex].setImageBitmap(bitmapWithShadow)
                Logger.d(TAG, "✅ 预览${actualIndex + 1}已显示: ${templateItem.config.displayName}")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "显示模板预览失败", e)
        }
    }

    /**
     * Draws a translucent black box over the template's photo area, so the preview shows where the
     * photo will go. The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas
     * can only draw into a mutable bitmap.
     */
    private fun createPreviewBitmap(templateBitmap: Bitmap, config: WorkCardTemplateConfig): Bitmap {
        val bitmap = templateBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)

        val shadowPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Setting alpha after color replaces the alpha taken from the color, so the fill
                // is black at alpha 80 out of 255.
                color = 0x80000000.toInt()
                alpha = 80
            }

        // Config coordinates are used as given, without the device-profile scaling that
        // combineWorkCardInternal applies; for example, photoX 10 and photoWidth 100 shade x from
        // 10 to 110.
        canvas.drawRect(
            config.photoX.toFloat(),
            config.photoY.toFloat(),
            (config.photoX + config.photoWidth).toFloat(),
            (config.photoY + config.photoHeight).toFloat(),
            shadowPaint,
        )

        return bitmap
    }

    /**
     * Fills the two result previews with the first two templates by index; any template beyond the
     * second has no preview slot.
     */
    private fun initTemplatePreviews() {
        if (!isAdded) {
            return
        }
        val ctx = safeContext() ?: return
        try {
            val templates = WorkCardTemplateManager.getAllTemplates(ctx)
            for ((index, templateItem) in templates.withIndex()) {
                if (index < 2) {
                    showTemplatePreview(templateItem, index)
                }
            }
            Logger.d(TAG, "✅ 模板预览初始化完成（共${templates.size}个模板）")
        } catch (e: Exception) {
            Logger.e(TAG, "初始化模板预览失败", e)
        }
    }

    /**
     * Same as selectTemplateAndProceed, but without rendering the template preview.
     */
    private fun selectTemplate(templateIndex: Int) {
        val ctx = ctxOrNull() ?: return
        val templates = WorkCardTemplateManager.getAllTemplates(ctx)

        if (templateIndex < templates.size) {
            val item = templates[templateIndex]
            selectedTemplateId = item.drawableId
            selectedTemplateConfig = item.config
            Logger.d(TAG, "✅ 选中模板: ${item.config.displayName}")

            updateTemplateSelection(templateIndex)

            proceedToPhotoSelection()
        }
    }

    /**
     * Builds the preview heading from the localized title plus the active profile size; for
     * example, a 600×800 profile yields the title followed by "(600×800)". When getStringSafe
     * returns null, getString is used instead, and without a context the size suffix is left off.
     */
    private fun getWorkCardPreviewTitle(templateName: String): String {
        val baseTitle =
            getStringSafe(R.string.work_card_preview_title, templateName)
                ?: getString(R.string.work_card_preview_title, templateName)

        val ctx = ctxOrNull() ?: return baseTitle
        // Falls back to the default profile when none is current, which is the same rule used for
        // cropping and composing.
        val profile = DeviceDisplayConfig.getCurrentProfile(ctx) ?: DeviceDisplayConfig.getDefaultProfile()
        val deviceSizeText = "(${profile.width}×${profile.height})"
        return "$baseTitle $deviceSizeText"
    }

    /**
     * Dims both cards to 0.6 and brings only the selected one back to full opacity; any index
     * other than 0 or 1 leaves both cards dimmed.
     */
    private fun updateTemplateSelection(selectedIndex: Int) {
        cardTemplateClassic.alpha = 0.6f
        cardTemplateModern.alpha = 0.6f

        when (selectedIndex) {
            0 -> cardTemplateClassic.alpha = 1.0f
            1 -> cardTemplateModern.alpha = 1.0f
        }
    }

    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")

        // Guards against a connection that arrives before initServices has run, or after it
        // returned early for lack of a context.
        if (this::imageImportHandlerV2.isInitialized) {
            imageImportHandlerV2.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        }
    }

    private fun initServices() {
        val context = ctxOrNull()
        if (context == null) {
            Logger.w(TAG, "Context不可用，跳过服务初始化")
            return
        }

        fileDownloader = FileDownloader(context)
        downloadedFileManager = DownloadedFileManager(context)

        imageImportHandlerV2 =
            ImageImportHandlerV2(
                context,
                fileDownloader,
                downloadedFileManager,
            )
    }

    /**
     * Binds every view and wires the click handlers. The Next button starts hidden, and
     * combineWorkCard shows it once a card exists.
     */
    private fun initViews(view: View) {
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
        textPreviewTitle = view.findViewById(R.id.text_preview_title)
        imgPreview1 = view.findViewById(R.id.img_preview_1)
        imgPreview2 = view.findViewById(R.id.img_preview_2)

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

        textTitle.text = getString(R.string.work_card_select_template_title)

        btnBack.setOnClickListener { safePopBackStack() }

        btnNext.visibility = View.GONE
        // One button with two roles: while the preview is visible it saves and submits the card,
        // otherwise it reopens the photo-source sheet.
        btnNext.setOnClickListener {
            if (layoutPreview.visibility == View.VISIBLE) {
                pushWorkCardToDevice()
            } else {
                proceedToPhotoSelection()
            }
        }

        cardTemplateClassic.setOnClickListener { selectTemplateAndProceed(0) }
        cardTemplateModern.setOnClickListener { selectTemplateAndProceed(1) }

        // Needs the template-card preview views bound just above.
        initCardTemplatePreviews()

        // The seek bars are configured before the reset button is wired, because resetFilterParams
        // writes their progress values.
        setupFilterSeekBars()
        btnResetFilter.setOnClickListener { resetFilterParams() }
        btnInkScreenPreset.setOnClickListener { applyInkScreenPreset() }
    }

    /**
     * Gives the first and second template-card previews the config of the first and second
     * template. A missing template leaves its card preview unset, and any failure is only logged.
     */
    private fun initCardTemplatePreviews() {
        try {
            val ctx = ctxOrNull() ?: return
            val templates = WorkCardTemplateManager.getAllTemplates(ctx)

            if (templates.isNotEmpty()) {
                val classicTemplate = templates[0]
                Logger.d(
                    TAG,
                    "📋 Classic模板配置: photoX=${classicTemplate.config.photoX}, photoY=${classicTemplate.config.photoY}, photoWidth=${classicTemplate.config.photoWidth}, photoHeight=${classicTemplate.config.photoHeight}",
                )
                imgTemplateClassicPreview.setTemplateConfig(classicTemplate.config)
                Logger.d(TAG, "✅ Classic模板配置已设置（阴影应该是: 起点(0,320), 尺寸480×160）")
            }

            if (templates.size > 1) {
                val modernTemplate = templates[1]
                Logger.d(
                    TAG,
                    "📋 Modern模板配置: photoX=${modernTemplate.config.photoX}, photoY=${modernTemplate.config.photoY}, photoWidth=${modernTemplate.config.photoWidth}, photoHeight=${modernTemplate.config.photoHeight}",
                )
                imgTemplateModernPreview.setTemplateConfig(modernTemplate.config)
                Logger.d(TAG, "✅ Modern模板配置已设置（阴影应该是: 起点(100,100), 尺寸180×180）")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "初始化卡片模板预览失败", e)
        }
    }

    /**
     * Registers the four result handlers, which chain the photo pipeline: a picked or captured
     * photo goes to startSquareCrop, and a successful crop goes to combineWorkCard.
     */
    private fun initLaunchers() {
        imagePickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // The picker returns the image Uri in the result intent's data. A cancel gives
                    // a non-OK code and is ignored silently.
                    val imageUri = result.data?.data
                    if (imageUri != null) {
                        sourceImageUri = imageUri
                        Logger.d(TAG, "✅ 照片已选择: $imageUri")
                        startSquareCrop(imageUri)
                    } else {
                        Logger.w(TAG, "❌ 照片选择失败")
                    }
                }
            }

        cameraLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // Relies on cameraImageUri, which takePhotoInternal sets before the camera
                    // starts; if it is null, nothing happens.
                    cameraImageUri?.let { uri ->
                        sourceImageUri = uri
                        Logger.d(TAG, "✅ 拍照成功: $uri")
                        startSquareCrop(uri)
                    }
                }
            }

        cameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    Logger.d(TAG, "✅ 相机权限已授予，继续启动相机")
                    cameraPermissionCallback?.invoke()
                    cameraPermissionCallback = null
                } else {
                    Logger.w(TAG, "❌ 相机权限被拒绝")
                    cameraPermissionCallback = null
                    ctxOrNull()?.let {
                        showToast(getString(R.string.permission_explanation_camera_detail))
                    }
                }
            }

        cropLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // UCrop puts the output Uri in the returned intent; a null Uri is treated as a
                    // crop failure.
                    val resultUri = UCrop.getOutput(result.data!!)
                    if (resultUri != null) {
                        Logger.d(TAG, "✅ 裁剪成功: $resultUri")
                        croppedImageUri = resultUri
                        combineWorkCard(resultUri)
                    } else {
                        Logger.e(TAG, "❌ 裁剪结果URI为空")
                        showToast(getString(R.string.work_card_crop_failed))
                    }
                } else if (result.resultCode == UCrop.RESULT_ERROR) {
                    val cropError = UCrop.getError(result.data!!)
                    Logger.e(TAG, "❌ 裁剪失败", cropError)
                    val errorMsg = cropError?.message ?: getString(R.string.empty_string)
                    showToast(getString(R.string.work_card_crop_failed_error, errorMsg))
                } else {
                    Logger.d(TAG, "用户取消裁剪")
                }
            }
    }

    /**
     * Shows a two-option sheet: option 0 goes to the camera flow and option 1 to the gallery, and
     * any other index is ignored.
     */
    private fun proceedToPhotoSelection() {
        Logger.d(TAG, "显示工卡照片选择选项对话框")
        val ctx = ctxOrNull() ?: return
        val options =
            arrayOf(
                "📷 ${getString(R.string.wallpaper_option_take_photo)}",
                "🖼️ ${getString(R.string.wallpaper_option_from_album)}",
            )

        val actionSheetDialog = ActionSheetDialog(ctx)
        actionSheetDialog.setTitle(getString(R.string.work_card_select_photo_title))
            .setOptions(options)
            .setOnOptionClickListener { which ->
                Logger.d(TAG, "工卡照片选择了选项: $which")
                when (which) {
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
     * Opens the system image picker through imagePickerLauncher; a failure to launch is caught and
     * shown as a toast.
     */
    private fun selectFromAlbum() {
        Logger.d(TAG, "工卡-开始从相册选择照片")
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            imagePickerLauncher.launch(intent)
            Logger.d(TAG, "工卡-已启动相册选择器")
        } catch (e: Exception) {
            Logger.e(TAG, "工卡-启动相册选择器失败", e)
            showToast(getString(R.string.work_card_open_gallery_failed))
        }
    }

    /**
     * Checks the camera permission first. When it is missing, the capture waits in a callback that
     * runs only after the user continues through the explanation dialog and grants the permission.
     */
    private fun takePhoto() {
        Logger.d(TAG, "工卡-开始拍照")
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过拍照流程")
            return
        }
        if (!PermissionHelper.hasCameraPermission(ctx)) {
            requestCameraPermissionIfNeeded {
                takePhotoInternal()
            }
            return
        }
        takePhotoInternal()
    }

    /**
     * Creates the target file first and exposes it through FileProvider, because the camera app
     * writes to EXTRA_OUTPUT; if no file can be created, the camera is not started.
     */
    private fun takePhotoInternal() {
        Logger.d(TAG, "工卡-启动相机拍照")
        try {
            val ctx = ctxOrNull() ?: return
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = createImageFile(ctx)
            if (photoFile != null) {
                Logger.d(TAG, "工卡-临时文件创建成功: ${photoFile.absolutePath}")
                // The authority is built from the package name and must match a FileProvider
                // declared by the app, otherwise getUriForFile throws and the catch below reports
                // it.
                cameraImageUri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    photoFile
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                cameraLauncher.launch(intent)
                Logger.d(TAG, "工卡-已启动相机")
            } else {
                Logger.e(TAG, "工卡-临时文件创建失败")
                showToast(getString(R.string.work_card_create_temp_file_failed))
            }
        } catch (e: Exception) {
            Logger.e(TAG, "工卡-拍照失败", e)
            ctxOrNull()?.let {
                val errorMsg = e.message ?: getString(R.string.empty_string)
                showToast(getString(R.string.work_card_take_photo_failed, errorMsg))
            }
        }
    }

    /**
     * Stores the callback before showing the explanation dialog, and only the Continue button
     * launches the system request. Cancelling the dialog leaves the callback stored until the next
     * request replaces it.
     */
    private fun requestCameraPermissionIfNeeded(onPermissionGranted: () -> Unit) {
        val ctx = ctxOrNull() ?: return
        cameraPermissionCallback = onPermissionGranted
        val title = getString(R.string.permission_explanation_camera_title)
        val message =
            "${getString(R.string.permission_explanation_camera_detail)}\n\n${getString(R.string.permission_explanation_denied_hint)}"
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.permission_explanation_continue)) { dialog, _ ->
                dialog.dismiss()
                cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .setCancelable(true)
            .show()
    }

    /**
     * Names the file with a timestamp prefix, and createTempFile adds its own unique part, so two
     * captures within the same second still get distinct files. Returns null on any failure.
     */
    private fun createImageFile(ctx: android.content.Context): File? {
        return try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // getExternalFilesDir can return null, in which case createTempFile uses the default
            // temporary directory.
            val storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        } catch (e: Exception) {
            Logger.e(TAG, "创建临时文件失败", e)
            null
        }
    }

    /**
     * Starts UCrop locked to a 1:1 ratio, with the output capped at the template's scaled photo
     * width on both sides. The destination is a new timestamped file in the cache dir, so each
     * crop gets its own output.
     */
    private fun startSquareCrop(sourceUri: Uri) {
        val ctx = ctxOrNull() ?: return
        val config = selectedTemplateConfig ?: WorkCardTemplateConfig.getDefaultConfig(ctx)

        try {
            val context = ctxOrNull() ?: return
            val destFileName = "cropped_${System.currentTimeMillis()}.jpg"
            val destinationUri = Uri.fromFile(File(context.cacheDir, destFileName))

            // Checked again before reading resources, because they need an attached context.
            if (!isAdded || getContext() == null) {
                Logger.w(TAG, "⚠️ Fragment未附加到Context，跳过裁剪配置")
                return
            }

            val options = UCrop.Options()
            options.setToolbarTitle(getString(R.string.work_card_crop_title))
            options.setToolbarColor(resources.getColor(android.R.color.black, null))
            options.setStatusBarColor(resources.getColor(android.R.color.black, null))
            options.setToolbarWidgetColor(resources.getColor(android.R.color.white, null))
            options.setActiveControlsWidgetColor(
                resources.getColor(android.R.color.holo_blue_bright, null)
            )
            options.setCompressionQuality(90)
            options.setFreeStyleCropEnabled(false)
            options.setHideBottomControls(false)
            options.setShowCropGrid(true)
            options.setShowCropFrame(true)

            // The crop size follows the ratio of the current profile to the default profile. For
            // example, a current width of 600 against a default of 400 gives scaleX 1.5, so
            // photoWidth 100 caps the crop at 150×150. scaleY is only logged here.
            val currentProfile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
            val defaultProfile = DeviceDisplayConfig.getDefaultProfile()
            val scaleX = currentProfile.width.toFloat() / defaultProfile.width
            val scaleY = currentProfile.height.toFloat() / defaultProfile.height
            val targetPhotoSide = (config.photoWidth * scaleX).toInt()

            Logger.d(
                TAG,
                "启动UCrop，设备: ${currentProfile.displayName} (${currentProfile.width}×${currentProfile.height})",
            )
            Logger.d(TAG, "启动UCrop，缩放比例: scaleX=$scaleX, scaleY=$scaleY")
            Logger.d(
                TAG,
                "启动UCrop，目标尺寸: ${targetPhotoSide}x${targetPhotoSide}（基准: ${config.photoWidth}×${config.photoWidth}）",
            )

            val intent =
                UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(targetPhotoSide, targetPhotoSide)
                    .withOptions(options)
                    .getIntent(context)

            // Grants the crop activity read and write access to the Uris it is given.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            cropLauncher.launch(intent)
        } catch (e: Exception) {
            Logger.e(TAG, "启动裁剪失败", e)
            val errorMsg = e.message ?: getString(R.string.empty_string)
            showToast(getString(R.string.work_card_start_crop_failed, errorMsg))
        }
    }

    /**
     * Runs on the main thread in lifecycleScope and moves composing and decoding to
     * Dispatchers.IO. After each suspension it checks isAdded again, because the fragment may
     * detach during IO work and the views must not be touched then. The title reports progress and
     * is reset to the template-select text on each failure.
     */
    private fun combineWorkCard(croppedUri: Uri) {
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过工卡合成")
                return@launch
            }
            try {
                getStringSafe(R.string.work_card_generating)?.let { textTitle.text = it }
                Logger.d(TAG, "========== 📸 开始工卡合成流程 ==========")

                // Read once into a local, so the IO call below gets the config checked here even
                // if the field changes meanwhile.
                val templateConfig = selectedTemplateConfig
                if (templateConfig == null) {
                    Logger.e(TAG, "❌ 未选择模板")
                    showToast(R.string.work_card_select_template_first)
                    return@launch
                }
                if (!isAdded) return@launch

                getStringSafe(R.string.work_card_combining)?.let { textTitle.text = it }

                val combinedFile =
                    withContext(Dispatchers.IO) {
                        combineWorkCardInternal(
                            croppedUri = croppedUri,
                            templateResId = selectedTemplateId,
                            templateConfig = templateConfig,
                        )
                    }
                if (!isAdded) return@launch

                if (combinedFile == null) {
                    Logger.e(TAG, "❌ 工卡合成失败")
                    showToast(R.string.work_card_synthesis_failed)
                    getStringSafe(R.string.work_card_select_template)?.let { textTitle.text = it }
                    return@launch
                }

                Logger.d(TAG, "✅ 步骤4完成：本地工卡合成完成")
                Logger.d(TAG, "   文件: ${combinedFile.absolutePath}")

                if (!isAdded) return@launch
                getStringSafe(R.string.work_card_loading_preview)?.let { textTitle.text = it }

                val loadedBitmap =
                    withContext(Dispatchers.IO) { LoadWorkCardBitmapBlock(combinedFile)() }
                if (!isAdded) return@launch
                if (loadedBitmap == null) {
                    Logger.e(TAG, "❌ 预览图加载失败")
                    showToast(R.string.work_card_preview_load_failed)
                    getStringSafe(R.string.work_card_select_template)?.let { textTitle.text = it }
                    return@launch
                }

                Logger.d(TAG, "✅ 步骤5完成：预览图加载完成")
                Logger.d(TAG, "   预览图尺寸: ${loadedBitmap.width}x${loadedBitmap.height}")

                // The mutable copy, not loadedBitmap, becomes the source for filtering and saving.
                processedPreviewBitmap = loadedBitmap.copy(Bitmap.Config.ARGB_8888, true)

                scrollViewTemplateSelection.visibility = View.GONE
                layoutPreview.visibility = View.VISIBLE

                // Anything other than the classic drawable counts as modern for the preview slot
                // and the name.
                val isClassicTemplate =
                    selectedTemplateId ==
                        R.drawable.work_card_template_classic_0_320_480_480

                if (isClassicTemplate) {
                    imgPreview1.setImageBitmap(loadedBitmap)
                    imgPreview1.visibility = View.VISIBLE
                    imgPreview2.visibility = View.GONE
                } else {
                    imgPreview2.setImageBitmap(loadedBitmap)
                    imgPreview2.visibility = View.VISIBLE
                    imgPreview1.visibility = View.GONE
                }

                // Puts the seek bars back to neutral and shows the unfiltered copy in the visible
                // slot; this also shows the reset toast.
                resetFilterParams()

                Logger.d(TAG, "✅ 步骤6完成：FS编辑界面已显示")

                if (!isAdded) return@launch
                val templateName =
                    if (isClassicTemplate) getStringSafe(R.string.work_card_template_classic)
                        ?: getString(R.string.work_card_template_classic)
                    else getStringSafe(R.string.work_card_template_modern)
                        ?: getString(R.string.work_card_template_modern)
                textPreviewTitle.text = getWorkCardPreviewTitle(templateName)

                btnNext.visibility = View.VISIBLE
                btnNext.isEnabled = true
                // In hotspot mode the button reads as a push to the device, otherwise as a cloud
                // task submit; without a context, the push label is used.
                ctxOrNull()?.let { ctx ->
                    val buttonTextResId =
                        if (DeviceEndpointProvider.isHotspotMode(ctx)) {
                            R.string.work_card_push_to_device_button
                        } else {
                            R.string.task_action_submit_cloud_task
                        }
                    btnNextText.text = ctx.getString(buttonTextResId)
                } ?: run {
                    getStringSafe(R.string.work_card_push_to_device_button)?.let {
                        btnNextText.text = it
                    }
                }

                Logger.d(TAG, "========== ✅ 工卡合成预览流程完成 ==========")
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 工卡合成流程异常", e)
                if (isAdded) {
                    showToast(R.string.work_card_generate_failed, e.message ?: getString(R.string.empty_string))
                    getStringSafe(R.string.work_card_select_template)?.let { textTitle.text = it }
                }
            }
        }
    }

    /**
     * Requires a composed preview. It asks for a file name prefilled with workcard_classic or
     * workcard_modern and falls back to that default when the dialog returns null.
     */
    private fun pushWorkCardToDevice() {
        if (processedPreviewBitmap == null) {
            Logger.e(TAG, "❌ 预览图不存在，无法推送")
            showToast(getString(R.string.work_card_generate_preview_first))
            return
        }

        val isClassicTemplate =
            selectedTemplateId == R.drawable.work_card_template_classic_0_320_480_480
        val templateName =
            if (isClassicTemplate) getString(R.string.work_card_template_classic)
            else getString(R.string.work_card_template_modern)
        val type = if (isClassicTemplate) "classic" else "modern"
        val defaultFileName = "workcard_$type"

        val dialogTitle =
            getString(R.string.work_card_save_title, templateName)
        val hint =
            getString(R.string.text_to_image_filename_hint)

        showFileNameInputDialog(
            title = dialogTitle,
            defaultName = defaultFileName,
            hint = hint
        ) { fileName ->
            proceedWithWorkCardSave(fileName ?: defaultFileName)
        }
    }

    /**
     * Needs an attached fragment, because requireContext throws otherwise, and rejects names
     * containing a sensitive word before any work starts. It then filters the preview into a file
     * on IO and submits that file to imageImportHandlerV2 with the enabled wallpaper formats. The
     * screen closes once a task id comes back.
     */
    private fun proceedWithWorkCardSave(fileName: String) {
        val context = requireContext()
        val sensitiveWordManager = SensitiveWordManager.getInstance(context)
        if (sensitiveWordManager.containsSensitiveWord(fileName)) {
            showToast(getString(R.string.sensitive_word_filename_blocked))
            return
        }

        // Kept in saveJob, so the preview bitmap is not recycled while this job may still read it.
        saveJob = lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过推送工卡")
                return@launch
            }
            try {
                Logger.d(TAG, "========== 📤 开始推送工卡到设备 ==========")

                val isClassicTemplate =
                    selectedTemplateId ==
                        R.drawable.work_card_template_classic_0_320_480_480
                val templateName =
                    if (isClassicTemplate) getString(R.string.work_card_template_classic)
                    else getString(R.string.work_card_template_modern)

                if (!isAdded) return@launch
                getStringSafe(R.string.work_card_saving, templateName)?.let {
                    textTitle.text = it
                }
                // Next stays hidden while saving and is shown again on each failure path below.
                btnNext.visibility = View.GONE

                val filteredFile =
                    withContext(Dispatchers.IO) {
                        // Re-reads the field on the IO thread; if the preview was cleared
                        // meanwhile, the result is null and handled as a save failure.
                        val bitmap = processedPreviewBitmap ?: return@withContext null
                        applyFiltersAndSave(bitmap, fileName)
                    }
                if (!isAdded) return@launch

                if (filteredFile == null) {
                    Logger.e(TAG, "❌ 调整后的工卡保存失败")
                    showToast(R.string.work_card_save_failed)
                    btnNext.visibility = View.VISIBLE
                    textPreviewTitle.text = getWorkCardPreviewTitle(templateName)
                    return@launch
                }

                filteredWorkCardFile = filteredFile
                Logger.d(TAG, "✅ 调整后的工卡已保存: ${filteredFile.absolutePath}")
                Logger.d(
                    TAG,
                    "   调整参数: 灰度=${filterParams.grayscale}, 对比度=${filterParams.contrast}, 亮度=${filterParams.brightness}, 饱和度=${filterParams.saturation}",
                )

                val imageUri = Uri.fromFile(filteredFile)

                val ctx = ctxOrNull() ?: return@launch
                val wallpaperFormatPreference = WallpaperFormatPreference(ctx)
                val enabledFormats = wallpaperFormatPreference.getEnabledFormats()

                Logger.d(TAG, "启用的格式: ${enabledFormats.map { it.storageKey }}")

                // An empty task id counts as a failed submission.
                val taskId = imageImportHandlerV2.startImageImport(
                    imageUri,
                    true,
                    fileName,
                    enabledFormats
                )

                if (!isAdded) return@launch

                if (taskId.isNotEmpty()) {
                    Logger.d(TAG, "========== ✅ 工卡任务已提交到队列: $taskId ==========")
                    showToast(R.string.work_card_task_submitted)
                    safePopBackStack()
                } else {
                    Logger.e(TAG, "❌ 工卡任务提交失败")
                    showToast(R.string.work_card_task_submit_failed)
                    btnNext.visibility = View.VISIBLE
                    textPreviewTitle.text = getWorkCardPreviewTitle(templateName)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 推送工卡异常", e)
                if (isAdded) {
                    showToast(R.string.work_card_push_failed, e.message ?: getString(R.string.empty_string))
                    btnNext.visibility = View.VISIBLE
                    val isClassicTemplate =
                        selectedTemplateId ==
                            R.drawable.work_card_template_classic_0_320_480_480
                    val templateName =
                        if (isClassicTemplate) getString(R.string.work_card_template_classic)
                        else getString(R.string.work_card_template_modern)
                    textPreviewTitle.text = getWorkCardPreviewTitle(templateName)
                }
            }
        }
    }

    /**
     * Runs the filter-and-save block on Dispatchers.IO and returns the written file, or null.
     */
    internal suspend fun applyFiltersAndSave(bitmap: Bitmap, fileName: String): File? {
        return withContext(Dispatchers.IO) { ApplyFiltersAndSaveBlock(fileName, bitmap, this@WorkCardFragment)() }
    }

    /**
     * Passes the dialog's result through unchanged, including null, so the caller decides the
     * fallback name.
     */
    private fun showFileNameInputDialog(
        title: String,
        defaultName: String,
        hint: String,
        onConfirm: (String?) -> Unit
    ) {
        val ctx = ctxOrNull() ?: return
        val dialog = FileNameInputDialog(ctx)
        dialog.setTitle(title)
            .setHint(hint)
            .setDefaultFileName(defaultName)
            .setOnConfirmListener { fileName ->
                onConfirm(fileName)
            }
            .show()
    }

    /**
     * Composes the card at the current profile's size. The template is stretched to the full
     * canvas and drawn first, then the cropped photo is stretched to the scaled photo box and
     * drawn on top at the scaled offset. Returns the saved file, or null when the context is gone,
     * the crop cannot be decoded or anything throws.
     */
    internal suspend fun combineWorkCardInternal(
        croppedUri: Uri,
        templateResId: Int,
        templateConfig: WorkCardTemplateConfig,
    ): File? {
        return withContext(Dispatchers.IO) {
            val ctx = ctxOrNull() ?: return@withContext null
            try {
                val croppedBitmap =
                    ctx.contentResolver.openInputStream(croppedUri)?.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }

                if (croppedBitmap == null) {
                    return@withContext null
                }

                val currentProfile = DeviceDisplayConfig.getCurrentProfile(ctx) ?: DeviceDisplayConfig.getDefaultProfile()
                val workCardWidth = currentProfile.width
                val workCardHeight = currentProfile.height

                val defaultProfile = DeviceDisplayConfig.getDefaultProfile()
                val scaleX = workCardWidth.toFloat() / defaultProfile.width
                val scaleY = workCardHeight.toFloat() / defaultProfile.height

                // Box values scale per axis: with scaleX 1.5 and scaleY 2.0, photoX 10 and photoY
                // 20 land at 15 and 40, and toInt drops any fraction. A size that truncates to 0
                // makes createScaledBitmap throw, and the catch turns that into null.
                val scaledPhotoWidth = (templateConfig.photoWidth * scaleX).toInt()
                val scaledPhotoHeight = (templateConfig.photoHeight * scaleY).toInt()
                val scaledPhotoX = (templateConfig.photoX * scaleX).toInt()
                val scaledPhotoY = (templateConfig.photoY * scaleY).toInt()

                Logger.d(
                    TAG,
                    "📐 设备适配: ${currentProfile.displayName} (${workCardWidth}×${workCardHeight})",
                )
                Logger.d(TAG, "📐 缩放比例: scaleX=$scaleX, scaleY=$scaleY")
                Logger.d(
                    TAG,
                    "📐 照片尺寸: 基准(${templateConfig.photoWidth}×${templateConfig.photoHeight}) → 缩放(${scaledPhotoWidth}×${scaledPhotoHeight})",
                )
                Logger.d(
                    TAG,
                    "📐 照片位置: 基准(${templateConfig.photoX}, ${templateConfig.photoY}) → 缩放(${scaledPhotoX}, ${scaledPhotoY})",
                )
                Logger.d(
                    TAG,
                    "📐 缩放照片: 原始(${croppedBitmap.width}x${croppedBitmap.height}) → 目标(${scaledPhotoWidth}×${scaledPhotoHeight})",
                )

                // Stretches the photo to the box without keeping its aspect ratio, so a box that
                // is not square distorts the square crop.
                val scaledCroppedBitmap =
                    Bitmap.createScaledBitmap(
                        croppedBitmap,
                        scaledPhotoWidth,
                        scaledPhotoHeight,
                        true,
                    )

                val templateBitmap = BitmapFactory.decodeResource(ctx.resources, templateResId)
                Logger.d(
                    TAG,
                    "📐 模板原始尺寸: ${templateBitmap.width}x${templateBitmap.height}",
                )

                val combinedBitmap =
                    Bitmap.createBitmap(
                        workCardWidth,
                        workCardHeight,
                        Bitmap.Config.ARGB_8888,
                    )

                Logger.d(
                    TAG,
                    "📐 工卡画布尺寸: ${workCardWidth}x${workCardHeight}（机型: ${currentProfile.displayName} / ${currentProfile.deviceType}）",
                )

                val canvas = Canvas(combinedBitmap)
                val paint =
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

                val scaledTemplate =
                    Bitmap.createScaledBitmap(
                        templateBitmap,
                        workCardWidth,
                        workCardHeight,
                        true,
                    )
                // The template is drawn first, so the photo drawn next covers it inside the box.
                canvas.drawBitmap(scaledTemplate, 0f, 0f, paint)
                scaledTemplate.recycle()

                canvas.drawBitmap(
                    scaledCroppedBitmap,
                    scaledPhotoX.toFloat(),
                    scaledPhotoY.toFloat(),
                    paint,
                )

                Logger.d(TAG, "🖼️ 绘制照片到工卡:")
                Logger.d(
                    TAG,
                    "   照片尺寸: ${scaledCroppedBitmap.width}x${scaledCroppedBitmap.height}",
                )
                Logger.d(TAG, "   绘制位置: ($scaledPhotoX, $scaledPhotoY)")
                // Saved before the bitmaps are recycled, because compression reads combinedBitmap.
                val combinedFile = saveWorkCardBitmap(combinedBitmap)

                croppedBitmap.recycle()
                scaledCroppedBitmap.recycle()
                templateBitmap.recycle()
                combinedBitmap.recycle()

                Logger.d(TAG, "✅ 工卡合成完成: ${combinedFile?.absolutePath}")
                Logger.d(TAG, "   工卡尺寸: ${workCardWidth}x${workCardHeight}")
                Logger.d(TAG, "   模板原始: ${templateBitmap.width}x${templateBitmap.height}")
                Logger.d(
                    TAG,
                    "   照片区域（缩放后）: ($scaledPhotoX, $scaledPhotoY, ${scaledPhotoWidth}, ${scaledPhotoHeight})",
                )
                Logger.d(TAG, "   缩放后照片: ${scaledCroppedBitmap.width}x${scaledCroppedBitmap.height}")

                return@withContext combinedFile
            } catch (e: Exception) {
                Logger.e(TAG, "工卡合成异常", e)
                return@withContext null
            }
        }
    }

    /**
     * Writes the card as a quality-95 JPEG to WorkCards/work_card_preview.jpg in the app's
     * external pictures storage, overwriting the previous card. It also tries to copy the card
     * into Download/XtPushPaper through MediaStore. Only the app-file step decides the result; a
     * MediaStore failure is logged as a warning.
     */
    private fun saveWorkCardBitmap(bitmap: Bitmap): File? {
        try {
            val ctx = ctxOrNull() ?: return null
            val baseDir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WorkCards")
            if (!baseDir.exists()) {
                baseDir.mkdirs()
            }

            val outputFile = File(baseDir, "work_card_preview.jpg")
            FileOutputStream(outputFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            }

            Logger.d(TAG, "✅ 本地工卡已保存: ${outputFile.absolutePath}")

            try {
                val resolver = ctx.contentResolver
                val contentValues =
                    ContentValues().apply {
                        // Each call inserts a new Downloads entry under Download/XtPushPaper.
                        put(MediaStore.Downloads.DISPLAY_NAME, "work_card_preview.jpg")
                        put(MediaStore.Downloads.MIME_TYPE, "image/jpeg")
                        put(
                            MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/XtPushPaper/",
                        )
                    }

                // A null insert result or a null output stream is turned into an exception, so
                // both end in the same warning.
                val imageUri =
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                        ?: throw IllegalStateException("创建MediaStore条目失败")

                resolver.openOutputStream(imageUri)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                    outputStream.flush()
                } ?: throw IllegalStateException("无法打开MediaStore输出流")

                Logger.d(
                    TAG,
                    "✅ 本地工卡也保存到 Download/XtPushPaper（MediaStore）: $imageUri",
                )
            } catch (e: Exception) {
                Logger.w(
                    TAG,
                    "⚠️ 保存到公共目录失败（权限不足或设备限制），仅保存到应用目录: ${e.message}",
                )
            }

            // Asks the media scanner to index the app-dir file; the null callback means completion
            // is not awaited.
            MediaScannerConnection.scanFile(
                ctx,
                arrayOf(outputFile.absolutePath),
                arrayOf("image/jpeg"),
                null,
            )

            return outputFile
        } catch (e: Exception) {
            Logger.e(TAG, "保存工卡失败", e)
            return null
        }
    }

    /**
     * Progress values encode offset ranges: contrast 0..150 maps to 0.5..2.0, brightness 0..200 to
     * -100..100, grayscale 0..100 to 0..1 and saturation 0..200 to 0..2. The starting positions
     * are the neutral values, matching resetFilterParams.
     */
    private fun setupFilterSeekBars() {
        seekbarGrayscale.max = 100
        seekbarGrayscale.progress = 0
        seekbarContrast.max = 150
        seekbarContrast.progress = 50
        seekbarBrightness.max = 200
        seekbarBrightness.progress = 100
        seekbarSaturation.max = 200
        seekbarSaturation.progress = 100

        val seekBarChangeListener =
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    updateFilterValueDisplay(seekBar, progress)
                    // Labels update on every change, but the params and the preview update only on
                    // user drags, so programmatic resets do not start filter jobs.
                    if (fromUser) {
                        updateFilterParams()
                        applyFiltersToPreview()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            }

        seekbarGrayscale.setOnSeekBarChangeListener(seekBarChangeListener)
        seekbarContrast.setOnSeekBarChangeListener(seekBarChangeListener)
        seekbarBrightness.setOnSeekBarChangeListener(seekBarChangeListener)
        seekbarSaturation.setOnSeekBarChangeListener(seekBarChangeListener)

        updateFilterValueDisplay(seekbarGrayscale, 0)
        updateFilterValueDisplay(seekbarContrast, 50)
        updateFilterValueDisplay(seekbarBrightness, 100)
        updateFilterValueDisplay(seekbarSaturation, 100)
    }

    /**
     * Shows the user-facing value: contrast progress 50 reads 100%, and brightness progress 100
     * reads 0.
     */
    private fun updateFilterValueDisplay(seekBar: SeekBar?, progress: Int) {
        when (seekBar?.id) {
            R.id.seekbar_grayscale -> tvGrayscaleValue.text = "${progress}%"
            R.id.seekbar_contrast -> tvContrastValue.text = "${progress + 50}%"
            R.id.seekbar_brightness -> tvBrightnessValue.text = "${progress - 100}"
            R.id.seekbar_saturation -> tvSaturationValue.text = "${progress}%"
        }
    }

    /**
     * Converts progress to filter values; for example, contrast 50 gives (50+50)/100 = 1.0, and
     * brightness 130 gives 30.
     */
    private fun updateFilterParams() {
        filterParams.grayscale = seekbarGrayscale.progress / 100f
        filterParams.contrast = (seekbarContrast.progress + 50) / 100f
        filterParams.brightness = (seekbarBrightness.progress - 100).toFloat()
        filterParams.saturation = seekbarSaturation.progress / 100f
    }

    /**
     * Cancels the previous preview job and starts a new one, so fast drags keep only the latest
     * result. The bitmap and values are captured on the main thread before switching to IO, so the
     * job works on one consistent set.
     */
    private fun applyFiltersToPreview() {
        filterJob?.cancel()
        val bitmap = processedPreviewBitmap
        val grayscale = filterParams.grayscale
        val contrast = filterParams.contrast
        val brightness = filterParams.brightness
        val saturation = filterParams.saturation
        filterJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (bitmap == null) {
                    Logger.w(TAG, "⚠️ 预览图为空，无法应用滤镜")
                    return@launch
                }

                Logger.d(
                    TAG,
                    "🎨 应用FS滤镜: 灰度=${grayscale}, 对比度=${contrast}, 亮度=${brightness}, 饱和度=${saturation}",
                )

                val filteredBitmap =
                    ImageFilterUtils.applyFilters(
                        bitmap,
                        grayscale,
                        contrast,
                        brightness,
                        saturation,
                    )

                // Switches back to Main to touch the views; if this job was cancelled meanwhile,
                // withContext throws CancellationException, which the catch below logs.
                withContext(Dispatchers.Main) {
                    ApplyFiltersToPreviewBlock(this@WorkCardFragment, filteredBitmap)()
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 应用FS滤镜失败", e)
            }
        }
    }

    /**
     * Moves the seek bars back to neutral without starting a filter job, because these changes are
     * not from the user. It also clears filterParams, cancels pending filtering and shows the
     * unfiltered copy in the slot for the template.
     */
    private fun resetFilterParams() {
        seekbarGrayscale.progress = 0
        seekbarContrast.progress = 50
        seekbarBrightness.progress = 100
        seekbarSaturation.progress = 100
        filterParams.reset()
        filterJob?.cancel()

        processedPreviewBitmap?.let { bitmap ->
            if (
                selectedTemplateId ==
                    R.drawable.work_card_template_classic_0_320_480_480
            ) {
                imgPreview1.setImageBitmap(bitmap)
            } else {
                imgPreview2.setImageBitmap(bitmap)
            }
            Logger.d(TAG, "✅ 已重置FS参数，恢复原始预览图")
        }

        showToast(R.string.work_card_reset_params)
    }

    /**
     * Leaves the preview and returns to template selection, dropping the composed card and its
     * saved-file reference.
     */
    private fun applyInkScreenPreset() {
        if (!isAdded) return

        layoutPreview.visibility = View.GONE
        scrollViewTemplateSelection.visibility = View.VISIBLE
        btnNext.visibility = View.GONE

        getStringSafe(R.string.work_card_select_template_title)?.let { textTitle.text = it }

        filterJob?.cancel()
        val oldPreview = processedPreviewBitmap
        processedPreviewBitmap = null
        // Recycles only when each job is absent or already complete; a cancelled job that is still
        // winding down leaves the old bitmap unrecycled.
        if (filterJob?.isCompleted != false && saveJob?.isCompleted != false) {
            oldPreview?.recycle()
        }
        filteredWorkCardFile = null

        resetFilterParams()

        Logger.d(TAG, "✅ 已重置模板，返回模板选择界面")
        showToast(R.string.work_card_reset_template)
    }

    /**
     * Cancels polling and filtering because lifecycleScope outlives the view, then releases the
     * preview bitmap under the same job check used in applyInkScreenPreset.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hotspotModeJobs.forEach { it.cancel() }
        hotspotModeJobs.clear()

        filterJob?.cancel()
        val oldPreview = processedPreviewBitmap
        processedPreviewBitmap = null
        if (filterJob?.isCompleted != false && saveJob?.isCompleted != false) {
            oldPreview?.recycle()
        }
        filteredWorkCardFile = null
    }
}
