package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportFragment : BaseServiceFragment() {

    private fun resolveSharedFileName(fileUri: Uri): String {
        // A non-blank display name from the resolver wins; a null or blank one falls through to
        // parsing the URI path.
        getFileNameFromUri(fileUri)?.takeIf { it.isNotBlank() }?.let { return it }

        val path = fileUri.path.orEmpty()
        Logger.d(getFragmentTag(), "从URI路径获取: $path")
        if (path.isBlank()) {
            return "shared_file_${System.currentTimeMillis()}"
        }

        // If the path has no '/', the whole path is kept. For example, "/docs/My%20Book.epub"
        // becomes "My%20Book.epub".
        val withoutPrefix = path.substringAfterLast('/', path)
        // Any backslash-separated prefix is also dropped, and the result is percent-decoded, so
        // "My%20Book.epub" becomes "My Book.epub".
        val candidate = Uri.decode(withoutPrefix.substringAfterLast('\\', withoutPrefix)).trim()
        // A path ending in '/' leaves an empty candidate, so a timestamped name is used instead.
        return candidate.ifBlank { "shared_file_${System.currentTimeMillis()}" }
    }

    private suspend fun isComicFile(fileUri: Uri, fileName: String): Boolean {
        // checkComicFile runs on the IO dispatcher, off the main thread.
        return withContext(Dispatchers.IO) {
            checkComicFile(fileName, fileUri)
        }
    }

    /**
     * Returns 0 when the fragment is detached, no descriptor is returned, or opening fails.
     * Callers cannot tell these cases apart from an empty file.
     */
    fun getFileSize(fileUri: Uri): Long {
        val context = context ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，无法获取文件大小")
            return 0L
        }
        return try {
            // use closes the descriptor even if statSize throws.
            context.contentResolver.openFileDescriptor(fileUri, "r")?.use { pfd ->
                pfd.statSize
            } ?: 0L
        } catch (e: Exception) {
            Logger.w(getFragmentTag(), "获取文件大小失败: ${e.message}")
            0L
        }
    }

    private fun refreshMediaStoreForBookFiles(context: Context) {
        // The work is tied to the fragment lifecycle and is cancelled when that lifecycle is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
        try {
            val bookExtensions = listOf("txt", "epub", "pdf", "mobi", "azw3")
            val contentUri = MediaStore.Files.getContentUri("external")
            for (ext in bookExtensions) {
                // Extensions unknown to MimeTypeMap fall back to application/octet-stream, so the
                // query then matches generic binary files.
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
                context.contentResolver.query(
                    contentUri,
                    arrayOf(MediaStore.Files.FileColumns._ID),
                    "${MediaStore.Files.FileColumns.MIME_TYPE} = ?",
                    arrayOf(mimeType),
                    null
                )?.use { cursor ->
                    if (cursor.count > 0) {
                        MediaScannerConnection.scanFile(context, emptyArray(), null, null)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.w(getFragmentTag(), "刷新MediaStore失败: ${e.message}")
        }
        }
    }

    private fun refreshMediaStoreForComicFiles(context: Context) {
        lifecycleScope.launch(Dispatchers.IO) {
        try {
            val comicExtensions = listOf("cbr", "cbz")
            val contentUri = MediaStore.Files.getContentUri("external")
            for (ext in comicExtensions) {
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
                context.contentResolver.query(
                    contentUri,
                    arrayOf(MediaStore.Files.FileColumns._ID),
                    "${MediaStore.Files.FileColumns.MIME_TYPE} = ?",
                    arrayOf(mimeType),
                    null
                )?.use { cursor ->
                    if (cursor.count > 0) {
                        MediaScannerConnection.scanFile(context, emptyArray(), null, null)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.w(getFragmentTag(), "刷新MediaStore失败: ${e.message}")
        }
        }
    }

    fun showComicOrBookSelectionDialog(fileUri: Uri, fileName: String, fileExtension: String) {
        Logger.d(getFragmentTag(), "========== 显示选择对话框 ==========")
        Logger.d(getFragmentTag(), "文件名: $fileName, 扩展名: $fileExtension")

        // When detached, no dialog can be shown, so the import defaults to the combined task in
        // "book" mode.
        if (!isAdded || context == null) {
            Logger.w(getFragmentTag(), "Fragment未附着，无法显示选择对话框")
            lifecycleScope.launch {
                // If the network check fails, the import is abandoned.
                if (!checkNetworkBeforeTask(
                        GlobalProgressManager.TaskType.FILE_IMPORT,
                        mapOf("fileExtension" to fileExtension, "mode" to "book")
                    )
                ) {
                    return@launch
                }
                executeWithService {
                    comicOrBookImportTask(fileUri)
                }
            }
            return
        }

        try {
            // Same default path as the detached case, for when no context can be obtained.
            val ctx = ctxOrNull() ?: run {
                Logger.w(getFragmentTag(), "Context为空，使用默认文字版导入")
                lifecycleScope.launch {
                    if (!checkNetworkBeforeTask(
                            GlobalProgressManager.TaskType.FILE_IMPORT,
                            mapOf("fileExtension" to fileExtension, "mode" to "book")
                        )
                    ) {
                        return@launch
                    }
                    executeWithService {
                        comicOrBookImportTask(fileUri)
                    }
                }
                return
            }

            val options = arrayOf(
                "📚 ${getString(R.string.import_file_type_book)}",
                "🎨 ${getString(R.string.import_file_type_comic)}"
            )

            // The file name is cut to 30 characters to keep the title short; a blank name gets
            // fixed text.
            val title = if (fileName.isNotBlank()) {
                getString(R.string.import_file_type_select_title, fileName.take(30))
            } else {
                "请选择文件类型"
            }

            Logger.d(getFragmentTag(), "对话框标题: $title")

            ActionSheetDialog(ctx)
                .setTitle(title)
                .setOptions(options)
                .setOnOptionClickListener { which ->
                    Logger.d(getFragmentTag(), "用户选择了选项: $which")
                    // Indices follow the order of options: 0 is book, 1 is comic. Any other value
                    // does nothing.
                    when (which) {
                        0 -> {
                            Logger.d(getFragmentTag(), "用户选择：文字版导入 - $fileName")
                            lifecycleScope.launch {
                                bookImportTask(fileExtension, fileUri)
                            }
                        }

                        1 -> {
                            Logger.d(getFragmentTag(), "用户选择：漫画导入 - $fileName")
                            lifecycleScope.launch {
                                comicImportTask(fileExtension, fileUri)
                            }
                        }
                    }
                }
                .show()

            Logger.d(getFragmentTag(), "✅ 对话框已显示")
        } catch (e: Exception) {
            Logger.e(getFragmentTag(), "显示选择对话框异常", e)
            lifecycleScope.launch {
                if (!checkNetworkBeforeTask(
                        GlobalProgressManager.TaskType.FILE_IMPORT,
                        mapOf("fileExtension" to fileExtension, "mode" to "book")
                    )
                ) {
                    return@launch
                }
                executeWithService {
                    comicOrBookImportTask(fileUri)
                }
            }
        }
    }

    // ==================== 生成卡片功能方法 ====================

    /**
     * 生成天气卡片
     */
    private fun generateWeather() {
        // The context is captured before launching, so the coroutine receives a non-null value
        // even if the fragment detaches later.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成天气卡片")
            return
        }
        lifecycleScope.launch {
            generateWeatherCard(ctx)
        }
    }

    /**
     * 生成单词卡片
     * 显示选择弹窗：随机、指定、自定义
     */
    private fun generateWordCard() {
        showWordCardOptionsDialog()
    }

    /**
     * 显示单词卡片生成选项弹窗
     */
    private fun showWordCardOptionsDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过单词卡选项弹窗")
            return
        }
        val options = arrayOf(
            "🎲 ${getString(R.string.word_card_option_random)}",
            "📋 ${getString(R.string.word_card_option_select)}",
            "✏️ ${getString(R.string.word_card_option_custom)}"
        )

        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.word_card_select_type_title))
            .setOptions(options)
            .setOnOptionClickListener { which ->
                when (which) {
                    0 -> {
                        generateRandomWordCard()
                    }

                    1 -> {
                        showWordSelectionDialog()
                    }

                    2 -> {
                        showCustomWordDialog()
                    }
                }
            }
            .show()
    }

    /**
     * 生成随机单词卡片
     */
    private fun generateRandomWordCard() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过随机单词卡")
            return
        }
        lifecycleScope.launch {
            generateRandomWordCardTask(ctx)
        }
    }

}
