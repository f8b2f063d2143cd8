/*
 * Acts as a launcher screen that turns user choices into generated content, camera photos or other
 * tool screens. Taking a photo goes through openCamera, which stores the photo URI in
 * cameraImageUri and launches the camera. The result callback then copies the photo to the gallery
 * and offers portrait or landscape cropping through ImageCropActivity. Calendar, usage-stats and
 * quote requests check that the fragment has a context, then start coroutines in lifecycleScope
 * that hand the context and this fragment to the run* functions. The open* methods replace the
 * parent's fragmentContainer with another screen and push a back-stack entry.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.calendar.CalendarGenerator
import com.calnolia.xtplushpaper.quote.QuoteGenerator
import com.calnolia.xtplushpaper.usage.UsageStatsGenerator
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PhotoSaveUtil
import com.calnolia.xtplushpaper.utils.UsageStatsPermissionHelper
import com.calnolia.xtplushpaper.weather.WeatherGenerator
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    // ---- 生成器与 launcher ----
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    /**
     * startImageCrop launches through this launcher, so it must be assigned before any crop option
     * is picked, or the lateinit read throws.
     */
    private lateinit var imageCropLauncher: ActivityResultLauncher<Intent>
    /**
     * Set by openCamera just before the camera starts and read by the result callback. If
     * openCamera failed before this assignment, it stays null and a RESULT_OK result does nothing.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Each generator is assigned only when its init method finds a context. If init was skipped or
     * not yet run, reading the field throws, as showQuoteSelectionDialog does with quoteGenerator.
     */
    private lateinit var calendarGenerator: CalendarGenerator
    private lateinit var quoteGenerator: QuoteGenerator
    private lateinit var usageStatsGenerator: UsageStatsGenerator
    private lateinit var weatherGenerator: WeatherGenerator
    private lateinit var wordCardGenerator: WordCardGenerator

    /**
     * onDestroy cancels every job in this list and then empties it.
     */
    private var quotaJobs = mutableListOf<Job>()

    /**
     * registerForActivityResult must be called before the fragment reaches STARTED, so this has to
     * run during creation and before openCamera.
     */
    private fun initCamera() {
        cameraLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // Because openCamera passed EXTRA_OUTPUT, the full photo is already written to
                // this URI, and the result intent itself is not read.
                cameraImageUri?.let { uri ->
                    val displayName = "IMG_${System.currentTimeMillis()}.jpg"
                    // The gallery copy comes first. Its failures are caught inside
                    // savePhotoToGallery, so the crop sheet still appears.
                    savePhotoToGallery(uri, displayName)
                    showCropOptionsDialog(uri)
                }
            }
        }
    }

    private fun openCamera() {
        try {
            // When detached, the method returns without creating a file or launching anything.
            val context = ctxOrNull() ?: run {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过打开相机")
                return
            }
            val takePictureIntent =
                Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            // createImageFile throws IllegalStateException if the context is gone. The catch below
            // turns that into a toast.
            val photoFile: File = createImageFile()
            // The authority is the package name plus ".fileprovider". FileProvider throws
            // IllegalArgumentException if the file's directory is not covered by the provider's
            // configured paths, and that also lands in the catch.
            val photoURI = androidx.core.content.FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                photoFile
            )
            // Stored before launch so the callback can find the photo. A second openCamera
            // overwrites the first URI.
            cameraImageUri = photoURI
            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI)
            // The lateinit cameraLauncher requires initCamera to have run. With no camera app,
            // launch throws ActivityNotFoundException, which is caught below.
            cameraLauncher.launch(takePictureIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure toast is shown only if a context is still available.
            ctxOrNull()?.let {
                android.widget.Toast.makeText(it, "无法打开相机", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the path as Camera/IMG_<current epoch millis>.jpg under the app-specific external
     * files directory, creating the folder if it is missing. The file itself is not created here;
     * the camera app writes it.
     */
    private fun createImageFile(): File {
        val context = ctxOrNull() ?: throw IllegalStateException("Context is null for createImageFile")
        val timeStamp = System.currentTimeMillis().toString()
        val storageDir = File(context.getExternalFilesDir(null), "Camera")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        return File(storageDir, "IMG_${timeStamp}.jpg")
    }

    /**
     * When there is no context, calendarGenerator is left unassigned rather than set to a
     * placeholder.
     */
    private fun initCalendarGenerator() {
        ctxOrNull()?.let { calendarGenerator = CalendarGenerator(it) }
    }

    private fun initUsageStatsGenerator() {
        ctxOrNull()?.let { usageStatsGenerator = UsageStatsGenerator(it) }
    }

    private fun initQuoteGenerator() {
        ctxOrNull()?.let { quoteGenerator = QuoteGenerator(it) }
    }

    private fun initWeatherGenerator() {
        ctxOrNull()?.let { weatherGenerator = WeatherGenerator(it) }
    }

    private fun initWordCardGenerator() {
        ctxOrNull()?.let { wordCardGenerator = WordCardGenerator(it) }
    }

    // ---- 生成操作 ----

    private fun generateCalendar() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成日历")
            return
        }
        // lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed. The
        // context captured above is passed along with the fragment itself.
        lifecycleScope.launch {
            runGenerateCalendar(context, this@ImportFragment)
        }
    }

    private fun generateTodayCalendar() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成今日日历")
            return
        }
        lifecycleScope.launch {
            runGenerateTodayCalendar(context, this@ImportFragment)
        }
    }

    private fun generateUsageStats() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成使用时长统计")
            return
        }
        // Without usage-access permission, no coroutine starts and the explanation dialog appears
        // instead.
        if (!UsageStatsPermissionHelper.hasUsageStatsPermission(context)) {
            showUsageStatsPermissionDialog()
            return
        }
        lifecycleScope.launch {
            runGenerateUsageStats(context, this@ImportFragment)
        }
    }

    /**
     * The settings button only opens system settings. Permission is not rechecked on return, so
     * the user must request generation again.
     */
    private fun showUsageStatsPermissionDialog() {
        val context = ctxOrNull() ?: return
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(getString(R.string.usage_stats_permission_title))
            .setMessage(UsageStatsPermissionHelper.getPermissionDescription())
            .setPositiveButton(getString(R.string.usage_stats_permission_go_settings)) { _, _ ->
                UsageStatsPermissionHelper.openUsageStatsSettings(context)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun generateQuote() {
        // 弹出选择对话框
        showQuoteOptionsDialog()
    }

    private fun showQuoteOptionsDialog() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过一言选项弹窗")
            return
        }
        // The order of these entries fixes the indices handled below: 0 random, 1 pick from list,
        // 2 custom.
        val items = arrayOf(
            "🎲 ${getString(R.string.quote_option_random)}",
            "📋 ${getString(R.string.quote_option_select)}",
            "✏️ ${getString(R.string.quote_option_custom)}"
        )
        ActionSheetDialog(context)
            .setTitle(getString(R.string.quote_select_type_title))
            .setOptions(items)
            .setOnOptionClickListener { which ->
                when (which) {
                    0 -> generateRandomQuote()
                    1 -> showQuoteSelectionDialog()
                    2 -> showCustomQuoteDialog()
                }
            }
            .show()
    }

    private fun generateRandomQuote() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过随机名言生成")
            return
        }
        lifecycleScope.launch {
            runGenerateRandomQuote(context, this@ImportFragment)
        }
    }

    private fun showQuoteSelectionDialog() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过名言选择对话框")
            return
        }
        // items is built from quotes in the same order, so the clicked index maps back to the
        // right quote. An empty list gives a dialog with only the cancel button.
        val quotes = quoteGenerator.getAllQuotes()
        val items = quotes.map { "${it.text} —— ${it.author}" }.toTypedArray()
        val dialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(getString(R.string.quote_select_title))
            .setItems(items) { _, which ->
                val quote = quotes[which]
                generateCustomQuote(quote.text, quote.author)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        // The dialog's list view exists only after show(), so the padding lookup must come after
        // this call. The padding is applied only if a ListView with that id is found.
        dialog.show()
        // 在显示后获取 ListView 并设置 padding
        val listView = dialog.findViewById<android.widget.ListView>(android.R.id.list)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_xxxl)
        listView?.setPadding(0, padding, 0, padding)
    }

    private fun showCustomQuoteDialog() {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义名言对话框")
            return
        }
        // The quote field allows multiple lines but shows at most three.
        val textInput = android.widget.EditText(context).apply {
            hint = getString(R.string.custom_quote_text_hint)
            isSingleLine = false
            maxLines = 3
        }
        val authorInput = android.widget.EditText(context).apply {
            hint = getString(R.string.custom_quote_author_hint)
        }
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_xxl)
            val topPadding = resources.getDimensionPixelSize(R.dimen.spacing_xxxl)
            val bottomPadding = resources.getDimensionPixelSize(R.dimen.spacing_s)
            setPadding(padding, topPadding, padding, bottomPadding)
            addView(textInput)
            addView(authorInput)
        }
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(getString(R.string.custom_quote_dialog_title))
            .setView(layout)
            .setPositiveButton(getString(R.string.custom_quote_generate_button)) { _, _ ->
                val text = textInput.text.toString().trim()
                val author = authorInput.text.toString().trim()
                // Both fields are trimmed first. For example, an author of "  " becomes empty and
                // triggers the toast, and the dialog still closes, as AlertDialog buttons dismiss
                // it by default.
                if (text.isNotEmpty() && author.isNotEmpty()) {
                    generateCustomQuote(text, author)
                } else {
                    android.widget.Toast.makeText(
                        context,
                        getString(R.string.custom_quote_text_empty),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Called both from the custom dialog and from list selection. The launched work gets the text
     * and author unchanged.
     */
    private fun generateCustomQuote(text: String, author: String) {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义名言生成")
            return
        }
        lifecycleScope.launch {
            runGenerateCustomQuote(context, this@ImportFragment, text, author)
        }
    }

    /**
     * Index 0 maps to the "portrait" ratio string and index 1 to "landscape". Dismissing the sheet
     * starts no crop.
     */
    private fun showCropOptionsDialog(imageUri: Uri) {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过裁剪选项")
            return
        }
        val items = arrayOf(
            "📱 ${getString(R.string.crop_mode_portrait)}",
            "🖥️ ${getString(R.string.crop_mode_landscape)}"
        )

        ActionSheetDialog(context)
            .setTitle(getString(R.string.crop_select_mode))
            .setOptions(items)
            .setOnOptionClickListener { which ->
                when (which) {
                    0 -> startImageCrop(imageUri, "portrait")
                    1 -> startImageCrop(imageUri, "landscape")
                }
            }
            .show()
    }

    private fun startImageCrop(imageUri: Uri, ratio: String) {
        val context = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过启动裁剪")
            return
        }
        // The extra keys and the ratio string are what ImageCropActivity is given to find the
        // image and the crop shape.
        val intent = Intent(context, com.calnolia.xtplushpaper.crop.ImageCropActivity::class.java).apply {
            putExtra("extra_image_uri", imageUri)
            putExtra("extra_crop_ratio", ratio)
        }
        imageCropLauncher.launch(intent)
    }

    /**
     * requireActivity throws when detached. If the host is not MainActivity, the safe cast yields
     * null and nothing happens.
     */
    private fun showImportHistory() {
        (requireActivity() as? com.calnolia.xtplushpaper.MainActivity)?.showMainContent()
    }

    /**
     * A null result from saveUriToGallery is silently ignored. Exceptions are logged and not
     * rethrown, so the caller's crop step still runs.
     */
    private fun savePhotoToGallery(photoUri: Uri, displayName: String) {
        try {
            val context = ctxOrNull() ?: return
            val savedUri = PhotoSaveUtil.saveUriToGallery(context, photoUri, displayName)
            if (savedUri != null) {
                android.util.Log.d("ImportFragment", "照片已保存到相册: $savedUri")
            }
        } catch (e: Exception) {
            android.util.Log.e("ImportFragment", "保存照片到相册失败", e)
        }
    }

    /**
     * 打开设备文件管理器
     */
    private fun openDeviceFileManager() {
        // Replacing the parent's container removes this fragment's view. The named back-stack
        // entry lets Back return here. commit is asynchronous and throws if called after the
        // host's state has been saved.
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, FileManagerFragmentV2())
        transaction.addToBackStack("file_manager")
        transaction.commit()
    }

    private fun openDeviceSystemSettings() {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, DeviceSystemSettingsFragment())
        transaction.addToBackStack("device_system_settings")
        transaction.commit()
    }

    /**
     * 打开阅读进度管理
     */
    private fun openReadingProgress() {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, ReadingProgressFragment())
        transaction.addToBackStack("reading_progress")
        transaction.commit()
    }

    /**
     * 打开书签管理
     */
    private fun openBookmarks() {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, BookmarkFragment())
        transaction.addToBackStack("bookmarks")
        transaction.commit()
    }

    /**
     * 打开文本转图片
     */
    private fun openTextToImage() {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, TextToImageFragment())
        transaction.addToBackStack("text_to_image")
        transaction.commit()
    }

    /**
     * 打开任务管理
     */
    private fun openTaskManager() {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, TaskManagerFragment())
        // Unlike the other screens, this entry has no name, so it cannot be popped by name.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * 打开壁纸库
     */
    private fun openWallpaperLibrary() {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, WallpaperLibraryFragment())
        transaction.addToBackStack("wallpaper_library")
        transaction.commit()
    }

    /**
     * Cancels any tracked jobs after the superclass teardown, so none keep running once the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        quotaJobs.forEach { it.cancel() }
        quotaJobs.clear()
    }
}
