/*
 * Lets the user turn a photo into a device wallpaper. The user picks portrait or landscape, takes
 * or picks a photo, crops it with UCrop to the current display profile's ratio, adjusts grayscale,
 * contrast, brightness and saturation on a live preview, then saves a PNG and submits it through
 * ImageImportHandlerV2. Control runs from a card click to the photo source dialog, then to the
 * camera or gallery launcher, the crop launcher, showPreviewAndFilters, and finally the push
 * button, file name dialog and proceedWithWallpaperSave. selectedOrientation, previewBitmap and
 * filterParams are shared by all these steps, and views must be bound before any listener or
 * preview code touches them.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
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
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flow

/**
 * 壁纸编辑Fragment（简化版）
 * 选择本地照片，调整参数后推送到设备
 */
class WallpaperEditFragment : BaseServiceFragment() {

    companion object {
        private const val TAG = "WallpaperEditFragment"

        /**
         * Takes no arguments; all state starts from the field defaults below and is filled as the
         * user moves through the flow.
         */
        fun newInstance(): WallpaperEditFragment {
            return WallpaperEditFragment()
        }
    }

    /**
     * Holds the unfiltered source for both live previews and the final save. Filter passes read it
     * and create new bitmaps, so resetting can show it again unchanged. It is nulled and recycled
     * by applyInkScreenPreset and onDestroyView, and a null value makes pushWallpaperToDevice
     * refuse to continue.
     */
    internal var previewBitmap: Bitmap? = null // 预览图（用于实时预览和参数调整）
    /**
     * Set only after a successful PNG save in proceedWithWallpaperSave. It is cleared when the
     * orientation is reset or the view is destroyed.
     */
    private var filteredWallpaperFile: File? = null // 调整后的壁纸文件（保存后的）

    /**
     * Set by the crop launcher to UCrop's output file in cacheDir. showPreviewAndFilters reads it,
     * so it must be assigned before that method is called.
     */
    internal var croppedImageUri: Uri? = null // 裁剪后的原始图片URI
    /**
     * Current slider values already converted to filter units by updateFilterParams.
     * applyFiltersToPreview copies them on the main thread, and applyFiltersAndSave reads them
     * when writing the final file.
     */
    internal val filterParams = ImageFilterUtils.FilterParams()

    // 选中的方向：portrait（竖屏）或 landscape（横屏）
    internal var selectedOrientation: String = "portrait"

    // 热点模式监听任务（在 onDestroyView 中取消）
    private val hotspotModeJobs = mutableListOf<Job>()

    // 当前的预览滤镜任务与保存任务
    private var filterJob: Job? = null
    /**
     * Checked together with filterJob before the old preview bitmap is recycled, so a save still
     * reading previewBitmap does not see it recycled under it.
     */
    private var saveJob: Job? = null

    // 图片导入处理器
    private lateinit var imageImportHandler: ImageImportHandlerV2

    // 图片选择器 launcher
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>

    // 相机 launcher
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    /**
     * The camera result carries no image URI because the photo is written to EXTRA_OUTPUT. This
     * field therefore keeps the FileProvider URI so cameraLauncher knows which file to crop.
     */
    private var cameraImageUri: Uri? = null

    // UCrop 裁剪 launcher
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    // 相机权限 launcher
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>

    // 待执行的权限回调（在权限授予后执行）
    private var cameraPermissionCallback: (() -> Unit)? = null

    // UI组件 - 方向选择视图
    private lateinit var tvTitle: TextView
    /**
     * Shown while no preview exists. It is toggled opposite to layoutPreview, so only one of the
     * two screens is visible at a time.
     */
    private lateinit var scrollViewTemplateSelection: View
    private lateinit var cardTemplatePortrait: View
    private lateinit var cardTemplateLandscape: View
    private lateinit var tvPortraitSize: TextView
    private lateinit var tvLandscapeSize: TextView

    // UI组件 - 预览视图
    private lateinit var layoutPreview: View
    /**
     * Only the view matching selectedOrientation is made visible. resetFilterParams and the
     * preview loader write to the same one.
     */
    internal lateinit var imgPreviewPortrait: ImageView
    internal lateinit var imgPreviewLandscape: ImageView
    private lateinit var btnBack: ImageButton
    /**
     * Hidden until a preview loads, hidden again while a save runs, and shown again on any save or
     * submit failure.
     */
    internal lateinit var btnNext: View
    internal lateinit var btnNextText: TextView

