/*
 * Submits an image Uri to the CloudTaskFramework singleton as a "wallpaper" task and returns the
 * task ID that execute hands back, or an empty string when there is no network. The file name
 * comes from the caller, then from the Uri, then falls back to image.png. It is then given an
 * image extension if it lacks one. The name is sent along with the autoFs flag and the chosen
 * output formats as metadata. The framework does the work, so executeTask only reports success.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import android.net.Uri

import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.FileNameUtils
import com.calnolia.xtplushpaper.utils.NetworkUtils
import com.calnolia.xtplushpaper.wallpaper.WallpaperOutputFormat

/**
 * 图片导入处理器 (V2)
 *
 * 将图片提交到云端任务框架生成壁纸。
 * 文件名缺少 JPG、JPEG、PNG、GIF、WEBP 扩展名时补 .jpg。
 */
class ImageImportHandlerV2(
    context: Context,
    private val fileDownloader: FileDownloader,
    private val fileManager: DownloadedFileManager
) : BaseProgressHandler(context, GlobalProgressManager.TaskType.IMAGE_IMPORT) {

    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    fun setBackgroundService(service: UnifiedBackgroundService?) {
        this.backgroundService = service
        logger.d(tag, "setBackgroundService -> ${if (service != null) "已连接" else "null"}")
    }

    /**
     * 开始图片导入流程
     *
     * @param imageUri 图片 URI
     * @param autoFs autoFs 开关
     * @param customFileName 自定义文件名
     * @param enabledFormats 允许上传的壁纸格式，为空时传空列表
     * @return 任务 ID，无网络时为空串
     */
    fun startImageImport(
        imageUri: Uri,
        autoFs: Boolean = true,
        customFileName: String? = null,
        enabledFormats: Set<WallpaperOutputFormat>? = null
    ): String {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            logger.e(tag, context.getString(R.string.import_image_error_no_internet))
            return ""
        }

        // A caller's name is used even without an extension: "holiday" becomes "holiday.jpg" in
        // the next step, while the image.png fallback already passes.
        val rawFileName = customFileName ?: FileNameUtils.getFileNameFromUri(context, imageUri) ?: "image.png"
        val fileName = ensureImageExtension(rawFileName)

        val factory = CloudTaskFramework.getInstance(context)
        factory.registerDefaultProcessors()
        // Formats are sent as their storageKey strings, and a null set is sent as an empty list
        // rather than left out.
        val taskId = factory.execute(
            taskType = "wallpaper",
            sourceData = imageUri,
            metadata = mapOf(
                "fileName" to fileName,
                "displayName" to fileName,
                "autoFs" to autoFs,
                "enabledFormats" to (enabledFormats?.map(WallpaperOutputFormat::storageKey) ?: emptyList<String>())
            ),
            false
        )
        logger.d(tag, "✅ 图片任务已提交云端: $taskId")
        return taskId
    }

    /**
     * 任务由云端框架执行，此处直接返回成功
     */
    override suspend fun executeTask(taskId: String, params: Array<out Any>): Boolean {
        return true
    }

    /**
     * 确保文件名包含图片扩展名
     */
    private fun ensureImageExtension(fileName: String): String {
        // The check ignores case but keeps the original casing: "Photo.PNG" stays as it is, and
        // "photo.bmp" becomes "photo.bmp.jpg".
        val lowerName = fileName.lowercase()
        return if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || 
                   lowerName.endsWith(".png") || lowerName.endsWith(".gif") || 
                   lowerName.endsWith(".webp")) {
            fileName
        } else {
            "$fileName.jpg"
        }
    }
}
