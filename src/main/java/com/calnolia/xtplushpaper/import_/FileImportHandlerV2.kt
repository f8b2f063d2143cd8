/*
 * Submits local files and remote URLs to the CloudTaskFramework singleton and returns the task ID
 * that execute hands back. Book imports use the file extension as the task type, and comic imports
 * use comic_pdf or comic_epub. Each entry point checks its input first and returns an empty string
 * without submitting when a check fails. The checks are: a name or extension that can't be parsed,
 * a file name flagged by SensitiveWordManager (which also posts a short Toast), or no network.
 * Only the book path records a tracking event after it submits. The framework does the work, so
 * executeTask only reports success.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.FileNameUtils
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * 文件导入处理器 (V2)
 *
 * 将本地文件或远程 URL 提交到云端任务框架，支持图书与漫画导入。
 */
class FileImportHandlerV2(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.FILE_IMPORT) {

    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    fun setBackgroundService(service: UnifiedBackgroundService?) {
        this.backgroundService = service
        logger.d(tag, "setBackgroundService -> ${if (service != null) "已连接" else "null"}")
    }

    /**
     * 开始文件导入流程
     */
    fun startFileImport(fileUri: Uri): String {
        logger.d(tag, "开始文件导入: $fileUri")

        val fileName = FileNameUtils.getFileNameFromUri(context, fileUri)
        // Because the default is an empty string, a name with no dot such as "README" gets a blank
        // extension and is rejected below, while "Book.PDF" gives "pdf".
        val fileExtension = fileName?.substringAfterLast('.', "")?.lowercase()

        if (fileName.isNullOrBlank() || fileExtension.isNullOrBlank()) {
            logger.w(tag, "❌ 无法解析文件名或扩展名，跳过导入: fileName=$fileName, uri=$fileUri")
            return ""
        }

        // 敏感词命中的文件名在源头阻止提交，直接提示不进入任务队列
        if (SensitiveWordManager.getInstance(context).containsSensitiveWord(fileName)) {
            // The Toast is posted to the main Looper, so it is shown on the UI thread whichever
            // thread called this method.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context,
                    context.getString(R.string.sensitive_word_filename_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return ""
        }

        // 这些格式提交前需检查网络
        val networkCheckedFormats = listOf("pdf", "mobi")
        // Other extensions are submitted even without network; only pdf and mobi are held back.
        if (fileExtension in networkCheckedFormats && !NetworkUtils.isNetworkAvailable(context)) {
            logger.e(tag, context.getString(R.string.import_file_error_no_internet))
            return ""
        }

        val factory = CloudTaskFramework.getInstance(context)
        factory.registerDefaultProcessors()
        // The lowercased extension itself becomes the task type, for example "epub" or "pdf". The
        // !! cannot throw, because a null or blank extension has already returned above.
        val taskId = factory.execute(
            taskType = fileExtension!!,
            sourceData = fileUri,
            metadata = mapOf(
                "fileName" to fileName,
                "fileExtension" to fileExtension,
                "displayName" to fileName,
                "mode" to "book"
            ),
            false
        )

        // This runs after execute, so it records whatever ID execute returned.
        UserActionTracker.trackAction(
            "CloudTask_File_Submit",
            mapOf("taskId" to taskId, "ext" to fileExtension)
        )

        logger.d(tag, "✅ 任务已提交到云端框架: $taskId")
        return taskId
    }

    /**
     * 从本地文件开始漫画导入流程
     */
    fun startComicImportFromFile(fileUri: Uri): String {
        val fileName = FileNameUtils.getFileNameFromUri(context, fileUri)
        val extension = fileName?.substringAfterLast('.', "")?.lowercase()
        logger.d(tag, "开始漫画导入: uri=$fileUri, fileName=$fileName, ext=$extension")

        // Only pdf and epub pass, so the task type built below is always comic_pdf or comic_epub.
        if (fileName.isNullOrBlank() || extension.isNullOrBlank() || extension !in listOf("pdf", "epub")) {
            logger.w(tag, "❌ 不支持的漫画导入文件或文件名解析失败，跳过: fileName=$fileName, ext=$extension, uri=$fileUri")
            return ""
        }

        // 敏感词命中的文件名在源头阻止提交，直接提示不进入任务队列
        if (SensitiveWordManager.getInstance(context).containsSensitiveWord(fileName)) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context,
                    context.getString(R.string.sensitive_word_filename_blocked),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return ""
        }

        // The network check comes after the name checks, so a blocked file name still shows its
        // Toast when offline.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            logger.w(tag, "❌ 无网络，跳过漫画导入: uri=$fileUri")
            return ""
        }

        val factory = CloudTaskFramework.getInstance(context)
        factory.registerDefaultProcessors()
        val type = "comic_$extension"
        val taskId = factory.execute(
            taskType = type,
            sourceData = fileUri,
            metadata = mapOf(
                "displayName" to fileName,
                "inputType" to extension,
                "mode" to "comic",
                "sourceType" to "local"
            ),
            false
        )

        logger.i(tag, "✅ 漫画任务已提交到云端框架: taskId=$taskId, type=$type, fileName=$fileName")
        return taskId
    }

    /**
     * 从图书来源 URL 开始漫画导入流程
     *
     * 注意：此处保留原始 sourceUrl。
     */
    fun startComicImportFromUrl(sourceUrl: String, inputType: String): String {
        // A blank URL or no network ends the request silently with an empty string, before any
        // name is derived.
        if (sourceUrl.isBlank()) return ""
        if (!NetworkUtils.isNetworkAvailable(context)) return ""

        // Any value other than epub maps to pdf, in any case: "EPUB" gives epub and "cbz" gives
        // pdf.
        val normalizedInputType = when (inputType.lowercase()) {
            "epub" -> "epub"
            else -> "pdf"
        }
        val taskFileName = extractComicFileNameFromUrl(sourceUrl, normalizedInputType)
        val factory = CloudTaskFramework.getInstance(context)
        factory.registerDefaultProcessors()
        return factory.execute(
            taskType = "comic_$normalizedInputType",
            sourceData = sourceUrl,
            metadata = mapOf(
                "displayName" to taskFileName,
                "inputType" to normalizedInputType,
                "mode" to "comic",
                "sourceType" to "remote",
                "sourceUrl" to sourceUrl
            ),
            false
        )
    }

    /**
     * 任务由云端框架执行，此处直接返回成功
     */
    override suspend fun executeTask(taskId: String, params: Array<out Any>): Boolean {
        return true
    }

    /**
     * 从 URL 提取漫画任务文件名
     */
    private fun extractComicFileNameFromUrl(url: String, ext: String): String {
        // Takes the text after the last '/' and drops any query, so a path like x/y/b.pdf?t=1
        // gives b.pdf. A URL ending in '/' gives "comic.pdf" when ext is pdf.
        val base = url.substringAfterLast('/').substringBefore('?').ifBlank { "comic.$ext" }
        return base
    }
}
