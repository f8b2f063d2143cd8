/*
 * Hosts the card screen: it shows binding status read from TongCardManager.currentCardInfo and
 * lets a status tap run ensureBoundCard() in a coroutine before redrawing. The album and camera
 * cards replace this fragment with TongCardEditFragment, passing an EditMode. A second path,
 * selectFromAlbum or takePhoto, goes through the image picker or camera launcher into startCrop,
 * and a successful UCrop result replaces this screen with TongCardPreviewFragment. The camera path
 * works only because takePhoto stores cameraImageUri before launching and cameraLauncher reads it
 * back. All three launchers are property initializers, so they are registered during construction,
 * before the fragment reaches STARTED, as registerForActivityResult requires.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.tongcard.EditMode
import com.calnolia.xtplushpaper.tongcard.TongCardManager
import com.calnolia.xtplushpaper.utils.Logger
import com.yalantis.ucrop.UCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * TongCard 功能主页面
 *
 * 功能：
 * - 显示挂牌绑定状态，点击状态区域刷新
 * - 入口按钮：相册、拍照（手绘、文字、自定义指令入口隐藏）
 */
class TongCardFragment : BaseFragment() {

    /**
     * Instances are created through newInstance so the standalone flag travels in the arguments
     * Bundle and survives fragment recreation.
     */
    companion object {

        private const val TAG = "TongCardFragment"
        /**
         * Bundle key read back in initToolbar; a missing key is treated as false.
         */
        private const val ARG_STANDALONE = "arg_standalone"

        fun newInstance(standalone: Boolean = false): TongCardFragment {
            return TongCardFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_STANDALONE, standalone)
                }
            }
        }
    }

    // ── 成员
    private lateinit var tongCardManager: TongCardManager

    /**
     * Content URI given to the camera as EXTRA_OUTPUT; the camera's result intent carries no image
     * URI, so the callback reads this field instead.
     */
    private var cameraImageUri: Uri? = null

    // ══════════════════════════════════════════════════════════════════════════════
    // ActivityResult Launchers
    // ══════════════════════════════════════════════════════════════════════════════

    private val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen image in the result intent's data URI; a null URI
                // or a non-OK result is ignored silently.
                val imageUri = result.data?.data
                if (imageUri != null) startCrop(imageUri)
            }
        }

    private val cameraLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The camera wrote the full image into the file behind cameraImageUri, so that
                // URI, not the result intent, is sent to cropping.
                cameraImageUri?.let { startCrop(it) }
            }
        }

    /**
     * Success with data goes to preview, RESULT_ERROR is logged and shown as a toast, and any
     * other code, such as a user cancel, matches no branch and does nothing.
     */
    private val cropLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when {
                result.resultCode == Activity.RESULT_OK && result.data != null -> {
                    // getOutput returns the destination URI that startCrop built in cacheDir.
                    val croppedUri = UCrop.getOutput(result.data!!)
                    if (croppedUri != null) navigateToPreview(croppedUri)
                }
                result.resultCode == UCrop.RESULT_ERROR -> {
                    val error = UCrop.getError(result.data!!)
                    Logger.e(TAG, "UCrop 裁剪失败", error)
                    showToast(getString(R.string.tongcard_crop_failed))
                }
            }
        }

    // ══════════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once per fragment; the lateinit field must be set here because onViewCreated and
        // the status click read it.
        tongCardManager = TongCardManager.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tong_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        initToolbar(view)
        initEntryCards(view)
        // Shows the manager's cached card state only; no binding check runs until the status area
        // is tapped.
        updateStatusDisplay(view)
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // 初始化
    // ══════════════════════════════════════════════════════════════════════════════

    private fun initToolbar(view: View) {
        val tvTitle = view.findViewById<TextView>(R.id.tvTongCardTitle)
        val btnBack = view.findViewById<View>(R.id.btnTongCardBack)

        // Arguments may be absent when the fragment is built without newInstance, so null falls
        // back to false.
        val isStandalone =
            arguments?.getBoolean(ARG_STANDALONE, false) ?: false

        // 标题固定为"我的挂牌"
        tvTitle?.text = getString(R.string.tongcard_title_my_card)
        
        // 独立入口隐藏返回按钮
        if (isStandalone) {
            btnBack?.visibility = View.GONE
        } else {
            btnBack?.visibility = View.VISIBLE
            // Non-standalone screens were pushed onto a back stack, so back pops this fragment
            // through safePopBackStack().
            btnBack?.setOnClickListener { safePopBackStack() }
        }
    }

    private fun initEntryCards(view: View) {
        // 相册入口
        val cardFromAlbum = view.findViewById<LinearLayout>(R.id.cardTongCardFromAlbum)
        cardFromAlbum?.setOnClickListener {
            // Both visible entry cards open the edit screen with a mode; they do not call
            // selectFromAlbum or takePhoto in this class.
            navigateToEdit(EditMode.ALBUM)
        }

        // 拍照入口
        val cardFromCamera = view.findViewById<LinearLayout>(R.id.cardTongCardFromCamera)
        cardFromCamera?.setOnClickListener {
            navigateToEdit(EditMode.CAMERA)
        }

        // ── 隐藏入口 ──────────────────────────────────

        // 手绘入口（隐藏）
        val cardFromDrawing = view.findViewById<View>(R.id.cardTongCardFromDrawing)
        cardFromDrawing?.visibility = View.GONE

        // 文字入口（隐藏）
        val cardFromText = view.findViewById<View>(R.id.cardTongCardFromText)
        cardFromText?.visibility = View.GONE

        // 自定义指令入口（隐藏）
        val cardCustomCommand = view.findViewById<View>(R.id.cardTongCardCustomCommand)
        cardCustomCommand?.visibility = View.GONE

        // 绑定状态区域：点击后调用 ensureBoundCard() 刷新状态
        val statusLayout = view.findViewById<View>(R.id.layoutTongCardStatus)
        statusLayout?.setOnClickListener {
            // lifecycleScope cancels the coroutine when the fragment is destroyed; on failure the
            // status text keeps its previous value and only a toast is shown.
            lifecycleScope.launch {
                try {
                    tongCardManager.ensureBoundCard()
                    // Re-reads currentCardInfo, which ensureBoundCard() may have changed, to
                    // redraw the status line.
                    updateStatusDisplay(view)
                } catch (e: Exception) {
                    Logger.e(TAG, "ensureBoundCard 失败", e)
                    showToast(getString(R.string.tongcard_bind_failed_generic))
                }
            }
        }
    }

    /**
     * 刷新状态显示。
     */
    internal fun updateStatusDisplay(view: View) {
        // With card info, the format string receives uid, width and height in that order; without
        // it the not-bound text is shown.
        val tvStatus = view.findViewById<TextView>(R.id.tvTongCardStatus)
        val cardInfo = tongCardManager.currentCardInfo
        if (cardInfo != null) {
            tvStatus?.text = getString(
                R.string.tongcard_status_bound_format,
                cardInfo.uid,
                cardInfo.width,
                cardInfo.height
            )
        } else {
            tvStatus?.text = getString(R.string.tongcard_status_not_bound)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // 入口跳转
    // ══════════════════════════════════════════════════════════════════════════════

    private fun selectFromAlbum() {
        // Returns without action when safeContext() yields null.
        safeContext() ?: return

        try {
            // ACTION_PICK on the external images collection; if no activity can handle it, launch
            // throws and the catch shows a toast.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            imagePickerLauncher.launch(intent)
        } catch (e: Exception) {
            Logger.e(TAG, "启动相册选择器失败", e)
            showToast(getString(R.string.tongcard_open_gallery_failed))
        }
    }

    private fun takePhoto() {
        val context = safeContext() ?: return

        try {
            // Inside apply, this is the capture intent, so the launch happens only after the file
            // and URI exist.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                val imageFile = createImageFile()
                if (imageFile != null) {
                    // The authority is the package name plus ".fileprovider"; if no matching
                    // FileProvider is configured, getUriForFile throws and the outer catch reports
                    // the failure.
                    val imageUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        imageFile
                    )
                    // Stored before launching so cameraLauncher can find the output file
                    // afterwards.
                    cameraImageUri = imageUri
                    putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    cameraLauncher.launch(this)
                } else {
                    showToast(getString(R.string.tongcard_create_temp_file_failed))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "拍照失败", e)
            showToast(getString(R.string.tongcard_take_photo_failed))
        }
    }

    private fun createImageFile(): File? {
        return try {
            // The prefix has the form JPEG_yyyyMMdd_HHmmss_, and createTempFile appends random
            // characters, so two photos in the same second still get distinct files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            // getExternalFilesDir can return null; createTempFile then falls back to the default
            // temporary directory.
            val storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: Exception) {
            Logger.e(TAG, "创建临时文件失败", e)
            null
        }
    }

    private fun startCrop(sourceUri: Uri) {
        val context = safeContext() ?: return

        try {
            // The millisecond timestamp gives each crop its own output file in the app cache.
            val destinationFileName = "tongcard_cropped_${System.currentTimeMillis()}.jpg"
            val destinationUri = Uri.fromFile(File(context.cacheDir, destinationFileName))

            val options = UCrop.Options().apply {
                setToolbarTitle(getString(R.string.tongcard_crop_title))
                setToolbarColor(resources.getColor(android.R.color.black, null))
                setStatusBarColor(resources.getColor(android.R.color.black, null))
                setToolbarWidgetColor(resources.getColor(android.R.color.white, null))
                setActiveControlsWidgetColor(resources.getColor(android.R.color.holo_blue_bright, null))
                // The JPEG output quality is 90, and free-style cropping is off, so the user
                // cannot reshape the crop frame freely.
                setCompressionQuality(90)
                setFreeStyleCropEnabled(false)
                setHideBottomControls(false)
                setShowCropGrid(true)
                setShowCropFrame(true)
            }

            val uCrop = UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .getIntent(context)
            // The grants let the UCrop activity read the source URI, for example a FileProvider or
            // picker URI, and write the result.
            uCrop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uCrop.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            cropLauncher.launch(uCrop)

        } catch (e: Exception) {
            Logger.e(TAG, "启动 UCrop 失败", e)
            showToast(getString(R.string.tongcard_crop_failed))
        }
    }

    private fun getContainerIdForReplace(): Int {
        // The parent of this fragment's root view is the container it was placed in, so later
        // screens replace it in the same spot; with no view or no parent id,
        // R.id.fragmentContainer is used.
        val currentId = (view?.parent as? View)?.id ?: View.NO_ID
        return if (currentId == View.NO_ID) R.id.fragmentContainer else currentId
    }

    private fun navigateToPreview(imageUri: Uri) {
        // The URI is passed as a string and parsed again by the preview screen.
        val previewFragment = TongCardPreviewFragment.newInstance(imageUri.toString())

        // Added to the back stack so back returns to this screen.
        parentFragmentManager.beginTransaction()
            .replace(getContainerIdForReplace(), previewFragment)
            .addToBackStack("tongcard_preview")
            .commit()
    }

    private fun navigateToEdit(mode: EditMode) {
        val editFragment = TongCardEditFragment().apply {
            // The edit screen receives the mode as a Serializable under the key "edit_mode".
            arguments = Bundle().apply { putSerializable("edit_mode", mode) }
        }

        parentFragmentManager.beginTransaction()
            .replace(getContainerIdForReplace(), editFragment)
            .addToBackStack("tongcard_edit")
            .commit()
    }
}
