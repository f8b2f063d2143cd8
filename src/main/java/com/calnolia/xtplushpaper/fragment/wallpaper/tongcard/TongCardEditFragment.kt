/*
 * Lets the user pick or photograph an image, crop it to a square, flip or rotate it, preview how
 * it will be dithered, and then write it to an NFC card through TongCardManager. An image moves
 * from the picker or camera launcher to startCrop, then to cropLauncher, then to loadImageToView.
 * From there it goes into currentState, and updateImagePreview and updateAlgorithmPreview draw it
 * from there. Every edit replaces the immutable currentState with a copy. The dithering preview
 * caches are thrown away through invalidateAlgorithmPreviewCache, which also bumps a generation
 * counter so late background results are dropped. Writing has a fixed order: startWriteProcess
 * shows the NFC dialog and sets isWaitingForNfc, then the reader callback enabled in onResume
 * takes exactly one tag, and handleNfcTag binds the card, scales and processes the image, and
 * writes it on the IO dispatcher.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.tongcard.DitherMode
import com.calnolia.xtplushpaper.tongcard.EditMode
import com.calnolia.xtplushpaper.tongcard.EditState
import com.calnolia.xtplushpaper.tongcard.ScanMode
import com.calnolia.xtplushpaper.tongcard.TongCardBitmapTransform
import com.calnolia.xtplushpaper.tongcard.TongCardDrawView
import com.calnolia.xtplushpaper.tongcard.TongCardImageProcessor
import com.calnolia.xtplushpaper.tongcard.TongCardInfo
import kotlin.jvm.internal.Ref
import com.calnolia.xtplushpaper.tongcard.TongCardManager
import com.calnolia.xtplushpaper.tongcard.TransformType
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import com.yalantis.ucrop.UCrop
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 统卡编辑界面
 * 使用TongCardManager统一管理NFC和绑定
 */
class TongCardEditFragment : BaseFragment() {
    
    companion object {
        private const val TAG = "TongCardEditFragment"
    }
    
    /**
     * Assigned in onCreate, so touching it earlier throws UninitializedPropertyAccessException.
     * Its currentCardInfo drives the status text, the default canvas sizes, the preview device
     * type and the write target size.
     */
    internal lateinit var tongCardManager: TongCardManager
    