    // 滤镜参数控件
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
     * Only inflates the layout; all binding happens in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 使用简化的布局
        return inflater.inflate(R.layout.fragment_wallpaper_edit_simple, container, false)
    }

    /**
     * Views are bound first because initViews attaches listeners and sets text. The import handler
     * is created before super.onViewCreated, so it already exists if the service connects during
     * that call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        initImageImportHandler()
        initLaunchers()
        super.onViewCreated(view, savedInstanceState)
        // 监听热点模式状态
        initHotspotModeListener()
    }

    /**
     * 监听热点模式，并据此更新推送按钮文字
     */
    private fun initHotspotModeListener() {
        // lifecycleScope follows the fragment's lifecycle, not the view's. That is why the job is
        // stored and cancelled in onDestroyView instead of being left to end on its own.
        val job = lifecycleScope.launch {
            // When the fragment is not attached the coroutine ends at once, but its job is still
            // added to the list below.
            val context = safeContext() ?: return@launch
            // This flow polls the mode every second, so the button label follows later mode
            // changes.
            flow {
                watchHotspotMode(context)
            }.collect(HotspotModeCollector(this@WallpaperEditFragment))
        }
        // Every registration adds a job. onDestroyView cancels them all and clears the list, so a
        // recreated view starts with only its own listener.
        hotspotModeJobs.add(job)
    }

    /**
     * If the service connects before initImageImportHandler has built the handler, the
     * isInitialized check skips it and this method never passes the service on.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")

        // 如果ImageImportHandlerV2已经初始化，设置backgroundService
        if (this::imageImportHandler.isInitialized) {
            imageImportHandler.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        }
    }

    /**
     * Binding happens before the isAdded check below, so all lateinit views exist even if the
     * method returns early.
     */
    private fun initViews(view: View) {
        // 方向选择界面
        btnBack = view.findViewById(R.id.btnBack)
        tvTitle = view.findViewById(R.id.tvTitle)
        scrollViewTemplateSelection = view.findViewById(R.id.scrollview_template_selection)
        cardTemplatePortrait = view.findViewById(R.id.card_template_portrait)
        cardTemplateLandscape = view.findViewById(R.id.card_template_landscape)
        tvPortraitSize = view.findViewById(R.id.tv_portrait_size)
        tvLandscapeSize = view.findViewById(R.id.tv_landscape_size)

        // 预览界面
        layoutPreview = view.findViewById(R.id.layout_preview)
        imgPreviewPortrait = view.findViewById(R.id.img_preview_portrait)
        imgPreviewLandscape = view.findViewById(R.id.img_preview_landscape)
        btnNext = view.findViewById(R.id.btn_next)
        btnNextText = view.findViewById(R.id.btn_next_text)

        // 滤镜参数控件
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

        // 设置方向选择界面标题（安全获取字符串资源）
        if (!isAdded) return
        // Because of the isAdded return just above, an unattached fragment gets no title,
        // resolution text or listeners. When getStringSafe yields null, the plain getString result
        // is used instead.
        val selectOrientationText = getStringSafe(R.string.wallpaper_edit_select_orientation_title)
        tvTitle.text = selectOrientationText ?: getString(R.string.wallpaper_edit_select_orientation_title)

        // 更新分辨率显示
        updateResolutionDisplay()

        // 返回按钮（使用安全方法）
        btnBack.setOnClickListener {
            // The back button leaves the screen directly; it does not return from the preview to
            // orientation selection.
            safePopBackStack()
        }

        // 默认隐藏“推送到设备”按钮
        btnNext.visibility = View.GONE

        // 点击推送按钮
        btnNext.setOnClickListener {
            // Reached only once btnNext is visible, which happens after a preview has loaded.
            pushWallpaperToDevice()
        }

        // 点击方向选择卡片
        cardTemplatePortrait.setOnClickListener {
            // The same handler serves both cards, and only the string passed differs.
            selectTemplateAndProceed("portrait")
        }

        cardTemplateLandscape.setOnClickListener {
            selectTemplateAndProceed("landscape")
        }

        // 设置滤镜参数调整监听器
        setupFilterSeekBars()

        // 重置滤镜按钮
        btnResetFilter.setOnClickListener {
            resetFilterParams()
        }

        // 一键墨水屏预设按钮
        btnInkScreenPreset.setOnClickListener {
            applyInkScreenPreset()
        }
    }

    /**
     * 选择方向并进入预览界面
     */
    private fun selectTemplateAndProceed(orientation: String) {
        // Stored before the source dialog opens because the gallery, camera and crop launchers
        // read it later to choose the crop shape.
        selectedOrientation = orientation
        Logger.d(TAG, "✅ 选中方向: $orientation")

        // 视觉反馈：高亮选中的方向
        updateTemplateSelection(orientation)

        // 选择图片来源
        showImageSourceDialog()
    }

    /**
     * 更新模板选择的视觉反馈
     */
    private fun updateTemplateSelection(orientation: String) {
        // 重置所有方向卡片的透明度
        cardTemplatePortrait.alpha = 0.6f
        // Both cards are dimmed first so that picking one orientation after the other leaves only
        // the newest card highlighted.
        cardTemplateLandscape.alpha = 0.6f

        // 高亮选中的方向
        when (orientation) {
            "portrait" -> cardTemplatePortrait.alpha = 1.0f
            "landscape" -> cardTemplateLandscape.alpha = 1.0f
        }
    }

    /**
     * 更新分辨率显示
     */
    private fun updateResolutionDisplay() {
        // With no attached context the size labels keep their layout text. A null current profile
        // falls back to the default profile.
        val context = context ?: return
        val profile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        val w = profile.width
        val h = profile.height

        // 更新竖屏分辨率（显示为 宽×高）
        tvPortraitSize.text = "${w}×${h}"

        // 更新横屏分辨率（显示为 高×宽）
        tvLandscapeSize.text = "${h}×${w}"
    }

    /**
     * 获取壁纸预览标题（包含分辨率）
     * @param orientationName 方向名称
     */
    private fun getWallpaperPreviewTitle(orientationName: String): String {
        // The appended size is always the profile's width×height, in that order, whatever the
        // orientation. Without a context only the base title is returned.
        val baseTitle = getStringSafe(
            R.string.wallpaper_edit_preview_title,
            orientationName
        ) ?: getString(R.string.wallpaper_edit_preview_title, orientationName)
        val context = context ?: return baseTitle
        val profile = DeviceDisplayConfig.getCurrentProfile(context) ?: DeviceDisplayConfig.getDefaultProfile()
        return "$baseTitle (${profile.width}×${profile.height})"
    }

    /**
     * 初始化图片导入处理器
     */
    private fun initImageImportHandler() {
        // Without a context the handler stays uninitialized; onServiceConnected's isInitialized
        // check handles that case.
        val context = context ?: return
        val downloader = FileDownloader(context)
        val manager = DownloadedFileManager(context)
        imageImportHandler = ImageImportHandlerV2(context, downloader, manager)
    }

    /**
     * 初始化 Launcher
     */
    private fun initLaunchers() {
        // 图片选择 launcher
        imagePickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // A successful result with no data URI is only logged, and the user stays on
                    // orientation selection.
                    val uri = result.data?.data
                    if (uri != null) {
                        Logger.d(TAG, "✅ 照片已选择: $uri")
                        // startCrop uses these two numbers only to compare width with height. The
                        // actual crop ratio comes from the display profile.
                        startCrop(uri, if (selectedOrientation == "portrait") 3 else 5, if (selectedOrientation == "portrait") 5 else 3)
                    } else {
                        Logger.w(TAG, "❌ 照片选择失败")
                    }
                }
            }

        // 相机 launcher
        cameraLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // Read from the field set in takePhotoInternal, because the camera's result
                    // intent does not carry the file URI.
                    val imageUri = cameraImageUri
                    if (imageUri != null) {
                        Logger.d(TAG, "✅ 拍照成功: $imageUri")
                        startCrop(imageUri, if (selectedOrientation == "portrait") 3 else 5, if (selectedOrientation == "portrait") 5 else 3)
                    }
                }
            }

        // 相机权限 launcher
        cameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    Logger.d(TAG, "✅ 相机权限已授予，继续启动相机")
                    // The stored callback runs once and is then cleared, so a later grant cannot
                    // start the camera a second time.
                    cameraPermissionCallback?.invoke()
                    cameraPermissionCallback = null
                } else {
                    Logger.w(TAG, "❌ 相机权限被拒绝")
                    // On denial the callback is dropped, so granting the permission later from
                    // settings does not start a capture.
                    cameraPermissionCallback = null
                    // 安全显示权限拒绝提示
                    safeContext()?.let {
                        // getString needs an attached fragment, so the toast is only built when
                        // safeContext returns non-null.
                        showToast(getString(R.string.permission_explanation_camera_detail))
                    }
                }
            }

        // UCrop 裁剪 launcher
        cropLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // A successful crop stores the output URI before calling
                    // showPreviewAndFilters, which reads it from the field.
                    val resultUri = UCrop.getOutput(result.data!!)
                    if (resultUri != null) {
                        Logger.d(
                            TAG,
                            "✅ 裁剪成功: $resultUri ($selectedOrientation)"
                        )
                        croppedImageUri = resultUri
                        // 显示预览并进入滤镜调整
                        showPreviewAndFilters()
                    } else {
                        Logger.e(TAG, "❌ 裁剪结果URI为空")
                        showToast(R.string.work_card_crop_failed)
                    }
                } else if (result.resultCode == UCrop.RESULT_ERROR) {
                    // Only RESULT_OK and UCrop.RESULT_ERROR are handled; a cancelled crop leaves
                    // the screen unchanged without a message.
                    val cropError = UCrop.getError(result.data!!)
                    Logger.e(TAG, "❌ 裁剪失败", cropError)
                    // When the error has no message, the empty_string resource is put into the
                    // formatted toast text.
                    val errorMsg = cropError?.message ?: getString(R.string.empty_string)
                    val errorText =
                        getStringSafe(R.string.work_card_crop_failed_error, errorMsg)
                            ?: getString(R.string.work_card_crop_failed_error, errorMsg)
                    showToast(errorText)
                }
            }
    }

    /**
     * 显示照片来源选择对话框
     */
    private fun showImageSourceDialog() {
        Logger.d(TAG, "显示照片来源选择对话框")

        // The order of these options defines the indexes handled below: 0 is the camera and 1 is
        // the album.
        val options = arrayOf(
            "📷 ${getString(R.string.wallpaper_option_take_photo)}",
            "🖼️ ${getString(R.string.wallpaper_option_from_album)}"
        )

        // The options are built before this check, so getString runs even if the dialog is never
        // shown.
        val ctx = safeContext() ?: return
        val dialog = ActionSheetDialog(ctx)
        dialog.setTitle(getString(R.string.wallpaper_edit_select_photo_title))
            .setOptions(options)
            .setOnOptionClickListener { which ->
                Logger.d(TAG, "选择了选项: $which")
                // Any index other than 0 or 1 is ignored.
                when (which) {
                    0 -> takePhoto()
                    1 -> selectFromAlbum()
                }
            }
            .show()

        Logger.d(TAG, "照片来源选择对话框已显示")
    }

    /**
     * 跳转到相册选择照片
     */
    private fun selectFromAlbum() {
        Logger.d(TAG, "开始从相册选择照片")
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过相册选择")
            return
        }

        try {
            // ACTION_PICK on the external images collection returns a content URI in the result
            // data. That URI is what imagePickerLauncher passes to startCrop.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

            imagePickerLauncher.launch(intent)
            Logger.d(TAG, "已启动相册选择器")
        } catch (e: Exception) {
            // A failure to launch, for example when no activity can handle the intent, only shows
            // a toast and leaves the current state as it was.
            Logger.e(TAG, "启动相册选择器失败", e)
            ctx.getString(R.string.work_card_open_gallery_failed).let { message ->
                showToast(message)
            }
        }
    }

    /**
     * 拍照
     */
    private fun takePhoto() {
        Logger.d(TAG, "开始拍照")
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过拍照流程")
            return
        }

        // 检查相机权限（使用 safeContext）
        if (!PermissionHelper.hasCameraPermission(ctx)) {
            // Without the permission, takePhotoInternal is stored as the callback and runs only
            // after the rationale dialog and a system grant.
            requestCameraPermissionIfNeeded { takePhotoInternal() }
        } else {
            takePhotoInternal()
        }
    }

    /**
     * 启动相机拍照（内部方法，在权限确认后调用）
     */
    private fun takePhotoInternal() {
        Logger.d(TAG, "启动相机拍照")
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过拍照流程")
            return
        }

        try {
            // The intent asks the camera to write into a file created here, not to return a
            // thumbnail.
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = createImageFile()

            if (photoFile != null) {
                Logger.d(TAG, "临时文件创建成功: ${photoFile.absolutePath}")
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws for files outside its configured paths, and the catch below reports that
                // case.
                val photoURI = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    photoFile
                )
                // Stored before launch because cameraLauncher's callback reads this field to find
                // the photo.
                cameraImageUri = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                cameraLauncher.launch(takePictureIntent)
                Logger.d(TAG, "已启动相机")
            } else {
                Logger.e(TAG, "临时文件创建失败")
                ctx.getString(R.string.work_card_create_temp_file_failed).let { message ->
                    showToast(message)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "拍照失败", e)
            val errorMsg = e.message ?: getString(R.string.empty_string)
            ctx.getString(R.string.work_card_take_photo_failed, errorMsg).let { message ->
                showToast(message)
            }
        }
    }

    /**
     * 请求相机权限（如果需要）
     *
     * @param onGranted 权限授予后的回调函数
     */
    private fun requestCameraPermissionIfNeeded(onGranted: () -> Unit) {
        // The callback is saved before the rationale dialog appears. Cancelling the dialog leaves
        // it in place until the next request overwrites it.
        val ctx = safeContext() ?: return
        // 保存回调，在权限授予后执行
        cameraPermissionCallback = onGranted

        val title = getString(R.string.permission_explanation_camera_title)
        val message = getString(R.string.permission_explanation_camera_detail)
        val denyHint = getString(R.string.permission_explanation_denied_hint)
        val fullMessage = message + "\n\n" + denyHint

        // The rationale dialog comes first, and only the positive button starts the system
        // permission request.
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(fullMessage)
            .setPositiveButton(getString(R.string.permission_explanation_continue)) { dialog, _ ->
                dialog.dismiss()
                // 请求拍照权限
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .setCancelable(true)
            .show()
    }

    /**
     * 创建临时文件
     */
    private fun createImageFile(): File? {
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，创建临时文件失败")
            return null
        }
        return try {
            // File.createTempFile adds random characters after the prefix, so two photos taken in
            // the same second still get different files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            // A null result from getExternalFilesDir makes createTempFile fall back to the system
            // temporary directory.
            File.createTempFile(imageFileName, ".jpg", ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        } catch (e: Exception) {
            Logger.e(TAG, "创建临时文件失败", e)
            null
        }
    }

    /**
     * 启动 UCrop 裁剪
     *
     * @param sourceUri 源图片URI
     * @param aspectWidth 宽比例（竖屏为3，横屏为5）
     * @param aspectHeight 高比例（竖屏为5，横屏为3）
     */
    private fun startCrop(sourceUri: Uri, aspectWidth: Int, aspectHeight: Int) {
        try {
            val ctx = safeContext()
            if (ctx == null) {
                Logger.w(TAG, "Fragment未附着，无法启动裁剪")
                return
            }
            val profile = DeviceDisplayConfig.getCurrentProfile(ctx) ?: DeviceDisplayConfig.getDefaultProfile()
            val portraitW = profile.width
            val portraitH = profile.height
            // Orientation is taken only from the comparison, so 3 and 5 give portrait and 5 and 3
            // give landscape.
            val isPortrait = aspectWidth < aspectHeight
            val targetWidth: Int
            val targetHeight: Int
            if (isPortrait) {
                targetWidth = portraitW
                targetHeight = portraitH
            } else {
                // Landscape swaps the profile's dimensions. An 800-wide, 480-high target then
                // becomes the crop size.
                targetWidth = portraitH
                targetHeight = portraitW
            }
            // Reducing by the greatest common divisor gives the smallest whole-number ratio. For
            // example, 480×800 has a divisor of 160 and gives 3:5, while landscape 800×480 gives
            // 5:3.
            val divisor = greatestCommonDivisor(targetWidth, targetHeight)
            val ucropRatioX = targetWidth / divisor
            val ucropRatioY = targetHeight / divisor
            Logger.d(TAG, "启动UCrop裁剪，机型=${profile.displayName}, 模式=${if (isPortrait) "portrait" else "landscape"}, 比例: $ucropRatioX:$ucropRatioY，输出: ${targetWidth}x${targetHeight}")
            // Each crop writes a new file in cacheDir named with the current milliseconds, so
            // earlier crops are not overwritten.
            val outputUri = Uri.fromFile(
                File(ctx.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            )
            // The aspect ratio fixes the crop shape, and withMaxResultSize caps the output at the
            // target pixel size.
            val uCropIntent = UCrop.of(sourceUri, outputUri)
                .withAspectRatio(ucropRatioX.toFloat(), ucropRatioY.toFloat())
                .withMaxResultSize(targetWidth, targetHeight)
                .getIntent(ctx)
            // Grants UCrop's activity access to the source content URI, such as a gallery or
            // FileProvider URI.
            uCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uCropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            cropLauncher.launch(uCropIntent)
        } catch (e: Exception) {
            Logger.e(TAG, "启动UCrop裁剪失败", e)
            val errorMsg = e.message ?: getString(R.string.empty_string)
            showToast(getString(R.string.work_card_start_crop_failed, errorMsg))
        }
    }

    /**
     * 计算两个数的最大公约数
     */
    private fun greatestCommonDivisor(a: Int, b: Int): Int {
        // Euclid's algorithm. For 800 and 480: 800%480=320, 480%320=160, 320%160=0, so the result
        // is 160.
        var x = Math.abs(a)
        var y = Math.abs(b)
        while (y != 0) {
            val temp = x % y
            x = y
            y = temp
        }
        // Both inputs being zero would give 0. Returning 1 keeps the divisions in startCrop from
        // dividing by zero.
        return if (x == 0) 1 else x
    }

    /**
     * 显示预览和滤镜调整界面
     */
    private fun showPreviewAndFilters() {
        // The coroutine runs on the main thread; only decoding moves to IO.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过加载预览")
                return@launch
            }
            try {
                Logger.d(TAG, "========== 📸 开始加载壁纸预览 ==========")

                // 显示加载提示
                val loadingText = getStringSafe(R.string.wallpaper_edit_loading_preview)
                // The loading title is only set when getStringSafe returns text.
                if (loadingText != null) {
                    tvTitle.text = loadingText
                }

                // 在后台线程加载裁剪后的图片
                val bitmap = withContext(Dispatchers.IO) {
                    // A null URI or missing context makes the decoded bitmap null, which leads to
                    // the load-failed toast below.
                    val uri = croppedImageUri ?: return@withContext null
                    val ctx = safeContext() ?: return@withContext null
                    // openInputStream may return null, and decodeStream returns null for data it
                    // cannot decode; both end in the failure branch.
                    ctx.contentResolver.openInputStream(uri)?.use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                }

                // The fragment may have been detached while decoding, so it is checked again
                // before any view is touched.
                if (!isAdded) return@launch

                if (bitmap != null) {
                    // The ImageView gets the decoded bitmap itself, while previewBitmap becomes a
                    // separate mutable ARGB_8888 copy that filter passes read from.
                    Logger.d(TAG, "📐 预览图尺寸: ${bitmap.width}x${bitmap.height}")

                    // 保存原始预览图（用于参数调整）
                    previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

                    // 切换到预览界面
                    scrollViewTemplateSelection.visibility = View.GONE
                    // Switches from orientation selection to the preview screen.
                    layoutPreview.visibility = View.VISIBLE

                    // 显示选中方向的预览
                    if (selectedOrientation == "portrait") {
                        // Only the ImageView for the chosen orientation is shown, and the other is
                        // hidden.
                        imgPreviewPortrait.setImageBitmap(bitmap)
                        imgPreviewPortrait.visibility = View.VISIBLE
                        imgPreviewLandscape.visibility = View.GONE
                    } else {
                        imgPreviewLandscape.setImageBitmap(bitmap)
                        imgPreviewLandscape.visibility = View.VISIBLE
                        imgPreviewPortrait.visibility = View.GONE
                    }

                    // 重置滤镜参数
                    resetFilterParams()

                    // 更新UI（再次检查Fragment状态）
                    if (!isAdded) return@launch
                    // resetFilterParams just above also resets the sliders and shows its reset
                    // toast each time a preview loads.
                    val orientationName = getOrientationLabel()
                    tvTitle.text = getWallpaperPreviewTitle(orientationName)
                    btnNext.visibility = View.VISIBLE

                    // 根据当前模式更新按钮文字
                    val ctx = safeContext()
                    if (ctx != null) {
                        // Chooses the button label once, at load time: push to device in hotspot
                        // mode, otherwise submit as a cloud task.
                        val connectedMode = DeviceEndpointProvider.isHotspotMode(ctx)
                        val buttonTextRes = if (connectedMode) {
                            R.string.wallpaper_edit_push_to_device_button
                        } else {
                            R.string.task_action_submit_cloud_task
                        }
                        btnNextText.text = ctx.getString(buttonTextRes)
                    } else {
                        // Without a context the push label is used only if getStringSafe returns
                        // one; otherwise the layout text stays.
                        val buttonText = getStringSafe(R.string.wallpaper_edit_push_to_device_button)
                        if (buttonText != null) {
                            btnNextText.text = buttonText
                        }
                    }

                    Logger.d(TAG, "========== ✅ 壁纸预览加载完成 ==========")
                } else {
                    Logger.e(TAG, "❌ 预览图加载失败")
                    showToast(R.string.wallpaper_edit_preview_load_failed)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 预览加载异常", e)
                if (isAdded) {
                    val errorMsg = e.message ?: getString(R.string.empty_string)
                    showToast(R.string.wallpaper_edit_preview_load_failed_error, errorMsg)
                }
            }
        }
    }

    /**
     * 推送壁纸到设备
     *
     * 检查预览图是否存在，弹出文件名输入对话框，确认后保存并提交任务
     */
    private fun pushWallpaperToDevice() {
        // 检查预览图是否存在
        if (previewBitmap == null) {
            // Guards the flow: without a loaded preview there is nothing to filter and save.
            Logger.e(TAG, "❌ 预览图不存在，无法推送")
            showToast(R.string.wallpaper_edit_generate_preview_first)
            return
        }

        // The suggested base name follows the orientation, for example "wallpaper_portrait" or
        // "wallpaper_landscape".
        val defaultBaseName = "wallpaper_$selectedOrientation"
        val titleText =
            getString(R.string.wallpaper_edit_save_title, getOrientationLabel())
        // The confirmation object gets the default name and this fragment; the save itself starts
        // in proceedWithWallpaperSave.
        val hintText = getString(R.string.wallpaper_edit_file_name_hint)

        // 显示文件名输入对话框（使用可复用的 FileNameInputDialog）
        showFileNameInputDialog(
            title = titleText,
            defaultBaseName = defaultBaseName,
            hint = hintText,
            // 保存并提交
            onConfirm = PushNameConfirmation(defaultBaseName, this)
        )
    }

    /**
     * 保存壁纸到本地并提交任务到设备
     * @param fileName 用户自定义的文件名（不含扩展名）
     */
    internal fun proceedWithWallpaperSave(fileName: String) {
        // 检查敏感词
        val context = requireContext()
        // A file name containing a sensitive word stops the save before any coroutine starts, and
        // the preview stays as it was.
        if (SensitiveWordManager.getInstance(context).containsSensitiveWord(fileName)) {
            showToast(getString(R.string.sensitive_word_filename_blocked))
            return
        }

        // Kept in saveJob so applyInkScreenPreset can avoid recycling the preview while this save
        // may still read it.
        saveJob = lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过推送壁纸")
                return@launch
            }
            try {
                Logger.d(TAG, "========== 📤 开始推送壁纸到设备 ==========")
                // The label is read before the suspension so the failure branches can restore the
                // preview title.
                val orientationName = getOrientationLabel()
                val savingPortrait = getStringSafe(R.string.wallpaper_edit_saving_portrait)
                    ?: getString(R.string.wallpaper_edit_saving_portrait)
                val savingLandscape = getStringSafe(R.string.wallpaper_edit_saving_landscape)
                    ?: getString(R.string.wallpaper_edit_saving_landscape)
                tvTitle.text = if (selectedOrientation == "portrait") savingPortrait else savingLandscape
                // Hiding the button during the save prevents a second push while this job is
                // running.
                btnNext.visibility = View.GONE

                // 在后台线程应用调整参数并保存
                val filteredFile = withContext(Dispatchers.IO) {
                    // previewBitmap is read when the IO block runs. If it was cleared in the
                    // meantime, the result is null and handled as a save failure.
                    val bitmap = previewBitmap ?: return@withContext null
                    applyFiltersAndSave(bitmap, fileName)
                }

                if (!isAdded) return@launch

                // On a save failure the button and preview title are restored so the user can try
                // again.
                if (filteredFile == null) {
                    Logger.e(TAG, "❌ FS调整后的壁纸保存失败")
                    showToast(R.string.wallpaper_edit_save_failed)
                    btnNext.visibility = View.VISIBLE
                    tvTitle.text = getWallpaperPreviewTitle(orientationName)
                    return@launch
                }

                filteredWallpaperFile = filteredFile
                Logger.d(TAG, "✅ 调整后的壁纸已保存: ${filteredFile.absolutePath}")
                Logger.d(TAG, "📝 保存的文件名: ${filteredFile.name}")

                // The saved PNG is passed as a file URI together with the user's name and the
                // enabled formats.
                val uri = Uri.fromFile(filteredFile)
                Logger.d(TAG, "📝 推送URI: $uri, 文件名: ${filteredFile.name}")

                val ctx = safeContext()
                if (ctx == null) {
                    Logger.w(TAG, "Fragment未附着，无法获取格式设置")
                    return@launch
                }
                // The enabled formats are read from preferences at push time, so changes made in
                // settings apply to the next push.
                val enabledFormats = WallpaperFormatPreference(ctx).getEnabledFormats()
                Logger.d(TAG, "启用的格式: ${enabledFormats.map { it.storageKey }}")

                // An empty task id is treated as a failed submission.
                val taskId = imageImportHandler.startImageImport(uri, true, fileName, enabledFormats)

                if (!isAdded) return@launch

                if (taskId.isNotEmpty()) {
                    Logger.d(TAG, "========== ✅ 壁纸任务已提交到队列: $taskId ==========")
                    showToast(R.string.wallpaper_edit_task_submitted)
                    // After a successful submission the screen closes.
                    safePopBackStack()
                } else {
                    Logger.e(TAG, "❌ 壁纸任务提交失败")
                    showToast(R.string.work_card_task_submit_failed)
                    btnNext.visibility = View.VISIBLE
                    tvTitle.text = getWallpaperPreviewTitle(orientationName)
                }
            } catch (e: Exception) {
                // Any exception in the save or submit restores the button and the title, but only
                // while the fragment is still attached.
                Logger.e(TAG, "❌ 推送壁纸异常", e)
                if (isAdded) {
                    val errorMsg = e.message ?: getString(R.string.empty_string)
                    showToast(R.string.work_card_push_failed, errorMsg)
                    btnNext.visibility = View.VISIBLE
                    tvTitle.text = getWallpaperPreviewTitle(getOrientationLabel())
                }
            }
        }
    }

    /**
     * 在原图上应用当前调整参数并保存为文件
     * @param bitmap 原始预览图
     * @param fileName 用户自定义的文件名（不含扩展名）
     * @return 保存后的文件，失败时返回 null
     */
    internal suspend fun applyFiltersAndSave(bitmap: Bitmap, fileName: String): File? =
        withContext(Dispatchers.IO) {
            // The caller's previewBitmap is not modified; applyFilters returns the filtered image
            // that is written out.
            val ctx = safeContext() ?: return@withContext null
            val filteredBitmap = ImageFilterUtils.applyFilters(
                bitmap,
                filterParams.grayscale,
                filterParams.contrast,
                filterParams.brightness,
                filterParams.saturation
            )
            // 横屏壁纸旋转为设备的竖屏方向
            val outputBitmap = if (selectedOrientation == "landscape") {
                // A landscape image is rotated 90° clockwise before saving, so 800×480 becomes
                // 480×800.
                rotateBitmap90(filteredBitmap)
            } else {
                filteredBitmap
            }
            // The file goes to cacheDir as the given name plus .png, so saving the same name again
            // replaces the earlier file.
            val outputFile = File(ctx.cacheDir, "$fileName.png")
            // PNG is lossless, so the quality value 100 is ignored by compress.
            FileOutputStream(outputFile).use { out ->
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            outputFile
        }

    /**
     * 显示文件名输入对话框
     */
    private fun showFileNameInputDialog(
        title: String,
        defaultBaseName: String,
        hint: String,
        onConfirm: (String) -> Unit
    ) {
        // A null name from the dialog falls back to the default base name, so onConfirm always
        // receives a non-null string.
        val ctx = safeContext() ?: return
        FileNameInputDialog(ctx)
            .setTitle(title)
            .setHint(hint)
            .setDefaultFileName(defaultBaseName)
            .setOnConfirmListener { fileName ->
                onConfirm(fileName ?: defaultBaseName)
            }
            .show()
    }

    /**
     * 设置滤镜参数调整监听器
     */
    private fun setupFilterSeekBars() {
        // 灰度值范围 0-100
        seekbarGrayscale.max = 100
        seekbarGrayscale.progress = 0

        // 对比度：进度 0-150（实际值为 0.5-2.0）
        seekbarContrast.max = 150
        // Contrast progress 50 maps to (50+50)/100 = 1.0, which is neutral.
        seekbarContrast.progress = 50

        // 亮度范围 0-200（实际值为 -100 到 100）
        seekbarBrightness.max = 200
        // Brightness progress 100 maps to 100-100 = 0, which is neutral.
        seekbarBrightness.progress = 100

        // 饱和度范围 0-200
        seekbarSaturation.max = 200
        // Saturation progress 100 maps to 100/100 = 1.0, which is neutral.
        seekbarSaturation.progress = 100

        // One listener serves all four bars and routes by view id to the matching label.
        val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                when (seekBar?.id) {
                    R.id.seekbar_grayscale -> updateFilterValueDisplay(seekBar, progress)
                    R.id.seekbar_contrast -> updateFilterValueDisplay(seekBar, progress)
                    R.id.seekbar_brightness -> updateFilterValueDisplay(seekBar, progress)
                    R.id.seekbar_saturation -> updateFilterValueDisplay(seekBar, progress)
                }

                // Only user drags re-filter the preview. Programmatic progress changes, such as
                // those in resetFilterParams, update the labels only.
                if (fromUser) {
                    // 更新滤镜参数
                    updateFilterParams()
                    // 应用预览
                    applyFiltersToPreview()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }

        // The listener is attached after the initial progress values are set, so those assignments
        // do not update the labels; the explicit calls below do.
        seekbarGrayscale.setOnSeekBarChangeListener(seekBarChangeListener)
        seekbarContrast.setOnSeekBarChangeListener(seekBarChangeListener)
        seekbarBrightness.setOnSeekBarChangeListener(seekBarChangeListener)
        seekbarSaturation.setOnSeekBarChangeListener(seekBarChangeListener)

        // 初始化显示值
        updateFilterValueDisplay(seekbarGrayscale, 0)
        // Each call shows the same value the bar's progress was just set to.
        updateFilterValueDisplay(seekbarContrast, 50)
        updateFilterValueDisplay(seekbarBrightness, 100)
        updateFilterValueDisplay(seekbarSaturation, 100)
    }

    /**
     * 更新滤镜参数显示值
     */
    private fun updateFilterValueDisplay(seekBar: SeekBar?, progress: Int) {
        // Converts progress to the displayed value. For example, contrast progress 30 shows 80%
        // and brightness progress 40 shows -60.
        when (seekBar?.id) {
            R.id.seekbar_grayscale -> {
                // 灰度：0-100%
                tvGrayscaleValue.text = getString(R.string.percentage_format, progress)
            }
            R.id.seekbar_contrast -> {
                // 对比度：0.5-2.0（显示为50%-200%）
                val value = progress + 50
                // The displayed percentage equals the contrast factor times 100, so 80% means a
                // factor of 0.8.
                tvContrastValue.text = getString(R.string.percentage_format, value)
            }
            R.id.seekbar_brightness -> {
                // 亮度：显示为 -100 到 100
                val value = progress - 100
                tvBrightnessValue.text = getString(R.string.number_format, value)
            }
            R.id.seekbar_saturation -> {
                // 饱和度：0-200%
                tvSaturationValue.text = getString(R.string.percentage_format, progress)
            }
        }
    }

    /**
     * 更新滤镜参数值
     */
    private fun updateFilterParams() {
        // 灰度：0-100 -> 0.0-1.0
        filterParams.grayscale = seekbarGrayscale.progress / 100f
        // 对比度：0-150 -> 0.5-2.0
        filterParams.contrast = (seekbarContrast.progress + 50) / 100f
        // 亮度：0-200 -> -100到100
        filterParams.brightness = (seekbarBrightness.progress - 100).toFloat()
        // 饱和度：0-200 -> 0.0-2.0（0-100%表示去饱和，100-200%表示饱和度增强）
        filterParams.saturation = seekbarSaturation.progress / 100f
    }

    /**
     * 应用滤镜到预览图（实时更新）
     */
    private fun applyFiltersToPreview() {
        // 在后台线程执行，避免阻塞UI
        filterJob?.cancel()
        // The values are copied on the main thread so the IO pass uses one consistent set even if
        // the sliders move again. The earlier job was cancelled just above.
        val source = previewBitmap
        val grayscale = filterParams.grayscale
        val contrast = filterParams.contrast
        val brightness = filterParams.brightness
        val saturation = filterParams.saturation
        // Each slider movement starts a new pass on IO and replaces filterJob, so only the latest
        // pass stays referenced.
        filterJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // This happens when sliders move before a preview exists or after it was cleared.
                if (source == null) {
                    Logger.w(TAG, "⚠️ 预览图为空，无法应用滤镜")
                    return@launch
                }
                Logger.d(
                    TAG,
                    "🎨 应用调整参数: 灰度=${grayscale}, 对比度=${contrast}, " +
                            "亮度=${brightness}, 饱和度=${saturation}"
                )

                // 在原图基础上应用滤镜（创建预览图）
                val filteredBitmap = ImageFilterUtils.applyFilters(
                    source,
                    grayscale,
                    contrast,
                    brightness,
                    saturation
                )

                // 更新预览图显示（在主线程）
                withContext(Dispatchers.Main) {
                    // withContext checks for cancellation on entry, so a pass cancelled by a newer
                    // slider move does not deliver its outdated bitmap to the main thread.
                    applyFiltersToPreviewWork(filteredBitmap)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ 应用调整参数失败", e)
            }
        }
    }

    /**
     * 重置滤镜参数
     */
    private fun resetFilterParams() {
        // Setting progress from code triggers the listener with fromUser false, which refreshes
        // the labels without starting a filter pass.
        seekbarGrayscale.progress = 0
        seekbarContrast.progress = 50
        seekbarBrightness.progress = 100
        seekbarSaturation.progress = 100
        // filterParams is reset directly because the listener does not call updateFilterParams for
        // programmatic changes.
        filterParams.reset()

        // 恢复原始预览图（重置滤镜后显示原图）
        if (previewBitmap != null) {
            // The unfiltered previewBitmap goes back into the ImageView for the current
            // orientation.
            if (selectedOrientation == "portrait") {
                imgPreviewPortrait.setImageBitmap(previewBitmap)
            } else {
                imgPreviewLandscape.setImageBitmap(previewBitmap)
            }
            Logger.d(TAG, "✅ 已重置调整参数，恢复原始预览图")
        }

        // Shown on every call, including those from preview loading and applyInkScreenPreset, not
        // only from the reset button.
        showToast(R.string.wallpaper_edit_reset_params)
    }

    /**
     * 一键墨水屏预设：重置方向并回到初始选择界面
     */
    private fun applyInkScreenPreset() {
        // 切换回方向选择界面
        layoutPreview.visibility = View.GONE
        // Returns to orientation selection; the next card click starts the photo flow again.
        scrollViewTemplateSelection.visibility = View.VISIBLE

        // 隐藏下一步按钮（由选择方向后显示）
        btnNext.visibility = View.GONE

        // 恢复标题（使用安全获取）
        val selectTitle =
            getStringSafe(R.string.wallpaper_edit_select_orientation_title)
        if (selectTitle != null) {
            tvTitle.text = selectTitle
        }

        // 清理预览与文件
        filterJob?.cancel()
        // The reference is cleared before recycling, so a save or filter pass that starts later
        // reads null instead of a recycled bitmap.
        val oldPreview = previewBitmap
        previewBitmap = null
        // `!= false` is true when the job is null or completed. The bitmap is recycled only when
        // neither a filter pass nor a save might still be using it.
        if (filterJob?.isCompleted != false && saveJob?.isCompleted != false) {
            oldPreview?.recycle()
        }
        // The saved file is forgotten, but the file itself stays in cacheDir.
        filteredWallpaperFile = null

        // 重置滤镜参数（会恢复为原图，但因为预览已清空，不影响）
        resetFilterParams()

        Logger.d(TAG, "✅ 已重置方向，返回方向选择界面")
        // resetFilterParams just above has already shown its own toast, so the user sees two
        // messages.
        showToast(R.string.wallpaper_edit_reset_orientation_toast)
    }

    /**
     * 获取方向标签（用于显示）
     */
    private fun getOrientationLabel(): String {
        // Any orientation other than "portrait" gets the landscape label.
        return if (selectedOrientation == "portrait") {
            // 竖屏方向标签
            val label = getStringSafe(R.string.wallpaper_edit_orientation_portrait)
                ?: getString(R.string.wallpaper_edit_orientation_portrait)
            label
        } else {
            // 横屏方向标签
            val label = getStringSafe(R.string.wallpaper_edit_orientation_landscape)
                ?: getString(R.string.wallpaper_edit_orientation_landscape)
            label
        }
    }

    /**
     * 对Bitmap进行顺时针旋转90度
     * @param bitmap 原始Bitmap
     * @return 旋转90度后的新Bitmap
     */
    internal fun rotateBitmap90(bitmap: Bitmap): Bitmap {
        // postRotate(90f) rotates clockwise in screen coordinates, and createBitmap swaps width
        // and height.
        val matrix = Matrix().apply {
            postRotate(90f)
        }

        // 创建旋转后的Bitmap
        val rotatedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )

        // For an 800×480 input this logs 800x480 → 480x800. The filter flag set to true smooths
        // the resampling.
        Logger.d(
            TAG,
            "🔄 图片已旋转90度: ${bitmap.width}x${bitmap.height} → ${rotatedBitmap.width}x${rotatedBitmap.height}"
        )

        // Returns a new bitmap and leaves the input unrecycled, so the caller still owns both.
        return rotatedBitmap
    }

    override fun onDestroyView() {
        // super runs first; the hotspot listener jobs are cancelled and cleared after it.
        super.onDestroyView()
        // 取消热点模式监听任务
        hotspotModeJobs.forEach { it.cancel() }
        hotspotModeJobs.clear()
        // 清理资源
        previewBitmap?.recycle()
        previewBitmap = null
        filteredWallpaperFile = null
    }

}
