/*
 * Lets the user pick a portrait or landscape template, take or choose a photo, and crop it with
 * UCrop to the current device profile's aspect ratio. The user then tunes grayscale, contrast,
 * brightness and saturation on a live preview, and the result is saved as a PNG and handed to
 * ImageImportHandlerV2 as an import task. Control passes through chained activity-result
 * launchers: the picker or the camera (the camera gated by the permission launcher) feeds
 * startCrop, the crop result feeds showPreviewAndFilters, and the main button leads through a
 * file-name dialog to proceedWithWallpaperSave. The string selectedOrientation is shared by every
 * stage and compared against "portrait", so most branches treat any other value as landscape.
 * previewBitmap is the unfiltered source for every filtered preview and for the saved file, and
 * filterParams carries the slider values that both paths read.
 */
package com.calnolia.xtplushpaper.fragment

import android.Manifest
import android.content.Context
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
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 壁纸编辑Fragment
 *
 * 功能流程：
 * 1. 用户选择横屏/竖屏模板（UI显示）
 * 2. 拍照或从相册选择照片
 * 3. 使用 UCrop 裁剪（竖屏或横屏，比例按当前机型分辨率计算）
 * 4. 显示预览图和调节控件（灰度/对比度/亮度/饱和度）
 * 5. 用户可拖动Seekbar调整参数，或重置方向重新选择
 * 6. 点击主按钮输入文件名，生成调整后的壁纸并提交任务
 */
class WallpaperEditFragment : BaseServiceFragment() {

    /**
     * TAG labels every Logger call here; newInstance passes no arguments, so each instance starts
     * from its field defaults: portrait orientation, no images and neutral filters.
     */
    companion object {
        private const val TAG = "WallpaperEditFragment"

        fun newInstance(): WallpaperEditFragment {
            return WallpaperEditFragment()
        }
    }

    // UI组件
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView

    // 模板选择Section组件
    private lateinit var scrollViewTemplateSelection: View
    private lateinit var cardTemplatePortrait: View
    private lateinit var cardTemplateLandscape: View

    // 预览Section组件
    private lateinit var layoutPreview: View
    private lateinit var imgPreviewPortrait: ImageView
    private lateinit var imgPreviewLandscape: ImageView
    private lateinit var btnNext: View
    private lateinit var btnNextText: TextView

    // 滤镜控制组件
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

    // 业务逻辑组件
    private lateinit var imageImportHandler: ImageImportHandlerV2

    // 状态管理
    private var selectedOrientation: String = "portrait"  // 默认竖屏
    /**
     * Uri of the file UCrop wrote; set only by a successful crop result and read when the preview
     * is decoded.
     */
    private var croppedImageUri: Uri? = null
    /**
     * Mutable ARGB_8888 copy of the cropped image that is never modified, so each slider change
     * filters from the original rather than from an earlier filtered result. It is recycled and
     * nulled on orientation reset and in onDestroyView, and while it is null pushWallpaperToDevice
     * refuses to continue.
     */
    internal var previewBitmap: Bitmap? = null  // 原始预览图（应用滤镜前）

    // 调整参数后保存的壁纸文件
    private var filteredWallpaperFile: File? = null

    // 暂存相机流程中生成的临时 Uri
    private var cameraImageUri: Uri? = null

    // 相机权限请求
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Action to resume after the CAMERA permission result; it is stored before the explanation
     * dialog, invoked at most once on grant, and cleared on both grant and denial.
     */
    private var cameraPermissionCallback: (() -> Unit)? = null

    // 图片选择和裁剪的launcher
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    // 滤镜参数
    internal val filterParams = ImageFilterUtils.FilterParams()

