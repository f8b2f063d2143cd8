/*
 * Reads the first item of the primary clipboard clip as text and submits it to the
 * CloudTaskFramework singleton as a "clipboard" task, returning the task ID that execute hands
 * back. With no network, or with nothing readable on the clipboard, it submits nothing and returns
 * an empty string. The framework does the processing, so executeTask only reports success.
 */
package com.calnolia.xtplushpaper.import_

import android.content.ClipboardManager
import android.content.Context

import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * 剪贴板导入处理器
 * 负责读取剪贴板内容并提交到云端任务框架
 */
class ClipboardImportHandler(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.CLIPBOARD_IMPORT) {

    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * 开始剪贴板导入流程
     */
    fun startClipboardImport(): String {
        // Unlike the audio and image handlers, this no-network exit returns silently without
        // logging.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ""
        }

        // An empty clip, a first item with no text, or a failed read all give null here and end
        // the import.
        val clipboardText = getClipboardText() ?: return ""

        val factory = CloudTaskFramework.getInstance(context)
        factory.registerDefaultProcessors()
        // The display name is the first 20 characters of the clipboard text; shorter text is used
        // whole.
        val taskId = factory.execute(
            taskType = "clipboard",
            sourceData = clipboardText,
            metadata = mapOf("displayName" to clipboardText.take(20)),
            false
        )
        logger.d(tag, "✅ 剪贴板任务已提交云端: $taskId")
        return taskId
    }

    /**
     * 任务由云端框架执行，此处直接返回成功
     */
    override suspend fun executeTask(taskId: String, params: Array<out Any>): Boolean {
        return true
    }

    private fun getClipboardText(): String? {
        // Any exception from the system service or the cast is logged and treated as an empty
        // clipboard.
        return try {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboardManager.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // Only item 0 is read, even when the clip holds several items.
                clip.getItemAt(0).text?.toString()
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.e("ClipboardImportHandler", "获取剪贴板内容异常", e)
            null
        }
    }

    fun setBackgroundService(service: UnifiedBackgroundService?) {
        backgroundService = service
    }
}
