package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import com.calnolia.xtplushpaper.CloudTaskProcessor
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.ImageResizeResponse
import com.calnolia.xtplushpaper.data.UploadResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 其他任务处理器集合
 */
object OtherTaskProcessors {
    private const val TAG = "OtherTaskProcessors"
    private suspend fun processComic(
        appContext: Context,
        inputType: String,
        taskId: String,
        sourceData: Any?,
        metadata: Map<String, Any>,
        progressCallback: (Int, String) -> Unit
    ): TaskResult = withContext(Dispatchers.IO) {
        // This moves onto Dispatchers.IO so the work in processComicOnIo runs off the caller's
        // thread. The same pattern wraps every OnIo helper in this object.
        processComicOnIo(sourceData, metadata, inputType, progressCallback, appContext, taskId)
    }

    /**
     * 处理文本转TXT格式的任务（Clipboard, Todo）
     */
    private suspend fun textToTxt(
        appContext: Context,
        sourceData: Any?,
        metadata: Map<String, Any>,
        progressCallback: (Int, String) -> Unit,
        defaultFileName: String,
        taskType: String
    ): TaskResult = withContext(Dispatchers.IO) {
        textToTxtOnIo(sourceData, appContext, progressCallback, defaultFileName, taskType, metadata)
    }

    /**
     * 上传已存在的文件（XTG/XTH, WordCard）
     */
    private suspend fun uploadOnly(
        appContext: Context,
        type: String,
        taskId: String,
        sourceData: Any?,
        metadata: Map<String, Any>,
        progressCallback: (Int, String) -> Unit,
        taskType: String? = null
    ): TaskResult = withContext(Dispatchers.IO) {
        uploadOnlyOnIo(sourceData, metadata, type, appContext, progressCallback, taskType, taskId)
    }

    /**
     * 处理图片尺寸调整（Wallpaper, WallpaperLibrary, Calendar, TextToImage）
     */
    private suspend fun imageResize(
        appContext: Context,
        taskId: String,
        sourceData: Any?,
        metadata: Map<String, Any>,
        progressCallback: (Int, String) -> Unit,
        taskType: String = "wallpaper"
    ): TaskResult = withContext(Dispatchers.IO) {
        imageResizeOnIo(sourceData, metadata, appContext, progressCallback, taskId, taskType)
    }

    /**
     * Returns (download URL, file name, format key) for every key in enabledFormats whose URL and
     * file name are both non-blank, in the order of enabledFormats. Unknown keys are skipped, and
     * a key listed twice yields two entries.
     */
    internal fun pickImageResults(
        body: ImageResizeResponse,
        enabledFormats: List<String>
    ): List<Triple<String, String, String>> {
        val formatMap = mapOf(
            "fs" to Pair(body.download_url_fs, body.filename_fs),
            "none" to Pair(body.download_url_none, body.filename_none),
            "xtg" to Pair(body.download_url_xtg, body.filename_xtg),
            "xth" to Pair(body.download_url_xth, body.filename_xth)
        )

        val results = mutableListOf<Triple<String, String, String>>()
        
        // 优先按用户启用的顺序选择
        for (enabled in enabledFormats) {
            val item = formatMap[enabled]
            if (item?.first != null && !item.first.isNullOrBlank() && !item.second.isNullOrBlank()) {
                com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ 选择用户启用的格式: $enabled")
                results.add(Triple(item.first!!, item.second!!, enabled))
            }
        }
        
        // 兜底：如果无可用结果，尝试任意返回项
        if (results.isEmpty()) {
            // When no enabled format is usable, at most one entry is taken. It is the first
            // complete one in the fixed order fs, none, xtg, xth, and if none is complete the list
            // stays empty.
            val fallback = listOf(
                "fs" to Pair(body.download_url_fs, body.filename_fs),
                "none" to Pair(body.download_url_none, body.filename_none),
                "xtg" to Pair(body.download_url_xtg, body.filename_xtg),
                "xth" to Pair(body.download_url_xth, body.filename_xth)
            ).firstOrNull { it.second.first?.isNotBlank() == true && !it.second.second.isNullOrBlank() }
            
            if (fallback != null) {
                com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ 回退到第一个可用格式: ${fallback.first}")
                results.add(Triple(fallback.second.first!!, fallback.second.second!!, fallback.first))
            }
        }
        
        com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ 共选择 ${results.size} 个格式: ${results.map { it.third }}")
        return results
    }

