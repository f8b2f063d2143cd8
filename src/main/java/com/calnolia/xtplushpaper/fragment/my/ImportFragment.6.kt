package com.calnolia.xtplushpaper.fragment.my

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.calendar.CalendarGenerator
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.quote.QuoteGenerator
import com.calnolia.xtplushpaper.usage.UsageStatsGenerator
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import com.calnolia.xtplushpaper.weather.WeatherGenerator
import com.calnolia.xtplushpaper.wifi.WiFiManager
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    // 图片选择
    private var cameraImageUri: Uri? = null
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>

    // 文件选择
    internal var isSelectingFontFile = false
    private var isComicImportMode = false

    internal var fileManagerOpeningJob: Job? = null
    private var fileManagerOpeningProgressDialog: AlertDialog? = null

    // 生成器
    internal var calendarGenerator: CalendarGenerator? = null
    internal var wallpaperFormatPreference: WallpaperFormatPreference? = null
    internal var usageStatsGenerator: UsageStatsGenerator? = null
    internal var quoteGenerator: QuoteGenerator? = null
    internal var weatherGenerator: WeatherGenerator? = null
    internal var wordCardGenerator: WordCardGenerator? = null

    // ==================== 图片选择 ====================

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imagePickerLauncher.launch(intent)
    }

    // ==================== 文件选择 ====================

    internal lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    private fun initFilePicker() {
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    // 检查Fragment生命周期状态，避免在Fragment已分离时处理文件
                    if (ctxOrNull() == null) {
                        Logger.w(fragmentTag, "Fragment未附着，跳过文件处理")
                        return@registerForActivityResult
                    }
                    
                    // The mode flags are read here, after the picker returns. Font mode wins over
                    // comic mode, and with neither set the pick is treated as a book or XT file.
                    if (isSelectingFontFile) {
                        // 处理字体文件选择
                        if (validateFontFile(uri)) {
                            handleFontFileImport(uri)
                        } else {
                            showToast(getString(R.string.import_fragment_font_only_bin))
                        }
                        // 重置标志，避免影响后续的书籍文件选择
                        isSelectingFontFile = false
                    } else if (isComicImportMode) {
                        // 漫画导入
                        if (validateComicFile(uri)) {
                            // lifecycleScope cancels this import if the fragment is destroyed.
                            lifecycleScope.launch {
                                importComicFile(this@ImportFragment, uri)
                            }
                        } else {
                            showToast(getString(R.string.import_comic_file_invalid))
                        }
                        // Comic mode is cleared whether or not validation passed, so the next pick
                        // starts in the book/XT branch.
                        isComicImportMode = false
                    } else {
                        // 判断是Book文件还是XTG/XTH文件
                        val fileName = getFileNameFromUriWithXtFallback(uri) ?: ""
                        // An extension is only found after the last dot and is lowercased, so
                        // "Book.EPUB" gives "epub", while a name with no dot or a missing name
                        // gives "" and falls to the unsupported-format toast.
                        val fileExtension = fileName.substringAfterLast('.', "").lowercase()
                        
                        // 获取支持的扩展名列表
                        val supportedXtgXmhExtensions = context?.let { getSupportedXtgXthExtensions(it) }
                            ?: setOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz") // 默认支持列表
                        
                        // The XT family is tested before the book extensions, so an extension in
                        // both sets would be imported as an XT file.
                        when {
                            // XTG/XTH/XTC/XTCH/XTCG/XTCZ文件（根据支持的扩展名列表过滤）
                            supportedXtgXmhExtensions.contains(fileExtension) -> {
                                if (validateXtgXthFile(uri)) {
                                    lifecycleScope.launch {
                                        importXtgXthFile(this@ImportFragment, fileName, fileExtension, uri)
                                    }
                                } else {
                                    showToast(getString(R.string.import_xtgxth_error_unsupported_format))
                                }
                            }
                            // Book文件（TXT, EPUB, PDF, MOBI）
                            fileExtension in listOf("txt", "epub", "pdf", "mobi") -> {
                                if (validateDocumentFile(uri)) {
                                    lifecycleScope.launch {
                                        importBookFile(this@ImportFragment, fileExtension, uri)
                                    }
                                } else {
                                    showToast(getString(R.string.import_fragment_book_only_supported))
                                }
                            }
                            else -> {
                                showToast(getString(R.string.import_unsupported_format_book_xtgxth))
                            }
                        }
                    }
                } else {
                    // 未返回文件
                    if (isComicImportMode) {
                        // No Uri came back, so comic mode is dropped and the next selection is not
                        // routed to the comic import.
                        isComicImportMode = false
                    }
                }
            } else {
                // 选择被取消或失败
                if (isComicImportMode) {
                    // Comic mode is also cleared on cancel or failure.
                    isComicImportMode = false
                }
            }
        }
    }

    private fun openFilePicker() {
        try {
            // Returns before the mode flags are touched, so a detached fragment leaves the flags
            // unchanged.
            val ctx = ctxOrNull() ?: run {
                Logger.w("ImportFragment", "Fragment未附着，跳过文件选择")
                return
            }
            
            val parent = activity ?: run {
                Logger.w("ImportFragment", "Activity为空，跳过文件选择")
                return
            }
            
            // 重置所有模式标志，确保不会影响默认的书籍文件选择
            isSelectingFontFile = false
            // This method always clears both flags. A font or comic selection has to set its flag
            // and launch filePickerLauncher itself; going through here always ends in the book/XT
            // branch.
            isComicImportMode = false

            // 在打开系统文件选择器之前，刷新MediaStore
            refreshMediaStoreForBookFiles(ctx)
            
            // Any MIME type may be picked. The real filtering happens by extension in the result
            // callback.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)  // 只显示本地文件，避免云端文件
                putExtra(Intent.EXTRA_TITLE, getString(R.string.import_file_select_title))
                // 不传递 EXTRA_MIME_TYPES，让用户可以选择所有文件类型
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }

            // A null result means no app handles ACTION_OPEN_DOCUMENT, so ACTION_GET_CONTENT is
            // tried next.
            val activities = intent.resolveActivity(parent.packageManager)
            if (activities != null) {
                filePickerLauncher.launch(intent)
            } else {
                // 如果ACTION_OPEN_DOCUMENT不可用，尝试使用ACTION_GET_CONTENT
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }

                val fallbackActivities = fallbackIntent.resolveActivity(parent.packageManager)
                if (fallbackActivities != null) {
                    showToast(getString(R.string.import_file_manager_tip))
                    filePickerLauncher.launch(fallbackIntent)
                } else {
                    showToast(getString(R.string.import_file_manager_not_found))
                }
            }

        } catch (e: Exception) {
            Logger.e("ImportFragment", getString(R.string.import_file_picker_open_failed), e)
            // Falls back to an empty-string resource when no safe message is available.
            showToast(getString(R.string.import_file_picker_open_error, getSafeErrorMessage(e) ?: getString(R.string.empty_string)))
        }
    }

    // ==================== 音乐选择 ====================

    private lateinit var audioPickerLauncher: ActivityResultLauncher<Intent>

    private fun initAudioPicker() {
        audioPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data
                // A cancelled pick or an empty result is dropped without feedback.
                if (uri != null) {
                    lifecycleScope.launch {
                        importAudioFile(this@ImportFragment, uri)
                    }
                }
            }
        }
    }

    private fun openAudioPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "audio/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "audio/mpeg",
                "audio/mp4",
                "audio/wav",
                "audio/ogg",
                "audio/aac",
                "audio/flac"
            ))
        }
        audioPickerLauncher.launch(intent)
    }

    // ==================== 拍照功能 ====================

    private fun initCamera() {
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // With EXTRA_OUTPUT the camera writes to the given Uri and usually returns no
                // data, so the Uri stored before launch is used.
                val uri = cameraImageUri
                if (uri != null) {
                    // 保存到相册
                    savePhotoToGallery(uri, "IMG_${System.currentTimeMillis()}.jpg")
                    // 显示裁剪选项
                    showCropOptionsDialog(uri)
                }
            }
        }
    }

    /**
     * 通过 Fragment Result 接收扫码结果并跳转文件管理。
     */
    private fun initFileManagerScan() {
        // The listener is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed. This must run only while a view exists.
        parentFragmentManager.setFragmentResultListener("file_manager_scan_result", viewLifecycleOwner) { _, bundle ->
            val ip = bundle.getString("ip")
            // A blank IP is ignored. isAdded is checked because requireContext() below throws when
            // detached.
            if (!ip.isNullOrBlank() && isAdded) {
                // The endpoint is switched to LAN before the LAN client is set up and before
                // navigation, so the file manager starts against the scanned address.
                DeviceEndpointProvider.useLanEndpoint(ip)
                // 切换到局域网模式的客户端
                val wifiManager = WiFiManager.getInstance(requireContext())
                wifiManager.ensureLanModeOkHttpClient()
                navigateToFileManager(lanDetected = true)
            }
        }
    }

    /**
     * 显示文件管理连接中进度弹窗
     */
    internal fun showFileManagerOpeningProgress() {
        // Returns early so repeated calls never stack a second progress dialog.
        if (fileManagerOpeningProgressDialog?.isShowing == true) return
        if (!isAdded) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_tongcard_progress, null)
        dialogView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.file_manager_opening)
        // The cancel button and back/cancel both stop fileManagerOpeningJob and clear the dialog.
        // Touching outside is turned off below.
        fileManagerOpeningProgressDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(true)
            .setNegativeButton(getString(R.string.common_cancel)) { _, _ ->
                fileManagerOpeningJob?.cancel()
                dismissFileManagerOpeningProgress()
            }
            .setOnCancelListener {
                fileManagerOpeningJob?.cancel()
                dismissFileManagerOpeningProgress()
            }
            .create()
        fileManagerOpeningProgressDialog?.setCanceledOnTouchOutside(false)
        fileManagerOpeningProgressDialog?.show()
    }

    /**
     * 关闭文件管理连接弹窗
     */
    internal fun dismissFileManagerOpeningProgress() {
        // dismiss() can throw once the window is gone. The error is swallowed and the reference is
        // always cleared, so the next show builds a fresh dialog.
        try {
            fileManagerOpeningProgressDialog?.dismiss()
        } catch (_: Exception) { }
        fileManagerOpeningProgressDialog = null
    }

    /**
     * 显示「无法连接设备」提示，提供重新扫码选项
     */
    internal fun showFileManagerCannotConnectDialog() {
        // Returns early when detached, because requireContext() would throw.
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_title))
            .setMessage(getString(R.string.file_manager_cannot_connect_message))
            .setNegativeButton(getString(R.string.button_ok), null)
            .setPositiveButton(getString(R.string.file_manager_scan_qr)) { _, _ ->
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, FileManagerScanFragment())
                    .addToBackStack(null)
                    .commit()
            }
            .show()
    }

    private fun openCamera() {
        try {
            val ctx = ctxOrNull() ?: run {
                Logger.w(fragmentTag, "Fragment未附着，跳过打开相机")
                return
            }
            
            val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = createImageFile()
            // The authority must match the FileProvider declared for this package. If it does not,
            // or the file lies outside the provider's paths, this throws and the catch below only
            // prints the trace.
            val photoURI = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                photoFile
            )
            // This must be set before launch because the result callback reads it.
            cameraImageUri = photoURI
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI)
            cameraLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This throws IllegalStateException when detached, so callers check the context first.
     */
    private fun createImageFile(): File {
        val ctx = ctxOrNull() ?: throw IllegalStateException("Context is null for createImageFile")
        val timeStamp = System.currentTimeMillis().toString()
        val storageDir = File(ctx.getExternalFilesDir(null), "Camera")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        // The name uses the millisecond timestamp, so two files created in the same millisecond
        // get the same path.
        return File(storageDir, "IMG_$timeStamp.jpg")
    }

    // ==================== 日历生成功能 ====================

    private fun initCalendarGenerator() {
        // Generators are created only while attached and stay null otherwise, so users must handle
        // null.
        ctxOrNull()?.let {
            calendarGenerator = CalendarGenerator(it)
            wallpaperFormatPreference = WallpaperFormatPreference(it)
        }
    }

    private fun initUsageStatsGenerator() {
        ctxOrNull()?.let {
            usageStatsGenerator = UsageStatsGenerator(it)
        }
    }

    private fun initQuoteGenerator() {
        ctxOrNull()?.let {
            quoteGenerator = QuoteGenerator(it)
        }
    }

    private fun initWeatherGenerator() {
        ctxOrNull()?.let {
            weatherGenerator = WeatherGenerator(it)
        }
    }

    private fun initWordCardGenerator() {
        ctxOrNull()?.let {
            wordCardGenerator = WordCardGenerator(it)
        }
    }

    private fun generateCalendar() {
        // The context is captured before launching, and the coroutine is cancelled with the
        // fragment's lifecycle.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成日历")
            return
        }
        
        lifecycleScope.launch {
            generateCalendarTask(ctx, this@ImportFragment)
        }
    }

    /**
     * 生成今日日历
     */
    private fun generateTodayCalendar() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成今日日历")
            return
        }
        
        lifecycleScope.launch {
            generateTodayCalendarTask(ctx, this@ImportFragment)
        }
    }

}
