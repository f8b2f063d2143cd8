/*
 * Turns queued tasks into results by sending each task type to a shared helper. Comics are
 * uploaded if they are local, converted to XTC, and then either submitted to a device through the
 * cloud or, in hotspot mode, downloaded for a later local push. Text, image-resize, upload-only,
 * bin, URL and book-store tasks go to package-level functions after switching to Dispatchers.IO.
 * Each nested processor implements CloudTaskProcessor with a fixed taskType string and forwards
 * its arguments; most use the Context captured at construction rather than the one passed to
 * process. pickImageResults narrows an image-resize response to usable download URL and file name
 * pairs.
 */
package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.calnolia.xtplushpaper.CloudTaskProcessor
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.ConvertXtcAndSubmitRequest
import com.calnolia.xtplushpaper.data.ConvertXtcRequest
import com.calnolia.xtplushpaper.data.ImageResizeResponse
import com.calnolia.xtplushpaper.data.UploadResponse
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 其他任务处理器集合
 */
object OtherTaskProcessors {
    /**
     * Used as the log tag by pickImageResults and the MOBI processor; processComic logs pass the
     * same text as a literal.
     */
    private const val TAG = "OtherTaskProcessors"

    /**
     * Converts a comic to XTC from either a local Uri or an already hosted URL string. Progress
     * runs 0–10 for the upload and reaches 10 at the start of conversion; in hotspot mode the
     * download then fills 50–100. The extras key already_submitted is false when the file was only
     * downloaded locally and true when the cloud has already sent it to the device.
     */
    suspend fun processComic(
        sourceData: Any?,
        metadata: Map<String, Any>,
        inputType: String,
        progressCallback: (progress: Int, message: String) -> Unit,
        appContext: Context,
        taskId: String
    ): TaskResult {
        try {
            // sourceData is tried as a Uri and then as a String; any other type leaves both null
            // and ends in the blank-URL failure below.
            val uri = sourceData as? Uri
            val existingUrl = sourceData as? String
            // With no displayName and inputType pdf, the name becomes comic.pdf.
            val filename = metadata["displayName"] as? String ?: "comic.$inputType"
            progressCallback(0, "")

            // 1. 上传文件 (0-10%)
            val fileUrl = if (uri != null) {
                // Upload progress is divided by 10, so 55 is reported as 5; a null upload response
                // fails the task before any conversion.
                val upload = uploadFile(appContext, uri, filename, taskId, "comic", { p -> progressCallback(p / 10, "") })
                    ?: return TaskResult.Failure("漫画上传失败")
                upload.download_url
            } else {
                existingUrl
            }
            // Catches a null or blank string source as well as an upload that returned a blank
            // download_url.
            if (fileUrl.isNullOrBlank()) return TaskResult.Failure("漫画源URL为空")

            // 2. 转换 XTC 并提交到设备 (10-100%)
            val deviceId = (metadata["deviceId"] as? String)?.takeIf { it.isNotBlank() }
                ?: DeviceManager.getInstance(appContext).getCurrentDeviceId()
                ?: run {
                    // The device id comes from metadata deviceId if it is non-blank, then from the
                    // currently selected device, then from ANDROID_ID, and finally from the
                    // literal unknown_device.
                    Logger.w("OtherTaskProcessors", "未选中设备，使用Android ID作为后备")
                    Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
                }
            // Examples: book.pdf becomes book.xtc in the first replace; My.PDF is missed by the
            // case-sensitive replace but replaceAfterLast still gives My.xtc; a name with no dot
            // is left unchanged.
            val outputFilename = filename.replace(".$inputType", ".xtc").replaceAfterLast('.', "xtc")
            // The save path is keyed by comic_ plus inputType, such as comic_pdf; hotspot mode
            // returns it for the later push, while cloud mode sends it in the request.
            val devicePath = DevicePathManager.getDeviceSavePath("comic_$inputType", metadata, outputFilename)

            progressCallback(10, "")
            NetworkManager.prepareNetworkForApiRequest()

            // Hotspot mode converts without submitting to the device; otherwise the cloud converts
            // and submits in a single request.
            if (DeviceEndpointProvider.isHotspotMode(appContext)) {
                // 热点模式：只转换，然后下载到本地
                Logger.d("OtherTaskProcessors", "🔥 漫画任务=comic_$inputType：热点模式，接口=convert_xtc（不提交device/tasks，后续本地推送）")
                
                // 检查网络是否可用（需要移动网络）
                if (uri != null && !NetworkManager.isInternetAvailable()) {
                    // Only Uri sources require internet here; a URL string source goes straight to
                    // conversion.
                    Logger.w("OtherTaskProcessors", "❌ 热点模式下无移动网络，无法处理漫画")
                    return TaskResult.Failure("热点模式下需要移动网络才能处理漫画文件，请开启移动数据")
                }
                
                // 如果有URI，再次准备网络后再处理
                if (uri != null) {
                    NetworkManager.prepareNetworkForApiRequest()
                }
                
                // 热点模式：只调用convert_xtc转换
                val res = NetworkManager.apiService.convertXtc(ConvertXtcRequest(inputType, fileUrl))
                val body = res.body()
                // Success needs HTTP 2xx, a body, success exactly true and a non-blank
                // download_url; an HTTP failure puts the status code in the message, for example
                // HTTP 500.
                if (!res.isSuccessful || body == null || body.success != true || body.download_url.isNullOrBlank()) {
                    val msg = if (!res.isSuccessful) "漫画转换失败: HTTP ${res.code()}" else "漫画转换失败"
                    Logger.e("OtherTaskProcessors", "漫画转换失败: http=${res.code()}, msg=$msg")
                    return TaskResult.Failure(msg)
                }
                progressCallback(50, "")
                
                // 下载转换后的XTC文件到本地
                Logger.d("OtherTaskProcessors", "🔥 热点模式：开始下载转换后的XTC文件: ${body.download_url}")
                val downloader = FileDownloader(appContext)
                // Download progress is halved and shifted by 50, so 0 reports 50, 40 reports 70
                // and 100 reports 100.
                when (val dres = downloader.downloadFile(
                    url = body.download_url ?: fileUrl,
                    filename = outputFilename,
                    onProgress = { progressCallback(it / 2 + 50, "") }
                )) {
                    is DownloadResult.Success -> {
                        Logger.d("OtherTaskProcessors", "✅ 热点模式：漫画转换后的XTC文件已下载到本地: ${dres.filePath}")
                        progressCallback(100, "")
                        return TaskResult.Success(
                            "file://${dres.filePath}", // 本地文件URL
                            fileUrl,
                            mapOf("result_filename" to outputFilename, "device_save_path" to devicePath, "localFilePath" to dres.filePath, "already_submitted" to false),
                            devicePath
                        )
                    }
                    is DownloadResult.Error -> {
                        Logger.e("OtherTaskProcessors", "❌ 热点模式：下载转换后的XTC文件失败: ${dres.message}")
                        return TaskResult.Failure("下载转换后的文件失败: ${dres.message}")
                    }
                }
            } else {
                // 外网模式：走云端convert_xtc_and_submit接口
                val res = NetworkManager.apiService.convertXtcAndSubmit(
                    ConvertXtcAndSubmitRequest(
                        input_type = inputType,
                        source_url = fileUrl,
                        device_id = deviceId,
                        device_save_path = devicePath
                    )
                )
                // Nothing is downloaded in this mode; the server converts the file and delivers it
                // to deviceId at devicePath.
                val body = res.body()
                if (res.isSuccessful && body != null && body.success) {
                    progressCallback(100, "")
                    // The task id is taken from the first non-null of several top-level and nested
                    // response fields, falling back to the local taskId.
                    val tid = body.task_id ?: body.taskId ?: body.id ?: body.data?.task_id ?: body.data?.taskId ?: taskId
                    // The result URL falls back through several response fields and ends at the
                    // source URL, so it is never null.
                    val resultUrl = body.download_url ?: body.result_url ?: body.file_url ?: body.data?.download_url ?: body.data?.result_url ?: body.data?.file_url ?: fileUrl
                    // The result URL is cut to 120 characters in the log only.
                    Logger.d("OtherTaskProcessors", "☁️ 漫画任务=comic_$inputType：云端模式，接口=convert_xtc_and_submit, http=${res.code()}, taskId=$tid, resultUrl=${resultUrl.take(120)}")
                    return TaskResult.Success(resultUrl, fileUrl, mapOf("result_filename" to outputFilename, "device_save_path" to devicePath, "already_submitted" to true, "task_id" to tid), devicePath)
                } else {
                    // Covers non-2xx responses, a null body and success false; the server message
                    // is used when there is one.
                    val msg = body?.message ?: "漫画转换提交失败"
                    Logger.e("OtherTaskProcessors", "漫画转换提交失败: http=${res.code()}, msg=$msg")
                    return TaskResult.Failure(msg)
                }
            }
        } catch (e: Exception) {
            Logger.e("OtherTaskProcessors", "漫画处理异常", e)
            // Any Exception from upload, network or download becomes a Failure with the cause
            // attached.
            return TaskResult.Failure("处理异常", e)
        }
    }

