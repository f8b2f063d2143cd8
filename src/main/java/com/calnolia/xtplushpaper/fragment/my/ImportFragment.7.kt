package com.calnolia.xtplushpaper.fragment.my

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.crop.ImageCropActivity
import com.calnolia.xtplushpaper.fragment.wallpaper.TextToImageFragment
import com.calnolia.xtplushpaper.fragment.wallpaper.WallpaperLibraryFragment
import com.calnolia.xtplushpaper.quote.QuoteGenerator
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PhotoSaveUtil
import com.calnolia.xtplushpaper.utils.UsageStatsPermissionHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    lateinit var quoteGenerator: QuoteGenerator
    private val quotaJobs = mutableListOf<Job>()

    // 裁剪结果处理
    private lateinit var imageCropLauncher: ActivityResultLauncher<Intent>

    private fun generateUsageStats() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成使用时长统计")
            return
        }

        // Without the permission, only the explanation dialog is shown. Stats are not generated
        // after the user grants access; the action must be run again.
        if (!UsageStatsPermissionHelper.hasUsageStatsPermission(ctx)) {
            // 无权限：提示用户授权
            showUsageStatsPermissionDialog()
            return
        }

        // The task receives the context captured above, not one read when the coroutine resumes.
        lifecycleScope.launch {
            usageStatsTask(ctx, this@ImportFragment)
        }
    }

    /**
     * 显示使用情况访问权限说明对话框
     */
    private fun showUsageStatsPermissionDialog() {
        val ctx = ctxOrNull() ?: return
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.usage_stats_permission_title))
            .setMessage(UsageStatsPermissionHelper.getPermissionDescription())
            .setPositiveButton(getString(R.string.usage_stats_permission_go_settings)) { _, _ ->
                UsageStatsPermissionHelper.openUsageStatsSettings(ctx)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun generateQuote() {
        showQuoteOptionsDialog()
    }

    private fun showQuoteOptionsDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过一言选项弹窗")
            return
        }

        val options = arrayOf(
            "🎲 ${getString(R.string.quote_option_random)}",
            "📋 ${getString(R.string.quote_option_select)}",
            "✏️ ${getString(R.string.quote_option_custom)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.quote_select_type_title))
            .setOptions(options)
            .setOnOptionClickListener { index ->
                when (index) {
                    0 -> generateRandomQuote()
                    1 -> showQuoteSelectionDialog()
                    2 -> showCustomQuoteDialog()
                }
            }
            .show()
    }

    private fun generateRandomQuote() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过随机名言生成")
            return
        }
        lifecycleScope.launch {
            randomQuoteTask(ctx, this@ImportFragment)
        }
    }

    private fun showQuoteSelectionDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过名言选择对话框")
            return
        }

        // quoteGenerator is lateinit and must be assigned before this dialog opens, or this line
        // throws.
        val allQuotes = quoteGenerator.getAllQuotes()
        val quoteItems = allQuotes.map { "${it.text} —— ${it.author}" }.toTypedArray()

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.quote_select_title))
            .setItems(quoteItems) { _, which ->
                val selectedQuote = allQuotes[which]
                generateCustomQuote(selectedQuote.text, selectedQuote.author)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dialog.show()

        // The list view is looked up only after show(), because the dialog's views are built when
        // it is shown. The safe call skips the padding if no list is found.
        val listView = dialog.findViewById<ListView>(android.R.id.list)
        val paddingPx = resources.getDimensionPixelSize(R.dimen.spacing_xxxl)
        listView?.setPadding(0, paddingPx, 0, paddingPx)
    }

    private fun showCustomQuoteDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义名言对话框")
            return
        }

        val quoteEdit = EditText(ctx).apply {
            hint = getString(R.string.custom_quote_text_hint)
            setSingleLine(false)
            maxLines = 3
        }

        val authorEdit = EditText(ctx).apply {
            hint = getString(R.string.custom_quote_author_hint)
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val paddingH = resources.getDimensionPixelSize(R.dimen.spacing_xxl)
            val paddingTop = resources.getDimensionPixelSize(R.dimen.spacing_xxxl)
            val paddingBottom = resources.getDimensionPixelSize(R.dimen.spacing_s)
            setPadding(paddingH, paddingTop, paddingH, paddingBottom)
            addView(quoteEdit)
            addView(authorEdit)
        }

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.custom_quote_dialog_title))
            .setView(layout)
            .setPositiveButton(getString(R.string.custom_quote_generate_button)) { _, _ ->
                val text = quoteEdit.text.toString().trim()
                val author = authorEdit.text.toString().trim()

                // Both fields are required after trimming, so whitespace-only input counts as
                // empty. The same toast is shown whichever one is missing.
                if (text.isNotEmpty() && author.isNotEmpty()) {
                    generateCustomQuote(text, author)
                } else {
                    showToast(R.string.custom_quote_text_empty)
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun generateCustomQuote(text: String, author: String) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义名言生成")
            return
        }
        lifecycleScope.launch {
            customQuoteTask(ctx, this@ImportFragment, text, author)
        }
    }

    /** 显示裁剪选项对话框 */
    private fun showCropOptionsDialog(imageUri: Uri) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过裁剪选项")
            return
        }

        val options = arrayOf(
            "📱 ${getString(R.string.crop_mode_portrait)}",
            "🖥️ ${getString(R.string.crop_mode_landscape)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.crop_select_mode))
            .setOptions(options)
            .setOnOptionClickListener { which ->
                when (which) {
                    0 -> startImageCrop(imageUri, "portrait")
                    1 -> startImageCrop(imageUri, "landscape")
                }
            }
            .show()
    }

    /** 启动裁剪Activity */
    private fun startImageCrop(imageUri: Uri, ratio: String) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过启动裁剪")
            return
        }
        val intent = Intent(ctx, ImageCropActivity::class.java).apply {
            putExtra("extra_image_uri", imageUri)
            putExtra("extra_crop_ratio", ratio)
        }
        // imageCropLauncher is lateinit, so this throws if it has not been assigned before a crop
        // starts.
        imageCropLauncher.launch(intent)
    }

    private fun showImportHistory() {
        // requireActivity throws when the fragment is detached. A host other than MainActivity
        // makes this do nothing.
        val mainActivity = requireActivity() as? MainActivity
        mainActivity?.showMainContent()
    }

    /** 保存照片到相册 */
    private fun savePhotoToGallery(photoUri: Uri, displayName: String) {
        try {
            val ctx = ctxOrNull() ?: return
            // A null result is neither logged nor reported; exceptions are only logged.
            val saved = PhotoSaveUtil.saveUriToGallery(ctx, photoUri, displayName)
            if (saved != null) {
                Log.d("ImportFragment", "照片已保存到相册: $saved")
            }
        } catch (e: Exception) {
            Log.e("ImportFragment", "保存照片到相册失败", e)
        }
    }

    /** 打开设备文件管理器 */
    private fun openDeviceFileManager() {
        val fileManagerFragment = com.calnolia.xtplushpaper.fragment.my.FileManagerFragmentV2()
        // Replacing the shared container and adding to the back stack lets Back return to this
        // screen.
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fileManagerFragment)
                .addToBackStack("file_manager")
                .commit()
    }

    /** 打开设备系统设置 */
    private fun openDeviceSystemSettings() {
        val systemSettingsFragment = com.calnolia.xtplushpaper.fragment.my.DeviceSystemSettingsFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, systemSettingsFragment)
                .addToBackStack("device_system_settings")
                .commit()
    }

    /** 打开阅读进度 */
    private fun openReadingProgress() {
        val readingProgressFragment =
                com.calnolia.xtplushpaper.fragment.my.ReadingProgressFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, readingProgressFragment)
                .addToBackStack("reading_progress")
                .commit()
    }

    /** 打开书签管理 */
    private fun openBookmarks() {
        val bookmarkFragment = com.calnolia.xtplushpaper.fragment.my.BookmarkFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, bookmarkFragment)
                .addToBackStack("bookmarks")
                .commit()
    }

    /** 打开文字生成图片 */
    private fun openTextToImage() {
        val textToImageFragment =
                TextToImageFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, textToImageFragment)
                .addToBackStack("text_to_image")
                .commit()
    }

    /** 打开任务管理器 */
    private fun openTaskManager() {
        val taskManagerFragment = TaskManagerFragment()
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, taskManagerFragment)
            .addToBackStack(null)
            .commit()
    }

    private fun openWallpaperLibrary() {
        val wallpaperLibraryFragment = WallpaperLibraryFragment()
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, wallpaperLibraryFragment)
                .addToBackStack("wallpaper_library")
                .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 取消所有协程
        quotaJobs.forEach { it.cancel() }
        quotaJobs.clear()
    }

    /** 启动URL导入 */
    fun startUrlImport(url: String) {
        com.calnolia.xtplushpaper.utils.Logger.d("ImportFragment", "自动开始URL导入: $url")

        // 从URL提取扩展名（去掉查询参数和锚点）
        val extension = url.substringBefore("?")
                .substringBefore("#")
                .substringAfterLast('.', "")
                .ifBlank { null }
                ?.lowercase()

        // The import is skipped without notice when the fragment has no context; this check comes
        // after the extension is parsed.
        val context = context ?: return
        val supportedExtensions = getSupportedXtgXthExtensions(context)
        val convertibleExtensions = setOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz")

        // The format lists are checked first. A convertible extension always returns here: it
        // imports when the context supports it, and otherwise shows a toast only while the
        // fragment is added.
        if (extension in convertibleExtensions) {
            if (extension in supportedExtensions) {
                startXtgXthImport(url)
            } else if (isAdded) {
                showToast(getString(R.string.import_xtgxth_error_unsupported_format))
            }
            return
        }

        // PDF and EPUB ask for a URL mode first. Null and all other extensions fall through to the
        // plain book import.
        when (extension) {
            "pdf", "epub" -> {
                showUrlModeDialogAndGetSelection(url, extension)
                return
            }
        }

        // The book import starts 500 ms later and runs only if a view exists now. With no view,
        // nothing is imported and nothing is shown.
        view?.postDelayed({
            lifecycleScope.launch {
                urlImportTask(this@ImportFragment, url, "book")
            }
        }, 500)
    }

}
