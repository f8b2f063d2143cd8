package com.calnolia.xtplushpaper.fragment.my

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.ReadingStatsCache
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.TimeFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportFragment : BaseServiceFragment() {

    private lateinit var tvTotalBooks: TextView
    private lateinit var tvTotalReadTime: TextView

    private var isSelectingFontFile = false

    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var imageCropLauncher: ActivityResultLauncher<Intent>

    private var isComicImportMode = false

    private lateinit var readingStatsCache: ReadingStatsCache

    /**
     * 计算阅读统计
     * 使用 TimeFormatUtils 格式化总阅读时间
     * 同时更新缓存
     */
    private suspend fun calculateAndDisplayStats(readingProgresses: List<ReadingProgressItem>) {
        // An empty list gives 0 seconds and a count of 0.
        val totalReadTimeSeconds = readingProgresses.sumOf { it.readTimeSeconds }
        val totalReadTime = TimeFormatUtils.formatTotalReadTime(tvTotalReadTime.context, totalReadTimeSeconds)
        val totalFileCount = readingProgresses.size

        // 保存到缓存
        readingStatsCache.saveComputedStats(
            totalReadTime = 0,
            todayReadTime = 0,
            totalPages = 0,
            totalFileCount = totalFileCount
        )

        // 切换到主线程更新UI
        withContext(Dispatchers.Main) {
            tvTotalReadTime.text = totalReadTime
            tvTotalBooks.text = getString(R.string.import_total_books_format, totalFileCount)
            Logger.d(
                fragmentTag,
                "阅读统计更新：总时长=${totalReadTime}（${totalReadTimeSeconds}秒），书籍数=$totalFileCount"
            )
        }
    }

    /**
     * 格式化相对时间
     */
    private fun formatRelativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp

        return when {
            // diff is in milliseconds. A timestamp in the future gives a negative diff and lands
            // here too. Each bound is an Int product, the largest 604,800,000 for 7 days, so none
            // overflows.
            diff < 60 * 1000 -> getString(R.string.time_just_now) // 1分钟内
            // Whole minutes, truncated: a diff of 150,000 ms shows 2 minutes.
            diff < 60 * 60 * 1000 -> getString(R.string.time_minutes_ago, (diff / (60 * 1000)).toInt()) // 1小时内
            // A diff of 5,400,000 ms (90 minutes) shows 1 hour.
            diff < 24 * 60 * 60 * 1000 -> getString(R.string.time_hours_ago, (diff / (60 * 60 * 1000)).toInt()) // 24小时内
            // From 24 up to 48 hours shows "yesterday" by elapsed time, not by calendar day.
            diff < 48 * 60 * 60 * 1000 -> getString(R.string.date_yesterday) // 48小时内
            // From 48 hours up to 7 days shows a day count: 3.5 days gives 3.
            diff < 7 * 24 * 60 * 60 * 1000 -> getString(R.string.time_days_ago, (diff / (24 * 60 * 60 * 1000)).toInt()) // 7天内
            else -> { // 超过7天显示日期
                // Month and day only, so entries a year apart look the same. The formatter is
                // local because SimpleDateFormat is not thread-safe.
                val formatter = java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault())
                formatter.format(java.util.Date(timestamp))
            }
        }
    }

    /**
     * 使用默认值显示阅读统计
     */
    private fun showDefaultReadingStats() {
        tvTotalReadTime.text = getString(R.string.import_total_read_time_zero)
        tvTotalBooks.text = getString(R.string.import_total_books_zero)
    }

    /**
     * addToBackStack lets Back return to this screen. The same applies to the two other navigation
     * methods.
     */
    private fun navigateToFileManager(lanDetected: Boolean = false) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, FileManagerFragmentV2.newInstance(lanDetected))
            .addToBackStack(null)
            .commit()
    }

    private fun navigateToSystemSettings() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DeviceSystemSettingsFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * 打开传输历史记录页面
     */
    private fun openTransferHistory() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, TransferHistoryFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * 导入文件功能
     */
    private fun showImportFileDialog() {
        Logger.d(fragmentTag, "📁 打开文件选择器")
        openFilePicker()
    }

    /**
     * 打开漫画文件选择器
     */
    private fun openComicFilePicker() {
        try {
            // 安全获取 Context 和 Activity
            val ctx = ctxOrNull() ?: run {
                Logger.w(fragmentTag, "Fragment未附着，跳过漫画文件选择")
                return
            }
            val activity = getActivity() ?: run {
                Logger.w(fragmentTag, "Activity为空，跳过漫画文件选择")
                return
            }

            // Both flags are set before any picker opens. They are cleared again on each path
            // where nothing launches.
            isSelectingFontFile = false
            isComicImportMode = true

            // 使用 OPEN_DOCUMENT 只打开 PDF 和 EPUB 文件
            refreshMediaStoreForComicFiles(ctx)

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                // The broad type is narrowed by EXTRA_MIME_TYPES, so only PDF and EPUB can be
                // chosen.
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                // Restricts the picker to documents already on the device.
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                putExtra(Intent.EXTRA_TITLE, getString(R.string.import_comic_card_title))

                // 支持 PDF 和 EPUB 文件
                val mimeTypes = arrayOf("application/pdf", "application/epub+zip")
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }

            val packageManager = activity.packageManager

            // resolveActivity returns null when no app handles the intent. In that case the
            // GET_CONTENT intent is tried next.
            if (intent.resolveActivity(packageManager) != null) {
                filePickerLauncher.launch(intent)
                return
            }

            val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/epub+zip"))
            }

            if (fallbackIntent.resolveActivity(packageManager) != null) {
                showToast(getString(R.string.import_file_manager_tip))
                filePickerLauncher.launch(fallbackIntent)
            } else {
                showToast(getString(R.string.import_file_manager_not_found))
                // No picker will return a result, so comic mode must not linger.
                isComicImportMode = false
            }
        } catch (e: Exception) {
            Logger.e(fragmentTag, getString(R.string.import_file_picker_open_failed), e)
            // An exception without a message still produces the toast, with an empty detail.
            val errorMsg = e.getSafeErrorMessage() ?: getString(R.string.empty_string)
            showToast(getString(R.string.import_file_picker_open_error, errorMsg))
            isComicImportMode = false
        }
    }

    /**
     * 从链接导入功能
     */
    private fun showImportFromLinkDialog() {
        Logger.d("ImportFragment", "📱 准备显示URL输入对话框")

        // 🔒 检查Fragment和Context
        val ctx = ctxOrNull() ?: run {
            Logger.w(fragmentTag, "Fragment未附着，跳过URL输入对话框")
            return
        }

        // 🔒 安全获取资源字符串
        val resources = ctx.resources
        // If any string cannot be resolved, the dialog is silently skipped.
        val hint = getStringSafe(R.string.import_fragment_url_input_hint) ?: return
        val title = getStringSafe(R.string.import_fragment_url_import_title) ?: return
        val message = getStringSafe(R.string.import_fragment_url_import_message) ?: return
        val importText = getStringSafe(R.string.common_import) ?: return
        val cancelText = getStringSafe(R.string.cancel) ?: return

        val editText = EditText(ctx).apply {
            this.hint = hint
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
            setPadding(
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l),
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l)
            )
        }

        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setView(editText)
            .setPositiveButton(importText) { _, _ ->
                val url = editText.text.toString().trim()
                Logger.d("ImportFragment", "用户输入URL: $url")
                // The input is trimmed first, so whitespace-only input counts as empty.
                if (url.isEmpty()) {
                    Logger.w("ImportFragment", "❌ URL为空")
                    showToast(R.string.import_fragment_url_invalid)
                    return@setPositiveButton
                }

                if (!url.startsWith("http://", ignoreCase = true) &&
                    !url.startsWith("https://", ignoreCase = true)
                ) {
                    Logger.w("ImportFragment", "❌ URL格式无效，缺少协议: $url")
                    showToast(R.string.import_fragment_url_parse_failed)
                    return@setPositiveButton
                }

                Logger.d("ImportFragment", "✅ 提交URL导入任务")
                // 启动异步URL导入（在协程中调用suspend函数）
                lifecycleScope.launch {
                    importUrl(url)
                }
            }
            .setNegativeButton(cancelText, null)
            .show()
    }

    /**
     * 处理剪贴板导入
     */
    private fun handleClipboardImport() {
        // 🔒 创建协程检查网络状态并执行剪贴板导入
        lifecycleScope.launch {
            // 检查Fragment是否仍被附着
            if (!isAdded) {
                // The coroutine can start after the fragment was detached, so attachment is
                // checked inside it.
                Logger.w("ImportFragment", "Fragment未附着，跳过剪贴板导入")
                return@launch
            }

            // 执行前检查网络
            val canExecute = checkNetworkBeforeTask(GlobalProgressManager.TaskType.CLIPBOARD_IMPORT)

            // A failed network check ends the import here. The task is never queued.
            if (!canExecute) {
                return@launch
            }

            executeWithService { clipboardImportTask() }
        }
    }

    /**
     * 初始化图片选择器
     */
    private fun initImagePicker() {
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled pick or a result without a URI is ignored.
                result.data?.data?.let { selectedImageUri ->
                    showCropOptionsDialog(selectedImageUri)
                }
            }
        }
    }

    /**
     * 初始化图片裁剪器
     */
    private fun initImageCrop() {
        imageCropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The crop screen must return its URI under exactly this extra key. A missing
                // extra is ignored.
                val croppedUri = result.data?.getParcelableExtra<Uri>("result_cropped_uri")
                if (croppedUri != null) {
                    // 启动裁剪结果处理
                    lifecycleScope.launch {
                        cropResult(croppedUri)
                    }
                }
            }
        }
    }

}