    /**
     * Its parameter order differs from the public overload, so the call inside resolves by
     * argument types to the public processComic rather than to itself.
     */
    private suspend fun processComic(
        appContext: Context,
        inputType: String,
        taskId: String,
        sourceData: Any?,
        metadata: Map<String, Any>,
        progressCallback: (Int, String) -> Unit
    ): TaskResult = withContext(Dispatchers.IO) {
        // This moves onto Dispatchers.IO so the work in processComic runs off the caller's
        // thread. The same pattern wraps every processing helper in this object.
        processComic(sourceData, metadata, inputType, progressCallback, appContext, taskId)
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
        com.calnolia.xtplushpaper.processors.textToTxt(sourceData, appContext, progressCallback, defaultFileName, taskType, metadata)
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
        // type is the upload label, such as xtg or word_card, and is passed separately from
        // taskType.
        uploadOnlyTask(sourceData, metadata, type, appContext, progressCallback, taskType, taskId)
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
        // taskType defaults to wallpaper, though every processor here passes its own.
        com.calnolia.xtplushpaper.processors.imageResize(sourceData, metadata, appContext, progressCallback, taskId, taskType)
    }

    /**
     * Returns (download URL, file name, format) triples in the order of enabledFormats, keeping
     * only formats whose URL and file name are both non-blank. When none qualify, it falls back to
     * the first usable format in fs, none, xtg, xth order, adding at most one entry.
     */
    internal fun pickImageResults(
        body: ImageResizeResponse,
        enabledFormats: List<String>
    ): List<Triple<String, String, String>> {
        // The keys are matched against enabledFormats; an enabled name missing from this map is
        // skipped.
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
            // Listing a format twice in enabledFormats adds the same triple twice. Example: with
            // enabledFormats [xth, fs] and only fs filled in, the result is one fs triple.
            if (item?.first != null && !item.first.isNullOrBlank() && !item.second.isNullOrBlank()) {
                com.calnolia.xtplushpaper.utils.Logger.d(TAG, "✅ 选择用户启用的格式: $enabled")
                results.add(Triple(item.first!!, item.second!!, enabled))
            }
        }
        