    // 相册选择回调
    private val imagePickerLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A picked image is never loaded directly; it always goes through the crop screen
            // first, so only cropped results reach currentState. A cancelled pick does nothing.
            result.data?.data?.let { startCrop(it) }
        }
    }
    
    // 拍照回调
    private var cameraImageUri: Uri? = null
    /**
     * The camera saves its photo into the file behind cameraImageUri, which takePhotoInternal sets
     * before launching. The callback therefore crops that stored URI instead of reading
     * result.data.
     */
    private val cameraLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            cameraImageUri?.let { startCrop(it) }
        }
    }
    
    // 裁剪目标尺寸
    private val cropSize = 428
    
    // 权限请求回调
    private var cameraPermissionCallback: (() -> Unit)? = null
    /**
     * The action stored in cameraPermissionCallback runs once on grant. It is cleared whether or
     * not permission was granted, so a later grant cannot replay an old action.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            cameraPermissionCallback?.invoke()
        } else {
            showToast(getString(R.string.tongcard_take_photo_failed))
        }
        cameraPermissionCallback = null
    }
    
    private var albumPermissionCallback: (() -> Unit)? = null
    /**
     * Every requested permission must be granted for the album to open; a single denial shows the
     * failure toast. An empty result map counts as granted, because all on an empty collection
     * returns true.
     */
    private val albumPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) {
            albumPermissionCallback?.invoke()
        } else {
            showToast(getString(R.string.tongcard_open_gallery_failed))
        }
        albumPermissionCallback = null
    }

    /** 当前编辑状态 */
    internal var currentState = EditState(mode = EditMode.ALBUM)
    
    // NFC相关
    @Volatile
    internal var isWaitingForNfc = false
    /**
     * The "tap your card" dialog shown while waiting for a tag. handleNfcTag dismisses it and
     * clears it once a tag arrives.
     */
    internal var nfcHintDialog: AlertDialog? = null
    /**
     * Null on devices without NFC. That makes the reader-mode calls in onResume and onPause do
     * nothing.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Built once in initNfc and handed to enableReaderMode on every resume.
     */
    private var nfcReaderCallback: NfcAdapter.ReaderCallback? = null
    
    // 界面元素
    private var btnEditBack: TextView? = null
    private var tvEditTitle: TextView? = null
    private var tvEditStatus: TextView? = null
    private var tabAlbum: TextView? = null
    private var tabCamera: TextView? = null
    private var tabText: TextView? = null
    private var tabDrawing: TextView? = null
    private var tabCommand: TextView? = null
    private var containerEditContent: FrameLayout? = null
    /**
     * Internal so the NFC dialog and the helper objects can restore its state and text after a
     * write attempt.
     */
    internal var btnWriteToCard: Button? = null
    
    // 算法调控面板
    private var layoutTransformToolbar: LinearLayout? = null
    private var layoutAlgorithmControl: LinearLayout? = null
    private var layoutAlgorithmContent: LinearLayout? = null
    private var btnToggleAlgorithmControl: LinearLayout? = null
    private var tvAlgorithmControlToggle: TextView? = null
    private var spinnerDitherMode: Spinner? = null
    private var spinnerScanMode: Spinner? = null
    private var switchCompression: SwitchCompat? = null
    /**
     * Visible only while the LEVEL dither mode is selected, because the threshold only affects
     * that mode.
     */
    internal var layoutLvlThreshold: LinearLayout? = null
    private var seekBarLvlThreshold: SeekBar? = null
    internal var tvLvlThresholdValue: TextView? = null
    
    private var layoutAlgorithmPreview: LinearLayout? = null
    /**
     * Shows whichever cached bitmap, colorLevelImage or shakeImage, matches the selected dither
     * mode.
     */
    internal var ivAlgorithmPreview: ImageView? = null
    /**
     * Shown while a background preview job is running. Hidden on success, on failure and on
     * invalidation.
     */
    internal var progressAlgorithmPreview: ProgressBar? = null

    /** LVL 彩色图片缓存（带内存管理） */
    internal var colorLevelImage: Bitmap? = null
    
    /** Shake 彩色图片缓存（带内存管理） */
    internal var shakeImage: Bitmap? = null
    
    /** 算法预览的最大尺寸 */
    internal val algorithmPreviewMaxSize = 400
    
    /** 算法预览任务序号，只有最新任务的结果会被显示 */
    private var algorithmPreviewGeneration = 0
    
    // 进度对话框相关
    private var progressDialog: AlertDialog? = null
    /**
     * The message view inside progressDialog. setProgressMessage writes to it; it is null whenever
     * no progress dialog is open.
     */
    private var progressMessageView: TextView? = null
    
    /**
     * The manager is fetched here so it exists before onViewCreated calls updateCardStatus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tongCardManager = TongCardManager.getInstance(requireContext())
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tong_card_edit, container, false)
    }
    
    /**
     * The order matters here. Views must be bound before listeners are attached and the status is
     * set, and switchMode runs last because it inflates the content area and may open the album
     * picker at once.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // A missing argument, or one that is not an EditMode, falls back to ALBUM.
        val mode = arguments?.getSerializable("edit_mode") as? EditMode ?: EditMode.ALBUM
        // 如果传入的是文本/画板/指令模式，默认使用相册模式
        val safeMode = if (mode == EditMode.ALBUM || mode == EditMode.CAMERA) mode else EditMode.ALBUM
        
        // 初始化视图
        initViews(view)
        setupTabListeners()
        updateCardStatus()
        
        // 初始化NFC
        initNfc()
        
        // 切换到指定模式
        switchMode(safeMode)
    }
    
    /**
     * Reader mode listens for NFC-A and NFC-B tags for the whole activity while this fragment is
     * resumed. The callback still ignores tags unless a write is pending.
     */
    override fun onResume() {
        super.onResume()
        // 启用NFC读卡模式
        nfcAdapter?.enableReaderMode(
            requireActivity(),
            nfcReaderCallback,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B,
            null
        )
    }
    
    /**
     * Turned off while paused, so tags are no longer routed to this fragment's callback when it is
     * not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        // 禁用NFC读卡模式
        nfcAdapter?.disableReaderMode(requireActivity())
    }
    
    /** 初始化视图组件 */
    private fun initViews(view: View) {
        // All view fields are nullable, so an ID missing from the layout leaves a null field and
        // every later ?. call on it is silently skipped.
        btnEditBack = view.findViewById(R.id.btnEditBack)
        tvEditTitle = view.findViewById(R.id.tvEditTitle)
        tvEditStatus = view.findViewById(R.id.tvEditStatus)
        tabAlbum = view.findViewById(R.id.tabAlbum)
        tabCamera = view.findViewById(R.id.tabCamera)
        tabText = view.findViewById(R.id.tabText)
        tabDrawing = view.findViewById(R.id.tabDrawing)
        tabCommand = view.findViewById(R.id.tabCommand)
        
        // 禁用文本、画板、指令模式
        tabText?.visibility = View.GONE
        tabDrawing?.visibility = View.GONE
        tabCommand?.visibility = View.GONE
        // This container is where updateContentArea swaps the per-mode layouts in and out.
        containerEditContent = view.findViewById(R.id.containerEditContent)
        btnWriteToCard = view.findViewById(R.id.btnWriteToCard)
        
        // 算法调控面板
        layoutTransformToolbar = view.findViewById(R.id.layoutTransformToolbar)
        layoutAlgorithmControl = view.findViewById(R.id.layoutAlgorithmControl)
        layoutAlgorithmContent = view.findViewById(R.id.layoutAlgorithmContent)
        btnToggleAlgorithmControl = view.findViewById(R.id.btnToggleAlgorithmControl)
        tvAlgorithmControlToggle = view.findViewById(R.id.tvAlgorithmControlToggle)
        spinnerDitherMode = view.findViewById(R.id.spinnerDitherMode)
        spinnerScanMode = view.findViewById(R.id.spinnerScanMode)
        switchCompression = view.findViewById(R.id.switchCompression)
        layoutLvlThreshold = view.findViewById(R.id.layoutLvlThreshold)
        seekBarLvlThreshold = view.findViewById(R.id.seekBarLvlThreshold)
        tvLvlThresholdValue = view.findViewById(R.id.tvLvlThresholdValue)
        
        layoutAlgorithmPreview = view.findViewById(R.id.layoutAlgorithmPreview)
        ivAlgorithmPreview = view.findViewById(R.id.ivAlgorithmPreview)
        progressAlgorithmPreview = view.findViewById(R.id.progressAlgorithmPreview)
        
        // 返回按钮
        btnEditBack?.setOnClickListener {
            safePopBackStack()
        }
        
        // 写入按钮
        btnWriteToCard?.setOnClickListener {
            // Writing always starts with a user tap; a tag is only accepted after this button has
            // shown the NFC dialog.
            startWriteProcess()
        }
        
        // 变换按钮
        view.findViewById<LinearLayout>(R.id.btnTransformFlipHorizontal)?.setOnClickListener {
            // Each transform button toggles whether its transform is in the list; it does not
            // apply the transform again on top.
            toggleTransform(TransformType.FLIP_HORIZONTAL)
        }
        view.findViewById<LinearLayout>(R.id.btnTransformFlipVertical)?.setOnClickListener {
            toggleTransform(TransformType.FLIP_VERTICAL)
        }
        view.findViewById<LinearLayout>(R.id.btnTransformRotate180)?.setOnClickListener {
            toggleTransform(TransformType.ROTATE_180)
        }
        
        // 算法调控面板展开/收起
        btnToggleAlgorithmControl?.setOnClickListener {
            // Only expands or collapses the settings content; the panel itself is shown or hidden
            // by updateImagePreview.
            toggleAlgorithmControl()
        }
        
        // 初始化算法调控
        setupAlgorithmControls()
    }
    
    /** 设置Tab点击监听 */
    private fun setupTabListeners() {
        // Listeners are attached to all five tabs, but initViews has already hidden the text,
        // drawing and command tabs, so only the first two can be tapped.
        tabAlbum?.setOnClickListener { switchMode(EditMode.ALBUM) }
        tabCamera?.setOnClickListener { switchMode(EditMode.CAMERA) }
        tabText?.setOnClickListener { switchMode(EditMode.TEXT) }
        tabDrawing?.setOnClickListener { switchMode(EditMode.DRAWING) }
        tabCommand?.setOnClickListener { switchMode(EditMode.COMMAND) }
    }
    
    /** 切换编辑模式 */
    private fun switchMode(mode: EditMode) {
        // 切换模式时重置状态，但保留算法配置
        val oldConfig = currentState.algorithmConfig
        // Only algorithmConfig and cardInfo carry over into the new state; every other field takes
        // EditState's defaults. The caches are cleared next because they belong to the old image.
        currentState = EditState(mode = mode, algorithmConfig = oldConfig, cardInfo = currentState.cardInfo)
        invalidateAlgorithmPreviewCache()
        
        // 更新Tab样式
        updateTabSelection(mode)
        
        // 切换内容区域
        updateContentArea(mode)
        
        // 更新图片预览区域
        updateImagePreview()
        
        // 更新标题
        updateTitle(mode)
    }
    
    /** 更新Tab选中状态 */
    private fun updateTabSelection(mode: EditMode) {
        // The tabs and modes lists are paired by index, so the two must keep the same order.
        val tabs = listOf(tabAlbum, tabCamera, tabText, tabDrawing, tabCommand)
        // For example, index 1 pairs tabCamera with EditMode.CAMERA; swapping entries in one list
        // would highlight the wrong tab.
        val modes = listOf(EditMode.ALBUM, EditMode.CAMERA, EditMode.TEXT, EditMode.DRAWING, EditMode.COMMAND)
        
        tabs.forEachIndexed { index, tab ->
            if (modes[index] == mode) {
                tab?.setBackgroundColor(resources.getColor(R.color.blue_primary, null))
                tab?.setTextColor(resources.getColor(android.R.color.white, null))
            } else {
                tab?.setBackgroundColor(Color.TRANSPARENT)
                tab?.setTextColor(resources.getColor(R.color.text_primary, null))
            }
        }
    }
    
    /** 更新内容区域 */
    private fun updateContentArea(mode: EditMode) {
        // The previous mode's content and its listeners are discarded before the new layout is
        // inflated.
        containerEditContent?.removeAllViews()
        
        // Album and camera share one layout and differ only in the hint text and click action set
        // by their init functions.
        val contentLayoutId = when (mode) {
            EditMode.ALBUM, EditMode.CAMERA -> R.layout.content_edit_image
            EditMode.TEXT -> R.layout.content_edit_text
            EditMode.DRAWING -> R.layout.content_edit_drawing
            EditMode.COMMAND -> R.layout.content_edit_command
        }
        
        // Passing the container supplies layout context while attachToRoot is false; the view is
        // then added explicitly with MATCH_PARENT in both directions.
        val contentView = layoutInflater.inflate(contentLayoutId, containerEditContent, false)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        containerEditContent?.addView(contentView, params)
        
        // 初始化特定模式的视图
        when (mode) {
            // Each init runs after addView, so findViewById on contentView finds its children and
            // the album picker can open at once.
            EditMode.ALBUM -> initImageMode(contentView)
            EditMode.CAMERA -> initCameraMode(contentView)
            EditMode.TEXT -> initTextMode(contentView)
            EditMode.DRAWING -> initDrawingMode(contentView)
            EditMode.COMMAND -> initCommandMode(contentView)
        }
    }
    
    // ==================== 图片模式 ====================
    
    /** 初始化相册模式（打开即选择相册） */
    private fun initImageMode(contentView: View) {
        // Album mode reuses content_edit_image; a tap on the image, its container or the hint
        // reopens the picker.
        val imageContainer = contentView.findViewById<View>(R.id.layoutEditImageArea)
        val ivImage = contentView.findViewById<ImageView>(R.id.ivEditImage)
        val tvHint = contentView.findViewById<TextView>(R.id.tvEditImageHint)
        
        // 图片模式提示
        tvHint?.text = getString(R.string.tongcard_click_to_change_image)
        
        // 点击图片区域更换图片
        val clickListener = View.OnClickListener { selectFromAlbum() }
        ivImage?.setOnClickListener(clickListener)
        imageContainer?.setOnClickListener(clickListener)
        tvHint?.setOnClickListener(clickListener)
        
        // 如果已有图片，显示
        val saveImage = currentState.sourceBitmap
        // With an existing source, the transformed image is shown when there is one, otherwise the
        // source. With no source, the picker opens straight away.
        if (saveImage != null) {
            val displayBitmap = currentState.processedBitmap ?: saveImage
            ivImage?.setImageBitmap(displayBitmap)
        } else {
            // 首次进入，立即选择相册
            selectFromAlbum()
        }
    }
    
    /** 从相册选择（带权限申请） */
    internal fun selectFromAlbum() {
        // Without storage permission, openAlbumInternal is stored as the grant action and an
        // explanation dialog appears. The system request only launches if the user taps Continue;
        // tapping Cancel opens nothing.
        val context = requireContext()
        if (!PermissionHelper.hasStoragePermissionForAlbum(context)) {
            albumPermissionCallback = ::openAlbumInternal
            val permissions = PermissionHelper.storagePermissionsForAlbum
            val explanation = PermissionHelper.getPermissionsExplanation(permissions.toList(), context)
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.permission_explanation_storage_title))
                .setMessage(explanation)
                .setPositiveButton(getString(R.string.permission_explanation_continue)) { _, _ ->
                    albumPermissionLauncher.launch(permissions)
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .setCancelable(true)
                .show()
            return
        }
        // Reached directly when permission is already held.
        openAlbumInternal()
    }
    
    /** 内部打开相册 */
    internal fun openAlbumInternal() {
        try {
            // If no app can handle the pick intent, launch throws; the catch logs it and shows the
            // gallery failure toast.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            imagePickerLauncher.launch(intent)
        } catch (e: Exception) {
            Logger.e(TAG, "打开相册失败", e)
            showToast(getString(R.string.tongcard_open_gallery_failed))
        }
    }
    
    // ==================== 拍照模式 ====================
    
    /** 初始化拍照模式 */
    private fun initCameraMode(contentView: View) {
        val imageContainer = contentView.findViewById<View>(R.id.layoutEditImageArea)
        val ivImage = contentView.findViewById<ImageView>(R.id.ivEditImage)
        val tvHint = contentView.findViewById<TextView>(R.id.tvEditImageHint)
        
        // 拍照模式提示
        tvHint?.text = getString(R.string.tongcard_click_to_take_photo)
        
        // 点击拍照（带权限申请）
        val clickListener = View.OnClickListener { takePhoto() }
        ivImage?.setOnClickListener(clickListener)
        imageContainer?.setOnClickListener(clickListener)
        tvHint?.setOnClickListener(clickListener)
        
        // 如果已有图片，显示
        currentState.sourceBitmap?.let { ivImage?.setImageBitmap(it) }
    }
    
    /** 拍照（带权限申请） */
    internal fun takePhoto() {
        // Mirrors selectFromAlbum: if camera permission is missing, takePhotoInternal is deferred
        // until the permission result arrives.
        val context = requireContext()
        if (!PermissionHelper.hasCameraPermission(context)) {
            requestCameraPermissionIfNeeded(::takePhotoInternal)
            return
        }
        takePhotoInternal()
    }
    
    /** 显示相机权限说明后申请 */
    private fun requestCameraPermissionIfNeeded(onGranted: () -> Unit) {
        val context = requireContext()
        // The callback is stored before the dialog appears; cameraPermissionLauncher invokes it
        // only if permission is granted.
        cameraPermissionCallback = onGranted
        val title = getString(R.string.permission_explanation_camera_title)
        val message = getString(R.string.permission_explanation_camera_detail)
        
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.permission_explanation_continue)) { _, _ ->
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .setCancelable(true)
            .show()
    }
    
    /** 内部拍照 */
    internal fun takePhotoInternal() {
        try {
            val context = requireContext()
            // The capture intent writes into a file this app provides. If createImageFile returns
            // null, nothing is launched.
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val imageFile = createImageFile()
            if (imageFile != null) {
                // The authority is the package name plus ".fileprovider" and has to match a
                // FileProvider declared with that authority; otherwise getUriForFile throws and
                // the catch shows the photo failure toast.
                cameraImageUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    imageFile
                )
                // The URI is kept in cameraImageUri before launch because cameraLauncher reads it
                // when the result comes back.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                cameraLauncher.launch(cameraIntent)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "拍照失败", e)
            showToast(getString(R.string.tongcard_take_photo_failed))
        }
    }
    
    /** 创建拍照用的临时文件，失败时返回 null */
    private fun createImageFile(): File? {
        return try {
            // createTempFile appends random characters after the "JPEG_<timestamp>_" prefix, so
            // two photos taken in the same second still get distinct files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            // If getExternalFilesDir returns null, createTempFile falls back to the default
            // temporary directory.
            val storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: Exception) {
            Logger.e(TAG, "创建临时文件失败", e)
            null
        }
    }
    
    // ==================== 文本模式 ====================
    
    /** 初始化文本模式 */
    private fun initTextMode(contentView: View) {
        // Text mode renders the typed text into a bitmap of the card's size, and that bitmap
        // becomes the image to write.
        val etText = contentView.findViewById<EditText>(R.id.etEditText)
        val spinnerTextSize = contentView.findViewById<Spinner>(R.id.spinnerTextSize)
        val spinnerTextColor = contentView.findViewById<Spinner>(R.id.spinnerTextColor)
        
        // 初始化字号Spinner（15-50）
        val textSizeOptions = (15..50).map { it.toString() }
        // The sizes are strings "15" to "50", 36 entries, so a spinner position maps straight back
        // to a number.
        val textSizeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, textSizeOptions)
        textSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTextSize?.adapter = textSizeAdapter
        
        // 设置当前字号
        val selection = textSizeOptions.indexOf(currentState.textSize.toString())
        // indexOf returns -1 for a stored size outside 15 to 50; the spinner then keeps its first
        // item.
        if (selection >= 0) {
            spinnerTextSize?.setSelection(selection)
        }
        
        // 字号变化
        spinnerTextSize?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes textSizeOptions, so position 0 gives 15 and position 35
                // gives 50.
                val size = textSizeOptions[position].toIntOrNull() ?: 30
                currentState = currentState.copy(textSize = size)
                updateTextPreview()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        
        // 初始化颜色Spinner
        val colorOptions = arrayOf(getString(R.string.tongcard_color_black), getString(R.string.tongcard_color_red))
        // Paired by index with colorOptions: 0 is black and 1 is red.
        val colorValues = intArrayOf(Color.BLACK, Color.RED)
        val colorAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, colorOptions)
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTextColor?.adapter = colorAdapter
        
        // 设置当前颜色
        val colorSelection = colorValues.indexOf(currentState.textColor)
        // A stored color other than black or red is not found, so the spinner stays on black.
        if (colorSelection >= 0) {
            spinnerTextColor?.setSelection(colorSelection)
        }
        
        // 颜色变化
        spinnerTextColor?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentState = currentState.copy(textColor = colorValues[position])
                updateTextPreview()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        
        // 文本输入
        etText?.setText(currentState.textContent ?: "")
        // Every keystroke copies the state and re-renders the whole text bitmap through
        // updateTextPreview.
        etText?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentState = currentState.copy(textContent = s?.toString())
                updateTextPreview()
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
    }
    
    /** 更新文本预览 */
    internal fun updateTextPreview() {
        // Empty or null text clears the source bitmap and the preview image, so startWriteProcess
        // then reports that there is nothing to write.
        val text = currentState.textContent ?: ""
        if (text.isEmpty()) {
            invalidateAlgorithmPreviewCache()
            currentState = currentState.copy(sourceBitmap = null)
            containerEditContent?.findViewById<ImageView>(R.id.ivTextPreview)?.setImageBitmap(null)
            return
        }
        
        try {
            // The bitmap is sized to the bound card, or 296×128 when no card is bound, which is
            // the same default the drawing mode uses.
            val cardInfo = tongCardManager.currentCardInfo
            val width = cardInfo?.width ?: 296
            val height = cardInfo?.height ?: 128
            val textBitmap = generateTextBitmap(text, currentState.textSize, currentState.textColor, width, height)
            invalidateAlgorithmPreviewCache()
            // The new bitmap is both source and processed image and the transforms are reset,
            // because any earlier flips applied to a different bitmap.
            currentState = currentState.copy(sourceBitmap = textBitmap, processedBitmap = textBitmap, transforms = emptyList())
            containerEditContent?.findViewById<ImageView>(R.id.ivTextPreview)?.setImageBitmap(textBitmap)
        } catch (e: Exception) {
            Logger.e(TAG, "生成文本预览失败", e)
        }
    }
    
    /** 生成文本位图 */
    private fun generateTextBitmap(text: String, size: Int, color: Int, width: Int, height: Int): Bitmap {
        // Draws on an opaque white ARGB_8888 canvas, so areas without text come out white rather
        // than transparent.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        
        val paint = Paint().apply {
            this.color = color
            textSize = size.toFloat()
            isAntiAlias = true
            typeface = Typeface.DEFAULT
        }
        
        // 处理多行文本
        val lines = text.split("\n")
        // This starting value is overwritten below once the block height is known.
        var yPos = 0f
        val textBounds = Rect()
        // The height of "A" is used as the line's cap height; every line gets the same spacing,
        // whatever characters it holds.
        paint.getTextBounds("A", 0, 1, textBounds)
        // Example: if "A" is 20 px tall, each line advances by 30 px.
        val lineHeight = textBounds.height() + 10
        
        // This is the distance from the first baseline to the last. Example: 3 lines at 30 px give
        // 60.
        val totalHeight = (lines.size - 1) * lineHeight
        // Continuing the example at height 128: (128 - 60) / 2 + 20 = 54, so the baselines fall at
        // 54, 84 and 114 and the block sits centred.
        yPos = (height - totalHeight) / 2f + textBounds.height()
        
        lines.forEach { line ->
            paint.getTextBounds(line, 0, line.length, textBounds)
            // Each line is centred on its own measured width; a line wider than the bitmap gets a
            // negative x and is clipped on both sides.
            val xPos = (width - textBounds.width()) / 2f
            canvas.drawText(line, xPos, yPos, paint)
            yPos += lineHeight
        }
        
        return bitmap
    }
    
    // ==================== 画板模式 ====================
    
    /** 初始化画板模式 */
    private fun initDrawingMode(contentView: View) {
        // The drawing view's export size is set to the card size, so its saved bitmap needs no
        // rescaling when the card is already bound.
        val drawView = contentView.findViewById<TongCardDrawView>(R.id.drawView)
        val btnSettings = contentView.findViewById<View>(R.id.btnDrawingSettings)
        val btnClear = contentView.findViewById<View>(R.id.btnDrawingClear)
        
        // 设置画板尺寸
        val cardInfo = tongCardManager.currentCardInfo
        if (cardInfo != null) {
            drawView?.saveBmpWidth = cardInfo.width
            drawView?.saveBmpHeight = cardInfo.height
        } else {
            drawView?.saveBmpWidth = 296
            drawView?.saveBmpHeight = 128
        }
        
        // 设置按钮
        btnSettings?.setOnClickListener {
            // The settings button only writes a log entry.
            Logger.d(TAG, "画笔设置")
        }
        
        // 清空按钮
        btnClear?.setOnClickListener {
            // Wipes the canvas; the drawing bitmap is read again at write time through
            // mSaveBitmap.
            drawView?.clear()
        }
    }
    
    /** 初始化指令模式 */
    private fun initCommandMode(contentView: View) {
        val etCommand = contentView.findViewById<View>(R.id.etEditCommand)
        val etPin = contentView.findViewById<View>(R.id.etEditPin)
        val tvResponse = contentView.findViewById<View>(R.id.tvCommandResponse)
        
        // 指令模式待实现
        Logger.d(TAG, "初始化指令模式")
    }
    
    // ==================== 图片加载 ====================
    
    /** 加载图片到视图 */
    private fun loadImageToView(uri: Uri) {
        // The decode runs on the IO dispatcher and the state update on the main thread. If the
        // decode returns null, nothing changes and no toast appears; thrown errors show the load
        // failure toast.
        lifecycleScope.launch {
            try {
                val context = requireContext()
                val bitmap = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
                if (bitmap != null) {
                    // Caches built from the previous image are dropped before it is replaced; the
                    // transforms are reset for the same reason.
                    invalidateAlgorithmPreviewCache()
                    currentState = currentState.copy(
                        sourceBitmap = bitmap,
                        processedBitmap = bitmap,
                        transforms = emptyList()
                    )
                    // 更新图片预览区域（会显示/隐藏工具栏和算法预览）
                    updateImagePreview()
                }
            } catch (e: Exception) {
                Logger.e(TAG, "加载图片失败", e)
                showToast(getString(R.string.tongcard_load_image_failed))
            }
        }
    }
    
    // ==================== 图片裁剪 ====================
    
    /** 裁剪结果回调 */
    private val cropLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The launcher is created as a property initializer, so it is registered when the
            // fragment is constructed, before it is started, as registerForActivityResult
            // requires. getOutput gives back the destination URI passed to UCrop.
            val resultUri = UCrop.getOutput(result.data!!)
            if (resultUri != null) {
                // 裁剪成功，加载裁剪后的图片
                loadImageToView(resultUri)
            }
        } else if (result.resultCode == UCrop.RESULT_ERROR && result.data != null) {
            // The error branch runs only for UCrop's error code; a cancelled crop falls through
            // both branches and does nothing.
            val error = UCrop.getError(result.data!!)
            Logger.e(TAG, "UCrop 裁剪失败", error)
            showToast(getString(R.string.tongcard_crop_failed))
        }
    }
    
    /** 启动裁剪界面 */
    private fun startCrop(sourceUri: Uri) {
        // A detached fragment has no context, so the crop is skipped.
        val context = context ?: return
        try {
            // The millisecond timestamp gives each crop its own cache file, so a newer crop never
            // overwrites a file that is still being read.
            val destinationUri = Uri.fromFile(File(context.cacheDir, "tongcard_cropped_${System.currentTimeMillis()}.jpg"))
            
            val options = UCrop.Options().apply {
                setToolbarTitle(getString(R.string.tongcard_crop_title))
                setCompressionQuality(90)
                // Disabling free-style crop keeps the square ratio set below.
                setFreeStyleCropEnabled(false)
            }
            
            // A ratio of 428:428 is 1:1, and the maximum size caps the result at 428×428. Larger
            // picks are scaled down to that size; smaller ones are not enlarged by this cap.
            val uCropIntent = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(cropSize.toFloat(), cropSize.toFloat())
                .withMaxResultSize(cropSize, cropSize)
                .withOptions(options)
                .getIntent(context)
            
            // 授予临时 URI 读写权限
            uCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The grant flags let the crop activity read the source URI and write the destination.
            uCropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            
            cropLauncher.launch(uCropIntent)
        } catch (e: Exception) {
            Logger.e(TAG, "启动 UCrop 失败", e)
            showToast(getString(R.string.tongcard_crop_failed))
        }
    }
    
    // ==================== 算法调控 ====================
    
    /** 更新图片预览和算法预览 */
    internal fun updateImagePreview() {
        // Shows the transformed image. The toolbar, the preview and the settings panel appear only
        // in album or camera mode, and only once a source image exists.
        val ivImage = containerEditContent?.findViewById<ImageView>(R.id.ivEditImage)
        ivImage?.setImageBitmap(currentState.processedBitmap)
        
        // 如果有图片，显示变换工具栏和算法预览
        val hasImage = (currentState.mode == EditMode.ALBUM || currentState.mode == EditMode.CAMERA) && 
                       currentState.sourceBitmap != null
        layoutTransformToolbar?.visibility = if (hasImage) View.VISIBLE else View.GONE
        layoutAlgorithmPreview?.visibility = if (hasImage) View.VISIBLE else View.GONE
        layoutAlgorithmControl?.visibility = if (hasImage) View.VISIBLE else View.GONE
        
        // 更新算法预览
        if (hasImage) {
            // The dithering preview is only computed when there is an image to preview.
            updateAlgorithmPreview()
        }
    }
    
    /** 更新算法预览 */
    internal fun updateAlgorithmPreview() {
        // With no card bound, device type 0 is passed to the LEVEL preview.
        val processedBitmap = currentState.processedBitmap ?: return
        val cardInfo = tongCardManager.currentCardInfo
        val deviceType = cardInfo?.deviceType ?: 0
        val isLvl = currentState.algorithmConfig.ditherMode == DitherMode.LEVEL
        // Only the cache for the selected dither mode is computed. LEVEL uses colorLevelImage and
        // STANDARD uses shakeImage.
        val needColor = isLvl && colorLevelImage == null
        val needShake = !isLvl && shakeImage == null
        
        // A cache hit for the current mode is shown at once with no background work.
        if (!needColor && !needShake) {
            // 直接显示缓存
            val cache = if (isLvl) colorLevelImage else shakeImage
            ivAlgorithmPreview?.setImageBitmap(cache)
            return
        }
        
        // 显示加载
        ivAlgorithmPreview?.setImageBitmap(null)
        progressAlgorithmPreview?.visibility = View.VISIBLE
        
        val lvlThreshold = currentState.algorithmConfig.lvlThreshold
        // Captures a fresh generation number. Any later invalidation or request increments the
        // counter, so this job's result is dropped when it returns.
        val generation = ++algorithmPreviewGeneration
        
        // 异步生成预览
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // 预览使用小尺寸计算
                val scaledSource = if (processedBitmap.width > algorithmPreviewMaxSize || processedBitmap.height > algorithmPreviewMaxSize) {
                    val scale = algorithmPreviewMaxSize.toFloat() / max(processedBitmap.width, processedBitmap.height)
                    // coerceAtLeast(1) stops a very thin image from collapsing to zero. Example:
                    // 4000×2 scaled by 0.1 gives 0.2, which rounds to 0 and is raised to 1.
                    val targetWidth = (processedBitmap.width * scale).roundToInt().coerceAtLeast(1)
                    val targetHeight = (processedBitmap.height * scale).roundToInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(processedBitmap, targetWidth, targetHeight, true)
                } else {
                    processedBitmap
                }
                
                // True only when no scaling happened, meaning both sides were already 400 px or
                // less.
                val isFullfillScreen = scaledSource.width == processedBitmap.width && scaledSource.height == processedBitmap.height
                val finalBitmap = scaledSource
                
                // LEVEL mode dithers with the device type and threshold. STANDARD mode passes a
                // full-size image through bitmapFullfillScreen4ColorDevice and shows a scaled
                // image unchanged.
                val previewBitmap = if (needColor) {
                    // 计算 LVL 彩色图片
                    TongCardImageProcessor.floydSteinbergToBitmap(finalBitmap, deviceType, true, lvlThreshold)
                } else {
                    // 计算 Shake 彩色图片
                    if (isFullfillScreen) {
                        TongCardBitmapTransform.bitmapFullfillScreen4ColorDevice(finalBitmap)
                    } else {
                        // 已缩放的小图直接使用
                        finalBitmap
                    }
                }
                
                withContext(Dispatchers.Main) {
                    // The generation check runs on the main thread, where the counter is also
                    // changed, so a result from a superseded request is ignored.
                    if (generation != algorithmPreviewGeneration) return@withContext
                    progressAlgorithmPreview?.visibility = View.GONE
                    // Only the cache for the mode that was computed is replaced; its old bitmap is
                    // recycled first.
                    if (needColor) {
                        colorLevelImage?.recycle()
                        colorLevelImage = previewBitmap
                    } else {
                        shakeImage?.recycle()
                        shakeImage = previewBitmap
                    }
                    ivAlgorithmPreview?.setImageBitmap(previewBitmap)
                }
            } catch (e: Exception) {
                // On failure the cache stays null, so the next call tries again.
                Logger.e(TAG, "计算算法预览失败", e)
                withContext(Dispatchers.Main) {
                    progressAlgorithmPreview?.visibility = View.GONE
                }
            }
        }
    }
    
    /** 清除算法预览缓存 */
    internal fun invalidateAlgorithmPreviewCache() {
        // The counter is bumped first, so any running job sees it is stale. Both caches are then
        // recycled and cleared.
        algorithmPreviewGeneration++
        colorLevelImage?.recycle()
        shakeImage?.recycle()
        colorLevelImage = null
        shakeImage = null
        ivAlgorithmPreview?.setImageBitmap(null)
        progressAlgorithmPreview?.visibility = View.GONE
    }
    
    /** 切换变换 */
    private fun toggleTransform(type: TransformType) {
        // The caches are cleared before the null check, so a tap with no image still resets the
        // preview.
        invalidateAlgorithmPreviewCache()
        val source = currentState.sourceBitmap ?: return
        
        // The membership check keeps each transform in the list at most once; removing a transform
        // takes out that single entry.
        val newTransforms = if (type in currentState.transforms) {
            // 取消变换
            currentState.transforms - type
        } else {
            // 应用变换
            currentState.transforms + type
        }
        
        // 从原始图重新应用所有变换
        var result = source
        // Transforms are always replayed from the untouched source in list order. Example: with
        // [FLIP_HORIZONTAL, ROTATE_180], tapping flip again leaves [ROTATE_180], applied to the
        // original image.
        for (t in newTransforms) {
            result = when (t) {
                TransformType.FLIP_HORIZONTAL -> TongCardBitmapTransform.horizontalMirror(result)
                TransformType.FLIP_VERTICAL -> TongCardBitmapTransform.verticalMirror(result)
                TransformType.ROTATE_180 -> TongCardBitmapTransform.reverseBitmap(result)
            }
        }
        
        // Only processedBitmap changes here; sourceBitmap keeps the untransformed image.
        currentState = currentState.copy(processedBitmap = result, transforms = newTransforms)
        updateImagePreview()
    }
    
    /** 设置算法调控 */
    private fun setupAlgorithmControls() {
        // 颜色算法模式
        val ditherModeOptions = arrayOf(
            getString(R.string.tongcard_algorithm_level),
            getString(R.string.tongcard_algorithm_dither)
        )
        // Two options, LEVEL and the standard dither, shown in the order the position mapping
        // below expects.
        val ditherModeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, ditherModeOptions)
        ditherModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDitherMode?.adapter = ditherModeAdapter
        // Spinner positions map to modes by index, so this order must match ditherModeOptions: 0
        // is LEVEL and 1 is STANDARD.
        spinnerDitherMode?.setSelection(0) // 默认选择Level模式
        spinnerDitherMode?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Any position other than 0 or 1 falls back to LEVEL.
                val mode = when (position) {
                    0 -> DitherMode.LEVEL
                    1 -> DitherMode.STANDARD
                    else -> DitherMode.LEVEL
                }
                currentState = currentState.copy(algorithmConfig = currentState.algorithmConfig.copy(ditherMode = mode))
                // The old preview used the previous mode's cache, so it is cleared and rebuilt for
                // the new mode.
                invalidateAlgorithmPreviewCache()
                updateAlgorithmPreview()
                
                // 更新LVL阈值控制显示
                val isLevelMode = mode == DitherMode.LEVEL
                // The threshold row follows the selected mode.
                layoutLvlThreshold?.visibility = if (isLevelMode) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        
        // 扫描模式
        val scanModeOptions = arrayOf(
            getString(R.string.tongcard_algorithm_scan_auto),
            getString(R.string.tongcard_algorithm_scan_vertical),
            getString(R.string.tongcard_algorithm_scan_horizontal)
        )
        val scanModeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, scanModeOptions)
        scanModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerScanMode?.adapter = scanModeAdapter
        // Auto is the default scan mode.
        spinnerScanMode?.setSelection(0) // 默认选择自适应模式
        spinnerScanMode?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions 0, 1 and 2 map to AUTO, VERTICAL and HORIZONTAL; anything else gives
                // AUTO.
                val mode = when (position) {
                    0 -> ScanMode.AUTO
                    1 -> ScanMode.VERTICAL
                    2 -> ScanMode.HORIZONTAL
                    else -> ScanMode.AUTO
                }
                // Only the config changes; the preview is not rebuilt because it does not use the
                // scan mode.
                currentState = currentState.copy(algorithmConfig = currentState.algorithmConfig.copy(scanMode = mode))
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        
        // 压缩开关
        switchCompression?.isChecked = currentState.algorithmConfig.useCompression
        // Stored in the config only, and read by algorithmConfig.toImageProcessorParams at write
        // time.
        switchCompression?.setOnCheckedChangeListener { _, isChecked ->
            currentState = currentState.copy(algorithmConfig = currentState.algorithmConfig.copy(useCompression = isChecked))
        }
        
        // LVL阈值控制
        seekBarLvlThreshold?.progress = currentState.algorithmConfig.lvlThreshold
        // Every change updates the label and the stored threshold. Only user drags rebuild the
        // preview, so setting progress from code does not trigger background work.
        seekBarLvlThreshold?.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                tvLvlThresholdValue?.text = progress.toString()
                currentState = currentState.copy(algorithmConfig = currentState.algorithmConfig.copy(lvlThreshold = progress))
                // A drag fires many changes; each one invalidates, and the generation counter
                // keeps only the newest result.
                if (fromUser) {
                    invalidateAlgorithmPreviewCache()
                    updateAlgorithmPreview()
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
    }
    
    /** 切换算法调控面板展开/收起 */
    private fun toggleAlgorithmControl() {
        // The arrow shows the action a tap will take: ▼ while collapsed, ▲ while expanded.
        val isVisible = layoutAlgorithmContent?.visibility == View.VISIBLE
        layoutAlgorithmContent?.visibility = if (isVisible) View.GONE else View.VISIBLE
        tvAlgorithmControlToggle?.text = if (isVisible) "▼" else "▲"
    }

    
    // ==================== NFC处理 ====================
    
    /** 更新标题 */
    private fun updateTitle(mode: EditMode) {
        // Each mode has its own title string, and the when covers every EditMode.
        val titleRes = when (mode) {
            EditMode.ALBUM -> R.string.tongcard_entry_album_title
            EditMode.CAMERA -> R.string.tongcard_entry_camera_title
            EditMode.TEXT -> R.string.tongcard_entry_text_title
            EditMode.DRAWING -> R.string.tongcard_entry_drawing_title
            EditMode.COMMAND -> R.string.tongcard_entry_command_title
        }
        tvEditTitle?.text = getString(titleRes)
    }
    
    /** 更新卡绑定状态显示 */
    internal fun updateCardStatus() {
        // When bound, the status shows the card's uid, width and height through a format string;
        // otherwise it shows the not-bound message.
        val cardInfo = tongCardManager.currentCardInfo
        if (cardInfo != null) {
            tvEditStatus?.text = getString(
                R.string.tongcard_status_bound_format,
                cardInfo.uid,
                cardInfo.width,
                cardInfo.height
            )
        } else {
            tvEditStatus?.text = getString(R.string.tongcard_status_not_bound)
        }
    }
    
    /** 初始化NFC */
    private fun initNfc() {
        // getDefaultAdapter returns null without NFC hardware, which disables the reader calls.
        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
        // Reader callbacks run off the main thread, which is why isWaitingForNfc is volatile.
        // Checking the flag and then clearing it accepts one tag per write request and ignores
        // every tag that arrives before the user taps write.
        nfcReaderCallback = NfcAdapter.ReaderCallback { tag ->
            if (!isWaitingForNfc) return@ReaderCallback
            isWaitingForNfc = false
            // lifecycleScope runs on the main dispatcher and is cancelled when the lifecycle is
            // destroyed.
            lifecycleScope.launch {
                nfcTagCoroutine(tag)
            }
        }
    }
    
    /** 显示进度对话框 */
    internal fun showProgressDialog() {
        // Calling it again while the dialog is showing keeps the existing dialog and its message
        // view.
        if (progressDialog?.isShowing == true) return
        
        // Inflated without a parent because the dialog supplies its own window.
        val dialogView = layoutInflater.inflate(R.layout.dialog_tongcard_progress, null)
        progressMessageView = dialogView.findViewById(R.id.tvMessage)
        progressMessageView?.text = getString(R.string.tongcard_progress_connecting)
        
        progressDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .create().apply {
                // Neither the back key nor an outside tap can close it; only dismissProgressDialog
                // does.
                setCanceledOnTouchOutside(false)
                show()
            }
    }
    
    /** 关闭进度对话框 */
    internal fun dismissProgressDialog() {
        // Dismissing can throw once the window is gone, so the exception is swallowed and both
        // references are cleared anyway.
        try {
            progressDialog?.dismiss()
        } catch (e: Exception) {
            // 忽略
        }
        progressDialog = null
        progressMessageView = null
    }
    
    /** 更新进度消息 */
    internal fun setProgressMessage(message: String) {
        // Maps the keys "connecting", "processing", "writing" and "refreshing" to strings; any
        // other key shows the generic writing text.
        val text = when (message) {
            "connecting" -> getString(R.string.tongcard_progress_connecting)
            "processing" -> getString(R.string.tongcard_progress_processing)
            "writing" -> getString(R.string.tongcard_progress_writing)
            "refreshing" -> getString(R.string.tongcard_progress_refreshing)
            else -> getString(R.string.tongcard_writing)
        }
        progressMessageView?.text = text
    }
    
    /** 开始写入流程 */
    private fun startWriteProcess() {
        // 根据模式获取要写入的图片
        val imageToWrite = when (currentState.mode) {
            // Album and camera write the transformed image, text writes its rendered bitmap,
            // drawing writes the draw view's saved bitmap, and command mode has nothing to write.
            EditMode.ALBUM, EditMode.CAMERA -> currentState.processedBitmap
            EditMode.TEXT -> currentState.sourceBitmap
            EditMode.DRAWING -> {
                val drawView = containerEditContent?.findViewById<TongCardDrawView>(R.id.drawView)
                drawView?.mSaveBitmap
             }
             EditMode.COMMAND -> null
        }
        
        // With no image, the NFC dialog is never shown, so no tag is accepted.
        if (imageToWrite == null) {
            showToast(getString(R.string.tongcard_no_image_to_write))
            return
        }
        
        // This may be null; binding then happens when the tag is read in handleNfcTag.
        val cardInfo = tongCardManager.currentCardInfo
        
        // 显示NFC提示对话框，等待贴卡
        showNfcDialog(cardInfo, imageToWrite)
    }
    
    /** 显示NFC对话框 */
    private fun showNfcDialog(cardInfo: TongCardInfo?, imageToWrite: Bitmap) {
        // 重置等待状态
        isWaitingForNfc = true
        
        // The Cancel button and the dismiss listener both reset the write button. The listener
        // acts only while still waiting, so a dismissal made by handleNfcTag after the callback
        // cleared the flag leaves the button as it is.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.tongcard_write_title))
            .setMessage(getString(R.string.tongcard_write_message))
            .setNegativeButton(getString(R.string.common_cancel)) { _, _ ->
                isWaitingForNfc = false
                nfcHintDialog = null
                btnWriteToCard?.isEnabled = true
                btnWriteToCard?.text = getString(R.string.tongcard_write_button)
            }
            .setCancelable(true)
            .setOnDismissListener {
                if (isWaitingForNfc) {
                    isWaitingForNfc = false
                    nfcHintDialog = null
                    btnWriteToCard?.isEnabled = true
                    btnWriteToCard?.text = getString(R.string.tongcard_write_button)
                }
            }
            .create()
        
        // Stored so handleNfcTag can close it when a tag arrives.
        nfcHintDialog = dialog
        // An outside tap cannot close it, but the back key can, because the dialog is cancelable;
        // that path goes through the dismiss listener.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
    
    /** 处理NFC标签 */
    internal suspend fun handleNfcTag(tag: Tag) {
        // Dialog changes must happen on the main thread, whichever dispatcher called this
        // function.
        withContext(Dispatchers.Main) {
            // 关闭NFC提示对话框并显示进度对话框
            nfcHintDialog?.dismiss()
            nfcHintDialog = null
            showProgressDialog()
            setProgressMessage("connecting")
        }
        
        try {
            // 获取要写入的图片
            val imageToWrite = when (currentState.mode) {
                // The image is read again at tag time, so edits made while the NFC dialog was open
                // are the ones written.
                EditMode.ALBUM, EditMode.CAMERA -> currentState.processedBitmap
                EditMode.TEXT -> currentState.sourceBitmap
                EditMode.DRAWING -> {
                    containerEditContent?.findViewById<TongCardDrawView>(R.id.drawView)?.mSaveBitmap
                }
                else -> null
            }
            
            if (imageToWrite == null) return
            
            // 获取或绑定卡片
            var cardInfo = tongCardManager.currentCardInfo
            // With no bound card, handleTagDiscovered binds this tag. A failed result becomes
            // null, which closes the progress dialog and runs the bind-failure handler.
            if (cardInfo == null) {
                cardInfo = tongCardManager.handleTagDiscovered(tag, null).getOrNull()
                if (cardInfo == null) {
                    withContext(Dispatchers.Main) {
                        dismissProgressDialog()
                        HandleNfcTagBindFailed(this@TongCardEditFragment)()
                    }
                    return
                }
                withContext(Dispatchers.Main) {
                    // Confirms the newly bound card by its uid.
                    showToast(getString(R.string.tongcard_tag_found_format, cardInfo.uid))
                }
            }
            // The card is held in a Ref.ObjectRef so the helper objects called below all share one
            // reference to it.
            val cardRef = Ref.ObjectRef<TongCardInfo>().also { it.element = cardInfo }
            // The card update runs on the main thread before any image work.
            withContext(Dispatchers.Main) { HandleNfcTagUpdateCard(this@TongCardEditFragment, cardRef)() }

            val writeBitmap = imageToWrite
            
            // 调整图片尺寸到卡片尺寸
            val adjustedBitmap = if (writeBitmap.width != cardInfo.width || writeBitmap.height != cardInfo.height) {
                Bitmap.createScaledBitmap(writeBitmap, cardInfo.width, cardInfo.height, true)
            } else {
                writeBitmap
            }
            
            // 图片预处理（带参数）
            val (colorsCount, enableMix) = currentState.algorithmConfig.toImageProcessorParams(cardInfo)
            val lvlThreshold = currentState.algorithmConfig.lvlThreshold
            
            val ditheredBitmap = TongCardImageProcessor.floydSteinberg(
                adjustedBitmap, colorsCount, enableMix, lvlThreshold
            )
            
            // 应用扫描模式
            TongCardImageProcessor.applyScanningMode(ditheredBitmap, cardInfo)
            
            // 写入NFC
            withContext(Dispatchers.Main) { HandleNfcTagStartWrite(this@TongCardEditFragment)() }
            // The write runs on the IO dispatcher with the scaled bitmap, the shared card
            // reference, the tag, the mix flag and the threshold.
            val result = withContext(Dispatchers.IO) {
                HandleNfcTagWrite(this@TongCardEditFragment, adjustedBitmap, cardRef, tag, enableMix, lvlThreshold)()
            }
            
            // The progress dialog closes before the result handler runs, on the main thread.
            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                HandleNfcTagWriteResult(this@TongCardEditFragment, result)()
            }
            
        } catch (e: Exception) {
            // Any exception after the dialogs are swapped is logged, closes the progress dialog
            // and runs the failure handler.
            Logger.e(TAG, "写入失败", e)
            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                HandleNfcTagWriteFailed(this@TongCardEditFragment)()
            }
        }
    }
}