    /**
     * 取第一个可用的图片结果（下载地址, 文件名）
     */
    private fun pickImageResult(
        body: ImageResizeResponse,
        enabledFormats: List<String>
    ): Pair<String, String>? {
        // Null when pickImageResults finds nothing, so callers must handle a response with no
        // usable format.
        val picked = pickImageResults(body, enabledFormats).firstOrNull()
        return picked?.let { it.first to it.second }
    }

    /**
     * Upload a local file to the server with progress callback.
     */
    internal suspend fun uploadFile(
        appContext: Context,
        uri: Uri,
        fileName: String,
        taskId: String? = null,
        taskType: String? = null,
        onProgress: (Int) -> Unit
    ): UploadResponse = withContext(Dispatchers.IO) {
        uploadFileOnIo(appContext, uri, fileName, taskType, onProgress, taskId)
    }

    /**
     * 确保图片文件名以图片扩展名结尾，避免传递非图片后缀
     */
    internal fun ensureImageExtension(fileName: String): String {
        val lower = fileName.lowercase()
        val validExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp")
        // The check ignores case but returns the name as given: "cover.PNG" is kept unchanged,
        // while "cover.bmp" becomes "cover.bmp.jpg".
        return if (validExtensions.any { lower.endsWith(it) }) fileName else "${fileName}.jpg"
    }

    // =========================================================================
    // Processors (针对特定任务类型的实现)
    // =========================================================================

    class WordCardTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "word_card"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // WordCard and XtgXth both go through uploadOnly and differ only in the type string
            // and taskType.
            return uploadOnly(appContext, "word_card", taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class ClipboardTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "clipboard"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            return textToTxt(appContext, sourceData, metadata, progressCallback, "clipboard.txt", taskType)
        }
    }

    class TodoTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "todo"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            return textToTxt(appContext, sourceData, metadata, progressCallback, "todo.txt", taskType)
        }
    }

    class ComicEpubTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "comic_epub"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // The EPUB and PDF processors differ only in the inputType string passed here.
            return processComic(appContext, "epub", taskId, sourceData, metadata, progressCallback)
        }
    }

    class ComicPdfTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "comic_pdf"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            return processComic(appContext, "pdf", taskId, sourceData, metadata, progressCallback)
        }
    }

    class ComicMobiTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "comic_mobi"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // This always fails without reading sourceData, and it resets progress to 0 with an
            // empty message before returning the failure.
            com.calnolia.xtplushpaper.utils.Logger.w(TAG, "🚫 ComicMobiTaskProcessor 已按配置禁用，拒绝处理 taskId=$taskId, metadata=$metadata")
            progressCallback(0, "")
            return TaskResult.Failure("Comic MOBI processing is disabled by current configuration")
        }
    }

    class TextToImageTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "text_to_image"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // textToImage 也是一种图片，走 imageResize
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class WallpaperTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "wallpaper"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class WallpaperLibraryTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "wallpaper_library"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class CalendarTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "calendar"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class XtgXthTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "xtgxth"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // The upload type is "xtg" for both XTG and XTH tasks, while taskType stays "xtgxth".
            return uploadOnly(appContext, "xtg", taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class BinTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "bin"
        
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult = withContext(Dispatchers.IO) {
            // Inside withContext, this is the coroutine scope, so the processor itself is passed
            // with a labelled this.
            binOnIo(sourceData, metadata, this@BinTaskProcessor, progressCallback, taskId)
        }
    }

    class UrlTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "url"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (Int, String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Unlike the other processors, this passes the context given to process rather than
            // appContext.
            urlOnIo(sourceData, context, this@UrlTaskProcessor, progressCallback, metadata)
        }
    }

    class BookStoreTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "book_store"
        override suspend fun process(
            context: Context, taskId: String, sourceData: Any?,
            metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Neither taskId nor any Context is passed on here.
            bookStoreOnIo(sourceData, progressCallback, metadata, this@BookStoreTaskProcessor)
        }
    }
}