        // 兜底：如果无可用结果，尝试任意返回项
        if (results.isEmpty()) {
            // Example: with enabledFormats empty and only xtg returned, the fallback picks xtg; if
            // nothing is usable, the list stays empty.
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
        // Drops the format name and returns null when no format was usable.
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
    ): UploadResponse? = withContext(Dispatchers.IO) {
        // Forwards to the package-level uploadFile with the arguments reordered, taskType before
        // onProgress and taskId last.
        com.calnolia.xtplushpaper.processors.uploadFile(appContext, uri, fileName, taskType, onProgress, taskId)
    }

    /**
     * 确保图片文件名以图片扩展名结尾，避免传递非图片后缀
     */
    internal fun ensureImageExtension(fileName: String): String {
        val lower = fileName.lowercase()
        val validExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp")
        // The check ignores case, so photo.PNG is kept as it is; photo.bmp becomes photo.bmp.jpg
        // and an empty name becomes .jpg.
        return if (validExtensions.any { lower.endsWith(it) }) fileName else "${fileName}.jpg"
    }

    // =========================================================================
    // Processors (针对特定任务类型的实现)
    // =========================================================================

    class WordCardTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "word_card"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // Uploads with the label word_card, which is also its taskType.
            return uploadOnly(appContext, "word_card", taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class ClipboardTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "clipboard"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // clipboard.txt is the default file name handed to textToTxt.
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
            // epub sets the default name comic.epub, the conversion input type and the device path
            // key comic_epub.
            return processComic(appContext, "epub", taskId, sourceData, metadata, progressCallback)
        }
    }

    class ComicPdfTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "comic_pdf"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // pdf sets the default name comic.pdf, the conversion input type and the device path
            // key comic_pdf.
            return processComic(appContext, "pdf", taskId, sourceData, metadata, progressCallback)
        }
    }

    class ComicMobiTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "comic_mobi"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // Never converts anything: each call logs, reports progress 0 and returns a Failure.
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
            // Forwards to imageResize with taskType wallpaper.
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class WallpaperLibraryTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "wallpaper_library"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // Forwards to imageResize with taskType wallpaper_library, so the helper can tell it
            // apart from wallpaper.
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class CalendarTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "calendar"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // Forwards to imageResize with taskType calendar.
            return imageResize(appContext, taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    class XtgXthTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "xtgxth"
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult {
            // The upload label is xtg even though the taskType is xtgxth.
            return uploadOnly(appContext, "xtg", taskId, sourceData, metadata, progressCallback, taskType)
        }
    }

    /**
     * appContext is internal rather than private, so it stays readable outside the class within
     * the module; process hands this instance to processBinSource.
     */
    class BinTaskProcessor(internal val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "bin"
        
        override suspend fun process(context: Context, taskId: String, sourceData: Any?, metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit): TaskResult = withContext(Dispatchers.IO) {
            processBinSource(sourceData, metadata, this@BinTaskProcessor, progressCallback, taskId)
        }
    }

    class UrlTaskProcessor(internal val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "url"

        override suspend fun process(
            context: Context,
            taskId: String,
            sourceData: Any?,
            metadata: Map<String, Any>,
            progressCallback: (Int, String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Unlike most processors here, this one passes the context argument of process instead
            // of the captured appContext.
            urlOnIo(sourceData, context, this@UrlTaskProcessor, progressCallback, metadata)
        }
    }

    class BookStoreTaskProcessor(private val appContext: Context) : CloudTaskProcessor {
        override val taskType: String = "book_store"
        override suspend fun process(
            context: Context, taskId: String, sourceData: Any?,
            metadata: Map<String, Any>, progressCallback: (Int, String) -> Unit
        ): TaskResult = withContext(Dispatchers.IO) {
            // Passes this instance and no taskId to processBookStoreSource.
            processBookStoreSource(sourceData, progressCallback, metadata, this@BookStoreTaskProcessor)
        }
    }
}