    //============================================================================
    // 生命周期回调
    //============================================================================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // initViews looks up its ids.
        return inflater.inflate(R.layout.fragment_wallpaper_edit_simple, container, false)
    }

    /**
     * Views, the import handler and the launchers are set up before super.onViewCreated, so these
     * fields are ready before the base class runs its own view setup. onServiceConnected still
     * checks isInitialized because initImageImportHandler returns early without a context.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        initImageImportHandler()
        initLaunchers()

        // 初始化完成后再调用 super
        super.onViewCreated(view, savedInstanceState)

        // 初始化热点模式监听器
        initHotspotModeListener()
    }

    // 热点模式状态变化的监听 Job 列表
    private val hotspotModeJobs = mutableListOf<Job>()

    /**
     * 初始化热点模式监听器
     * 根据热点模式状态更新主按钮文案
     */
    private fun initHotspotModeListener() {
        // The flow emits a single hotspot-mode reading and sets the main button label from it once
        // per view creation. It does not track later mode changes, so showPreviewAndFilters reads
        // the mode again when it reveals the button.
        val job = lifecycleScope.launch {
            // Without a context the coroutine ends and the button keeps the text from the layout.
            val context = safeContext() ?: return@launch
            flow {
                emit(DeviceEndpointProvider.isHotspotMode(context))
            }.collect { isHotspot ->
                btnNextText.text = if (isHotspot) {
                    getString(R.string.wallpaper_edit_push_to_device_button)
                } else {
                    getString(R.string.task_action_submit_cloud_task)
                }
            }
        }
        // The job is kept so onDestroyView can cancel it, because lifecycleScope belongs to the
        // fragment, and a fragment can outlive its view.
        hotspotModeJobs.add(job)
    }

    /**
     * ✅ 重写 onServiceConnected（BaseServiceFragment 模板方法）
     * 服务连接成功后，更新 ImageImportHandlerV2 的 backgroundService 引用
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        // Passes the connected service to the import handler so the handler holds the current
        // reference. This is skipped if the handler was never built, for example when
        // initImageImportHandler ran without a context.
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")

        // 更新 ImageImportHandlerV2 的 backgroundService 引用
        if (::imageImportHandler.isInitialized) {
            imageImportHandler.setBackgroundService(service)
            Logger.d(TAG, "✅ ImageImportHandlerV2的backgroundService已设置")
        }
    }

    //============================================================================
    // View 初始化
    //============================================================================

    private fun initViews(view: View) {
        // 标题栏
        btnBack = view.findViewById(R.id.btnBack)
        tvTitle = view.findViewById(R.id.tvTitle)

        // 模板选择
        scrollViewTemplateSelection = view.findViewById(R.id.scrollview_template_selection)
        cardTemplatePortrait = view.findViewById(R.id.card_template_portrait)
        cardTemplateLandscape = view.findViewById(R.id.card_template_landscape)

        // 预览
        layoutPreview = view.findViewById(R.id.layout_preview)
        imgPreviewPortrait = view.findViewById(R.id.img_preview_portrait)
        imgPreviewLandscape = view.findViewById(R.id.img_preview_landscape)
        btnNext = view.findViewById(R.id.btn_next)
        btnNextText = view.findViewById(R.id.btn_next_text)

        // 滤镜控制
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

        // If the fragment is no longer attached, the view references are bound but no listeners,
        // title or slider ranges are set.
        if (!isAdded) {
            return
        }

        // The getString fallback is used when getStringSafe yields null; it is reached only while
        // attached, which the check above ensures.
        tvTitle.text = getStringSafe(R.string.wallpaper_edit_select_orientation_title) ?: getString(R.string.wallpaper_edit_select_orientation_title)

        btnBack.setOnClickListener { parentFragmentManager.popBackStack() }

        // 预览页主按钮：预览加载完成前隐藏
        btnNext.visibility = View.GONE
        // The button stays hidden until showPreviewAndFilters reveals it, and
        // pushWallpaperToDevice still checks previewBitmap before doing anything.
        btnNext.setOnClickListener {
            pushWallpaperToDevice()
        }

        // 模板选择
        cardTemplatePortrait.setOnClickListener {
            // Each card stores its orientation and opens the photo source sheet at once; tapping
            // the other card later restarts the flow with the new orientation.
            selectTemplateAndProceed("portrait")
        }
        cardTemplateLandscape.setOnClickListener {
            selectTemplateAndProceed("landscape")
        }

        // 滤镜控制
        setupFilterSeekBars()
        // Restores neutral sliders and, once a preview exists, the unfiltered image.
        btnResetFilter.setOnClickListener {
            resetFilterParams()
        }
        // applyInkScreenPreset returns to template selection and discards the preview and the
        // slider settings.
        btnInkScreenPreset.setOnClickListener {
            applyInkScreenPreset()
        }
    }

    /**
     * 选择模板方向并进入裁剪流程
     */
    private fun selectTemplateAndProceed(orientation: String) {
        // The stored value later decides the crop shape, which preview ImageView is used, the
        // saving title, and whether the saved image is rotated.
        selectedOrientation = orientation
        Logger.d(TAG, "✅ 选中方向: $orientation")

        // 更新UI注意：使卡片透明度改变来表示选中
        updateTemplateSelection(orientation)

        // 直接进入照片选择流程
        showImageSourceDialog()
    }

    /**
     * 更新模板选择状态
     */
    private fun updateTemplateSelection(orientation: String) {
        // Both cards are dimmed first so that only the chosen one ends at full opacity; a value
        // other than the two known strings leaves both cards dimmed.
        cardTemplatePortrait.alpha = 0.6f
        cardTemplateLandscape.alpha = 0.6f

        when (orientation) {
            "portrait" -> cardTemplatePortrait.alpha = 1.0f
            "landscape" -> cardTemplateLandscape.alpha = 1.0f
        }
    }

    /**
     * 初始化图片导入处理器
     */
    private fun initImageImportHandler() {
        val ctx = context ?: return
        val fileDownloader = FileDownloader(ctx)
        val deviceFileManager = DownloadedFileManager(ctx)

        // The downloader and file manager are created on each view creation and passed in; the
        // service reference is supplied later by onServiceConnected.
        imageImportHandler = ImageImportHandlerV2(
            ctx,
            fileDownloader,
            deviceFileManager
        )
    }

    /**
     * 初始化activity result launchers
     */
    private fun initLaunchers() {
        // 相册选择器
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // The picker returns the chosen image's Uri in the result intent; a non-OK result
                // such as a cancel is ignored without a message.
                val imageUri = result.data?.data
                if (imageUri != null) {
                    Logger.d(TAG, "✅ 照片已选择: $imageUri")
                    // 进入裁剪流程（竖屏 3:5 或 横屏 5:3）
                    if (selectedOrientation == "portrait") {
                        // The 3,5 and 5,3 pairs only tell startCrop which orientation to use; the
                        // actual crop ratio comes from the device profile.
                        startCrop(imageUri, 3, 5) // 竖屏: 3:5
                    } else {
                        startCrop(imageUri, 5, 3) // 横屏: 5:3
                    }
                } else {
                    Logger.w(TAG, "❌ 照片选择失败")
                }
            }
        }

        // 拍照
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // The camera result is taken from cameraImageUri instead of the result intent,
                // because takePhotoInternal passed that Uri to the camera as EXTRA_OUTPUT.
                val uri = cameraImageUri
                if (uri != null) {
                    Logger.d(TAG, "✅ 拍照成功: $uri")
                    // 进入裁剪流程
                    if (selectedOrientation == "portrait") {
                        startCrop(uri, 3, 5) // 竖屏: 3:5
                    } else {
                        startCrop(uri, 5, 3) // 横屏: 5:3
                    }
                }
            }
        }

        // 相机权限申请
        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                Logger.d(TAG, "✅ 相机权限已授予，继续启动相机")
                // Runs the pending action, here takePhotoInternal, and then clears it so that a
                // later grant cannot run it a second time.
                cameraPermissionCallback?.invoke()
                cameraPermissionCallback = null
            } else {
                Logger.w(TAG, "❌ 相机权限被拒绝")
                cameraPermissionCallback = null
                // The denial toast is shown only while a context exists; the hard-coded text is
                // used when the resource lookup yields null.
                if (safeContext() != null) {
                    val detail = getStringSafe(R.string.permission_explanation_camera_detail)
                        ?: "需要相机权限来拍摄照片"
                    showToast(detail)
                }
            }
        }

        // 裁剪
        cropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // UCrop puts the output Uri into the result intent; on success it becomes
                // croppedImageUri and the preview is loaded from it.
                val resultUri = UCrop.getOutput(result.data!!)
                if (resultUri != null) {
                    Logger.d(TAG, "✅ 裁剪成功: $resultUri ($selectedOrientation)")
                    croppedImageUri = resultUri
                    showPreviewAndFilters()
                } else {
                    Logger.e(TAG, "❌ 裁剪结果URI为空")
                    showToast(R.string.work_card_crop_failed)
                }
            } else if (result.resultCode == UCrop.RESULT_ERROR) {
                // RESULT_ERROR carries a Throwable, and a null message becomes the empty_string
                // resource before it is formatted into the toast. Other result codes, such as a
                // cancelled crop, leave the screen as it was.
                val error = UCrop.getError(result.data!!)
                Logger.e(TAG, "❌ 裁剪失败", error)
                val errorStr = error?.message ?: getString(R.string.empty_string)
                val msg = getStringSafe(R.string.work_card_crop_failed_error, errorStr)
                    ?: getString(R.string.work_card_crop_failed_error, errorStr)
                showToast(msg)
            }
        }
    }

    //============================================================================
    // 照片选择和裁剪
    //============================================================================

    /**
     * 显示照片来源选择对话框
     */
    private fun showImageSourceDialog() {
        Logger.d(TAG, "显示照片来源选择对话框")
        // The option order must match the when below: index 0 is the camera and index 1 is the
        // album.
        val options = arrayOf("📷 ${getString(R.string.wallpaper_option_take_photo)}", "🖼️ ${getString(R.string.wallpaper_option_from_album)}")
        val ctx = safeContext() ?: return

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.wallpaper_edit_select_photo_title))
            .setOptions(*options)
            .setOnOptionClickListener { position ->
                Logger.d(TAG, "选择了选项: $position")
                when (position) {
                    0 -> takePhoto()
                    1 -> selectFromAlbum()
                }
            }
            .show()

        Logger.d(TAG, "照片来源选择对话框已显示")
    }

    /**
     * 从相册选择照片
     */
    private fun selectFromAlbum() {
        Logger.d(TAG, "开始从相册选择照片")
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过相册选择")
            return
        }

        try {
            // ACTION_PICK on the external images collection; the launch is wrapped because
            // starting an activity throws when no app can handle the intent.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            imagePickerLauncher.launch(intent)
            Logger.d(TAG, "已启动相册选择器")
        } catch (e: Exception) {
            Logger.e(TAG, "启动相册选择器失败", e)
            showToast(ctx.getString(R.string.work_card_open_gallery_failed))
        }
    }

    /**
     * 拍照 - 先申请相机权限，再启动相机
     */
    private fun takePhoto() {
        Logger.d(TAG, "开始拍照")
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过拍照流程")
            return
        }

        // Without permission, the explanation dialog runs first and takePhotoInternal is queued as
        // the callback; otherwise the camera starts immediately.
        if (!PermissionHelper.hasCameraPermission(ctx)) {
            requestCameraPermissionIfNeeded {
                takePhotoInternal()
            }
            return
        }
        takePhotoInternal()
    }

    /**
     * 实际启动相机拍照（权限已就绪）
     */
    private fun takePhotoInternal() {
        Logger.d(TAG, "启动相机拍照")
        val ctx = safeContext()
        if (ctx == null) {
            Logger.w(TAG, "Fragment未附着，跳过拍照流程")
            return
        }

        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = createImageFile()

            if (photoFile != null) {
                Logger.d(TAG, "临时文件创建成功: ${photoFile.absolutePath}")
                // The temp file is exposed through FileProvider under the authority packageName +
                // ".fileprovider". The camera writes the full-size image to this Uri, which is
                // kept in cameraImageUri for the result callback.
                cameraImageUri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    photoFile
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                cameraLauncher.launch(intent)
                Logger.d(TAG, "已启动相机")
            } else {
                Logger.e(TAG, "临时文件创建失败")
                showToast(ctx.getString(R.string.work_card_create_temp_file_failed))
            }
        } catch (e: Exception) {
            // Catches FileProvider failures, such as a file outside the configured paths, as well
            // as launch errors; the message, or empty_string when it is null, goes into the toast.
            Logger.e(TAG, "拍照失败", e)
            val errorStr = e.message ?: getString(R.string.empty_string)
            showToast(ctx.getString(R.string.work_card_take_photo_failed, errorStr))
        }
    }

    /**
     * 请求相机权限（带说明对话框）
     */
    private fun requestCameraPermissionIfNeeded(onGranted: () -> Unit) {
        val ctx = safeContext() ?: return
        // The callback is stored before the dialog so the permission result can resume the action;
        // Cancel only dismisses the dialog and never launches the request.
        cameraPermissionCallback = onGranted

        val title = getStringSafe(R.string.permission_explanation_camera_title) ?: "相机权限"
        val msg = getStringSafe(R.string.permission_explanation_camera_detail) 
            ?: "• 拍摄照片\n• 用于创建壁纸\n\n我们仅在您主动点击拍照按钮时使用相机，不会在后台访问相机。"
        val hint = getStringSafe(R.string.permission_explanation_denied_hint)
            ?: "如果您拒绝授权，相关功能将无法使用，您可以在系统设置中开启权限"
        // The detail text and the denial hint are joined with a blank line between them.
        val fullMsg = "$msg\n\n$hint"

        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(fullMsg)
            .setPositiveButton(getStringSafe(R.string.permission_explanation_continue) ?: "继续") { dialog, _ ->
                dialog.dismiss()
                // The system permission request starts only after the user accepts the
                // explanation.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(getStringSafe(R.string.common_cancel) ?: "取消", null)
            .setCancelable(true)
            .show()
    }

    /**
     * 创建临时图片文件（仅用于拍照）
     */
    private fun createImageFile(): File? {
        val ctx = safeContext() ?: run {
            Logger.w(TAG, "Fragment未附着，创建临时文件失败")
            return null
        }
        return try {
            // The timestamp keeps file names readable; createTempFile adds its own generated
            // digits before the .jpg suffix, so two photos taken in the same second still get
            // distinct files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            // getExternalFilesDir can return null when external storage is unavailable, and
            // createTempFile then uses the default temporary directory.
            val storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: Exception) {
            Logger.e(TAG, "创建临时文件失败", e)
            null
        }
    }

    /**
     * 使用 uCrop 启动裁剪流程。
     * 裁剪比例和输出尺寸按当前机型分辨率计算。
     * @param aspectX 与 aspectY 比较，aspectX < aspectY 表示竖屏
     * @param aspectY 与 aspectX 比较，aspectX >= aspectY 表示横屏
     */
    private fun startCrop(sourceUri: Uri, aspectX: Int, aspectY: Int) {
        try {
            val ctx = safeContext()
            if (ctx == null) {
                Logger.w(TAG, "Fragment未附着，无法启动裁剪")
                return
            }

            // Uses the default profile when no current profile is returned.
            val currentProfile = DeviceDisplayConfig.getCurrentProfile(ctx)
                ?: DeviceDisplayConfig.getDefaultProfile()
            val baseWidth = currentProfile.width
            val baseHeight = currentProfile.height
            // Only the comparison of aspectX and aspectY is used here; their values never reach
            // UCrop.
            val isPortrait = aspectX < aspectY
            // Landscape swaps the profile's dimensions. Example: a 1080x1920 profile gives a
            // 1080x1920 target for portrait and 1920x1080 for landscape.
            val outputWidth = if (isPortrait) baseWidth else baseHeight
            val outputHeight = if (isPortrait) baseHeight else baseWidth
            // Dividing both sides by their GCD gives the smallest whole-number ratio: 1080 and
            // 1920 share 120, so portrait crops at 9:16 and landscape at 16:9.
            val divisor = greatestCommonDivisor(outputWidth, outputHeight)
            val ratioX = outputWidth / divisor
            val ratioY = outputHeight / divisor

            Logger.d(
                TAG,
                "启动UCrop裁剪，机型=${currentProfile.displayName}, 模式=${if (isPortrait) "portrait" else "landscape"}, " +
                    "比例: $ratioX:$ratioY，输出: ${outputWidth}x$outputHeight"
            )
            // A millisecond timestamp gives each crop its own cache file, so a new crop never
            // overwrites the file of a previous one.
            val destinationUri = Uri.fromFile(File(ctx.cacheDir, "cropped_${System.currentTimeMillis()}.jpg"))
            // The aspect ratio fixes the crop frame, and withMaxResultSize caps the output at the
            // target size, 1080x1920 for portrait in the example above.
            val options = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(ratioX.toFloat(), ratioY.toFloat())
                .withMaxResultSize(outputWidth, outputHeight)
            val uCropIntent = options.getIntent(ctx)
            cropLauncher.launch(uCropIntent)
        } catch (e: Exception) {
            // Failures in reading the profile or building the UCrop intent are reported as a toast
            // instead of propagating.
            Logger.e(TAG, "启动UCrop裁剪失败", e)
            val errorStr = e.message ?: getString(R.string.empty_string)
            showToast(getString(R.string.work_card_start_crop_failed, errorStr))
        }
    }

    /**
     * Euclid's algorithm on absolute values. Example: (1920, 1080) → (1080, 840) → (840, 240) →
     * (240, 120) → (120, 0), which returns 120. When both inputs are 0 it returns 1, so the
     * caller's divisions never divide by zero.
     */
    private fun greatestCommonDivisor(a: Int, b: Int): Int {
        var x = Math.abs(a)
        var y = Math.abs(b)
        while (y != 0) {
            val next = x % y
            x = y
            y = next
        }
        return if (x == 0) 1 else x
    }

    //============================================================================
    // 预览和滤镜
    //============================================================================

    /**
     * 显示预览图和滤镜控制
     *
     * 流程：
     * 1. 加载裁剪后的图片
     * 2. 保存 ARGB_8888 可变副本作为原始预览图
     * 3. 显示预览和滤镜控制面板
     */
    private fun showPreviewAndFilters() {
        // The coroutine runs on lifecycleScope's main dispatcher; only the decode moves to IO, so
        // every view update happens on the main thread.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过加载预览")
                return@launch
            }
            try {
                Logger.d(TAG, "========== 📸 开始加载壁纸预览 ==========")
                getStringSafe(R.string.wallpaper_edit_loading_preview)?.let { tvTitle.text = it }

                // 加载裁剪后的图片
                val bitmap = withContext(Dispatchers.IO) {
                    // A null croppedImageUri, a missing context, an unreadable stream or an
                    // undecodable image all produce null, which is handled below as a load
                    // failure.
                    val uri = croppedImageUri ?: return@withContext null
                    val ctx = safeContext() ?: return@withContext null
                    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }

                // Attachment is checked again because the fragment may have been detached while
                // the decode ran.
                if (!isAdded) return@launch

                if (bitmap == null) {
                    Logger.e(TAG, "❌ 预览图加载失败")
                    showToast(R.string.wallpaper_edit_preview_load_failed)
                    return@launch
                }

                Logger.d(TAG, "📐 预览图尺寸: ${bitmap.width}x${bitmap.height}")
                // The mutable copy becomes the filter source; the decoded bitmap itself is what
                // the ImageView shows first.
                previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

                // 隐藏方向选择，显示预览
                scrollViewTemplateSelection.visibility = View.GONE
                layoutPreview.visibility = View.VISIBLE

                // 显示预览图
                if (selectedOrientation == "portrait") {
                    imgPreviewPortrait.setImageBitmap(bitmap)
                    imgPreviewPortrait.visibility = View.VISIBLE
                    imgPreviewLandscape.visibility = View.GONE
                } else {
                    imgPreviewLandscape.setImageBitmap(bitmap)
                    imgPreviewLandscape.visibility = View.VISIBLE
                    imgPreviewPortrait.visibility = View.GONE
                }

                // 重置滤镜
                resetFilterParams()

                // resetFilterParams, called just above, returns the sliders to neutral, swaps the
                // ImageView to previewBitmap and shows its reset toast; attachment is checked
                // again before the title and button change.
                if (!isAdded) return@launch

                // 显示处理按钮
                val orientationName = getOrientationLabel()
                getStringSafe(R.string.wallpaper_edit_preview_title, orientationName)?.let { tvTitle.text = it }
                btnNext.visibility = View.VISIBLE

                // The hotspot check is repeated so the button label matches the current mode when
                // the button appears; without a context the push-to-device text is used.
                val ctxPush = safeContext()
                if (ctxPush != null) {
                    btnNextText.text = ctxPush.getString(
                        if (DeviceEndpointProvider.isHotspotMode(ctxPush)) {
                            R.string.wallpaper_edit_push_to_device_button
                        } else {
                            R.string.task_action_submit_cloud_task
                        }
                    )
                } else {
                    getStringSafe(R.string.wallpaper_edit_push_to_device_button)?.let { btnNextText.text = it }
                }

                Logger.d(TAG, "========== ✅ 壁纸预览加载完成 ==========")

            } catch (e: Exception) {
                // Any exception from the decode, the copy or the view updates ends here; the toast
                // appears only while still attached.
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
     * 检查预览图是否存在，然后弹出文件名输入对话框，确认后开始保存和提交
     */
    private fun pushWallpaperToDevice() {
        // Blocks pushing when no preview was loaded or the preview was cleared by the orientation
        // reset.
        if (previewBitmap == null) {
            Logger.e(TAG, "❌ 预览图不存在，无法推送")
            showToast(R.string.wallpaper_edit_generate_preview_first)
            return
        }

        val orientationLabel = getOrientationLabel()
        // The default base name is wallpaper_portrait or wallpaper_landscape;
        // proceedWithWallpaperSave receives whatever name the dialog confirms.
        val defaultFileName = "wallpaper_$selectedOrientation"

        showFileNameInputDialog(
            title = getString(R.string.wallpaper_edit_save_title, orientationLabel),
            defaultBaseName = defaultFileName,
            hint = getString(R.string.wallpaper_edit_file_name_hint)
        ) { fileName ->
            proceedWithWallpaperSave(fileName)
        }
    }

    /**
     * 处理壁纸保存
     */
    private fun proceedWithWallpaperSave(fileName: String) {
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(TAG, "Fragment未附着，跳过推送壁纸")
                return@launch
            }
            try {
                Logger.d(TAG, "========== 📤 开始推送壁纸到设备 ==========")

                val orientationLabel = getOrientationLabel()
                val savingPortrait = getStringSafe(R.string.wallpaper_edit_saving_portrait)
                    ?: getString(R.string.wallpaper_edit_saving_portrait)
                val savingLandscape = getStringSafe(R.string.wallpaper_edit_saving_landscape)
                    ?: getString(R.string.wallpaper_edit_saving_landscape)
                // The title shows the saving state, and the button is hidden so it cannot be
                // pressed again until a failure path shows it again.
                tvTitle.text = if (selectedOrientation == "portrait") savingPortrait else savingLandscape
                btnNext.visibility = View.GONE

                // Filtering, rotation and PNG encoding run on IO; if previewBitmap was cleared in
                // the meantime the result is null and is treated as a save failure.
                val filteredFile = withContext(Dispatchers.IO) {
                    val bitmap = previewBitmap ?: return@withContext null
                    applyFiltersAndSave(bitmap, fileName)
                }

                if (!isAdded) return@launch

                if (filteredFile == null) {
                    Logger.e(TAG, "❌ FS调整后的壁纸保存失败")
                    showToast(R.string.wallpaper_edit_save_failed)
                    btnNext.visibility = View.VISIBLE
                    getStringSafe(R.string.wallpaper_edit_preview_title, orientationLabel)?.let { tvTitle.text = it }
                    return@launch
                }

                // ✅ 保存为成员变量
                filteredWallpaperFile = filteredFile

                Logger.d(TAG, "✅ 调整后的壁纸已保存: ${filteredFile.absolutePath}")
                Logger.d(TAG, "📝 保存的文件名: ${filteredFile.name}")

                // A file Uri pointing to the cache PNG is passed on; the file's name is the
                // confirmed name plus .png.
                val uri = Uri.fromFile(filteredFile)
                val actualFileName = filteredFile.name
                Logger.d(TAG, "📝 推送URI: $uri, 文件名: $actualFileName")

                val carouselCtx = safeContext()
                // Without a context the method stops after the file is saved, and no task is
                // submitted.
                if (carouselCtx == null) {
                    Logger.w(TAG, "Fragment未附着，无法获取格式设置")
                    return@launch
                }

                // 获取用户设置的启用格式
                val formatPreference = WallpaperFormatPreference(carouselCtx)
                val enabledFormats = formatPreference.getEnabledFormats()
                val enabledFormatNames = enabledFormats.map { it.storageKey }
                Logger.d(TAG, "启用的格式: $enabledFormatNames")

                // 提交图片导入任务
                val taskId = imageImportHandler.startImageImport(
                    uri,
                    true,
                    fileName,
                    enabledFormats
                )

                if (!isAdded) return@launch

                if (taskId.isNotEmpty()) {
                    Logger.d(TAG, "========== ✅ 壁纸任务已提交到队列: $taskId ==========")
                    showToast(R.string.wallpaper_edit_task_submitted)

                    // 返回上一页面
                    parentFragmentManager.popBackStack()
                } else {
                    Logger.e(TAG, "❌ 壁纸任务提交失败")
                    showToast(R.string.work_card_task_submit_failed)
                    btnNext.visibility = View.VISIBLE
                    getStringSafe(R.string.wallpaper_edit_preview_title, orientationLabel)?.let { tvTitle.text = it }
                }

            } catch (e: Exception) {
                // Exceptions from saving or submitting restore the button and the preview title so
                // the user can try again.
                Logger.e(TAG, "❌ 推送壁纸异常", e)
                if (isAdded) {
                    val errorMsg = e.message ?: getString(R.string.empty_string)
                    showToast(R.string.work_card_push_failed, errorMsg)
                    btnNext.visibility = View.VISIBLE
                    getStringSafe(R.string.wallpaper_edit_preview_title, getOrientationLabel())?.let { tvTitle.text = it }
                }
            }
        }
    }

    /**
     * 将当前调整参数应用到图片并保存为文件
     */
    private suspend fun applyFiltersAndSave(bitmap: Bitmap, fileName: String): File? = withContext(Dispatchers.IO) {
        // The image is filtered from the unfiltered source with the current filterParams, so the
        // saved image matches the last preview settings.
        val ctx = safeContext() ?: return@withContext null
        val filtered = ImageFilterUtils.applyFilters(
            bitmap,
            filterParams.grayscale,
            filterParams.contrast,
            filterParams.brightness,
            filterParams.saturation
        )
        // 横屏壁纸旋转后保存
        val output = if (selectedOrientation == "landscape") rotateBitmap90(filtered) else filtered
        // Landscape output was rotated 90° clockwise just above, so a 1920x1080 crop is written as
        // 1080x1920. The file goes to cacheDir as fileName.png, and an existing file with that
        // name is overwritten.
        val file = File(ctx.cacheDir, "$fileName.png")
        // PNG is lossless, so the quality value 100 does not change the encoded pixels.
        FileOutputStream(file).use { output.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file
    }

    /**
     * 展示文件名输入对话框的通用方法
     */
    private fun showFileNameInputDialog(
        title: String,
        defaultBaseName: String,
        hint: String,
        onConfirm: (String) -> Unit
    ) {
        // When detached, no dialog is shown and onConfirm is never called.
        val ctx = safeContext() ?: return
        val dialog = FileNameInputDialog(ctx)
            .setTitle(title)
            .setHint(hint)
            .setDefaultFileName(defaultBaseName)
            .setOnConfirmListener { fileName -> onConfirm(fileName) }

        dialog.show()
    }

    /**
     * 设置滤镜 SeekBars
     */
    private fun setupFilterSeekBars() {
        // 灰度: 0-100
        seekbarGrayscale.max = 100
        seekbarGrayscale.progress = 0

        // 对比度: 0-150 (显示值 50%-200%)
        // 中心是 50 (显示100%)
        seekbarContrast.max = 150
        // The contrast parameter is (progress + 50) / 100, so progress 50 gives 1.0 and progress
        // 150 gives 2.0; this offset must stay the same in updateFilterParams and
        // updateFilterValueDisplay.
        seekbarContrast.progress = 50  // 对应 1.0 (100%)

        // 亮度: 0-200 (显示值 -100 到 +100)
        // 中心是 100 (显示0)
        seekbarBrightness.max = 200
        // The brightness parameter is progress minus 100: progress 100 gives 0 and progress 30
        // gives -70.
        seekbarBrightness.progress = 100  // 对应 0 (中心)

        // 饱和度: 0-200，中心100%
        seekbarSaturation.max = 200
        // The saturation parameter is progress / 100: progress 100 gives 1.0, 0 gives 0.0 and 200
        // gives 2.0.
        seekbarSaturation.progress = 100  // 对应 1.0 (100%)

        // 设置进度变化监听
        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateFilterValueDisplay(seekBar, progress)
                // One listener serves all four bars. The label always updates, but the parameters
                // and preview change only on user drags, so programmatic resets start no filter
                // jobs.
                if (fromUser) {
                    updateFilterParams()
                    applyFiltersToPreview()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }

        seekbarGrayscale.setOnSeekBarChangeListener(seekBarListener)
        seekbarContrast.setOnSeekBarChangeListener(seekBarListener)
        seekbarBrightness.setOnSeekBarChangeListener(seekBarListener)
        seekbarSaturation.setOnSeekBarChangeListener(seekBarListener)

        // 初始化显示值
        updateFilterValueDisplay(seekbarGrayscale, 0)
        // The labels are set by hand because the progress values were assigned before the listener
        // was attached, so no change callback ran for them.
        updateFilterValueDisplay(seekbarContrast, 50)
        updateFilterValueDisplay(seekbarBrightness, 100)
        updateFilterValueDisplay(seekbarSaturation, 100)
    }

    /**
     * 更新滤镜值显示
     */
    private fun updateFilterValueDisplay(seekBar: SeekBar?, progress: Int) {
        // Dispatch is by view id; a null or unknown seek bar matches no branch and changes
        // nothing.
        when (seekBar?.id) {
            R.id.seekbar_grayscale -> {
                tvGrayscaleValue.text = "${progress}%"
            }
            R.id.seekbar_contrast -> {
                // 对比度: 0-150 映射到 50%-200%，中心100%
                val displayValue = progress + 50  // 50->100, 150->200
                tvContrastValue.text = "${displayValue}%"
            }
            R.id.seekbar_brightness -> {
                // 亮度: 0-200 映射到 -100 到 +100，中心是100
                val displayValue = progress - 100  // 100->0, 0->-100, 200->+100
                tvBrightnessValue.text = "$displayValue"
            }
            R.id.seekbar_saturation -> {
                // 饱和度: 0-200，中心100%
                tvSaturationValue.text = "${progress}%"
            }
        }
    }

    /**
     * 更新滤镜参数
     */
    private fun updateFilterParams() {
        // All four bars are read every time, so any single drag refreshes every parameter.
        // Example: grayscale 40, contrast 100, brightness 130 and saturation 150 give 0.4, 1.5, 30
        // and 1.5.
        filterParams.grayscale = seekbarGrayscale.progress / 100.0f
        filterParams.contrast = (seekbarContrast.progress + 50) / 100.0f  // 0-150 -> 0.5-2.0
        filterParams.brightness = seekbarBrightness.progress - 100        // 0-200 -> -100 to +100
        filterParams.saturation = seekbarSaturation.progress / 100.0f    // 0-200 -> 0-2.0
    }

    /**
     * 应用滤镜到预览图（实时预览）
     * 这个方法应用滤镜，但不保存到 filteredWallpaperFile
     * 只有在点击"推送到设备"时才会保存
     */
    private fun applyFiltersToPreview() {
        // Each user progress event launches its own IO coroutine that filters the whole
        // previewBitmap and then posts the result to the ImageView for the current orientation on
        // the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (previewBitmap == null) {
                    Logger.w(TAG, "⚠️ 预览图为空，无法应用滤镜")
                    return@launch
                }

                Logger.d(TAG, "🎨 应用调整参数: 灰度=${filterParams.grayscale}, 对比度=${filterParams.contrast}, " +
                        "亮度=${filterParams.brightness}, 饱和度=${filterParams.saturation}")

                // 应用各种滤镜效果，生成临时预览（不保存到文件）
                val filteredBitmap = ImageFilterUtils.applyFilters(
                    previewBitmap!!,
                    filterParams.grayscale,
                    filterParams.contrast,
                    filterParams.brightness,
                    filterParams.saturation
                )

                // 回到主线程显示预览
                withContext(Dispatchers.Main) {
                    if (selectedOrientation == "portrait") {
                        imgPreviewPortrait.setImageBitmap(filteredBitmap)
                    } else {
                        imgPreviewLandscape.setImageBitmap(filteredBitmap)
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, and the preview keeps showing its previous image.
                Logger.e(TAG, "❌ 应用调整参数失败", e)
            }
        }
    }

    /**
     * 重置滤镜参数到默认值（中立状态）
     * 恢复为原始预览图和默认调整参数
     */
    private fun resetFilterParams() {
        // Setting progress in code calls onProgressChanged with fromUser false, which refreshes
        // the labels but not filterParams; filterParams.reset() below sets the parameter values
        // directly.
        seekbarGrayscale.progress = 0
        seekbarContrast.progress = 50      // 50 对应 100% (中立值)
        seekbarBrightness.progress = 100   // 100 对应 0 (中立值)
        seekbarSaturation.progress = 100   // 100 对应 100% (中立值)
        filterParams.reset()

        // 恢复为原始预览图
        if (previewBitmap != null) {
            // Before a preview exists only the sliders and parameters change.
            if (selectedOrientation == "portrait") {
                imgPreviewPortrait.setImageBitmap(previewBitmap)
            } else {
                imgPreviewLandscape.setImageBitmap(previewBitmap)
            }
            Logger.d(TAG, "✅ 已重置调整参数，恢复原始预览图")
        }
        // The toast appears on every call, including the call made when a preview first loads.
        showToast(R.string.wallpaper_edit_reset_params)
    }

    /**
     * 重置方向，返回初始方向选择界面
     */
    private fun applyInkScreenPreset() {
        // 隐藏预览，显示模板选择
        layoutPreview.visibility = View.GONE
        // The screen returns to template selection without reopening the photo source sheet;
        // tapping a card starts the flow again.
        scrollViewTemplateSelection.visibility = View.VISIBLE
        btnNext.visibility = View.GONE

        // 恢复标题
        getStringSafe(R.string.wallpaper_edit_select_orientation_title)?.let { tvTitle.text = it }

        // 清除之前的预览图
        previewBitmap?.recycle()
        // The bitmap is recycled before the reference is dropped; after this,
        // pushWallpaperToDevice refuses until a new crop has been previewed.
        previewBitmap = null

        // 清除已保存的壁纸文件
        filteredWallpaperFile = null

        // 重置调整参数
        resetFilterParams()

        // resetFilterParams above runs with previewBitmap already null, so it only resets the
        // sliders and shows its own toast before this one.
        Logger.d(TAG, "✅ 已重置方向，返回方向选择界面")
        showToast(R.string.wallpaper_edit_reset_orientation_toast)
    }

    /**
     * 获取当前选中方向的本地化标签
     */
    private fun getOrientationLabel(): String {
        // Any value other than "portrait" yields the landscape label.
        return if (selectedOrientation == "portrait")
            getStringSafe(R.string.wallpaper_edit_orientation_portrait) ?: getString(R.string.wallpaper_edit_orientation_portrait)
        else
            getStringSafe(R.string.wallpaper_edit_orientation_landscape) ?: getString(R.string.wallpaper_edit_orientation_landscape)
    }

    /**
     * 将图片顺时针旋转90度
     */
    private fun rotateBitmap90(source: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(90f)  // 顺时针旋转90度

        // createBitmap with the rotation matrix returns a new bitmap with width and height
        // swapped, so 1920x1080 becomes 1080x1920; filter=true smooths the sampling, and the
        // source bitmap is not modified.
        val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        Logger.d(TAG, "🔄 图片已旋转90度: ${source.width}x${source.height} → ${rotated.width}x${rotated.height}")
        return rotated
    }

    //============================================================================
    // 生命周期清理
    //============================================================================

    override fun onDestroyView() {
        super.onDestroyView()
        // 清理热点模式监听任务
        hotspotModeJobs.forEach { it.cancel() }
        // The jobs are cancelled and the list is cleared, so the next view creation starts with
        // only its own listener job.
        hotspotModeJobs.clear()
        // 清理预览图
        previewBitmap?.recycle()
        // recycle releases the pixel memory, and the field is nulled so later calls see no preview
        // instead of a recycled bitmap.
        previewBitmap = null
        filteredWallpaperFile = null
    }
}
