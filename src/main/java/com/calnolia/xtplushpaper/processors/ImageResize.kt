package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 图片尺寸优化处理器
 */
suspend fun imageResize(
    sourceData: Any?,
    metadata: Map<String, Any>,
    appContext: Context,
    progressCallback: (Int, String) -> Unit,
    taskId: String?,
    taskType: String
): TaskResult {
    // Any source that is not a Uri, null included, fails at once before any network work.
    val uri = sourceData as? Uri ?: return TaskResult.Failure("无效的图片源数据")
    // A missing or non-string fileName falls back to image.png before ensureImageExtension is
    // applied.
    val fileName = OtherTaskProcessors.ensureImageExtension(metadata["fileName"] as? String ?: "image.png")
    
    // 检查是否为热点模式，需要移动网络进行云端处理
    val isHotspotMode = DeviceEndpointProvider.isHotspotMode(appContext)
    
    try {
        if (isHotspotMode) {
            Logger.d("OtherTaskProcessors", "🔥 热点模式：图片处理需要移动网络进行上传和云端处理")
            // In hotspot mode the internet check and network preparation come before the upload,
            // because the upload itself needs mobile data; the non-hotspot path prepares the
            // network only after uploading.
            if (!NetworkManager.isInternetAvailable()) {
                Logger.w("OtherTaskProcessors", "❌ 热点模式下无移动网络，无法处理图片")
                return TaskResult.Failure("热点模式下需要移动网络才能处理图片，请开启移动数据")
            }
            NetworkManager.prepareNetworkForApiRequest()
        }
        
        progressCallback(0, "")
        // Upload progress is scaled into the first slice of the bar. In hotspot mode 0..100 maps
        // to 0..10 (55 becomes 5), leaving 50..100 for the download; otherwise it maps to 0..30
        // (55 becomes 16 by integer division).
        val uploadProgress: (Int) -> Unit = if (isHotspotMode) {
            { progress -> progressCallback(progress / 10, "") }
        } else {
            { progress -> progressCallback(progress * 30 / 100, "") }
        }
        // A null upload response makes the elvis return end the whole function with a failure.
        val uploadResponse = OtherTaskProcessors.uploadFile(appContext, uri, fileName, taskId, "image", uploadProgress)
            ?: return TaskResult.Failure("图片上传失败")
        
        progressCallback(if (isHotspotMode) 10 else 30, appContext.getString(R.string.task_transfer_phase_ai_processing))
        taskId?.let {
            GlobalProgressManager.getInstance(appContext).updateAIProcessingProgress(
                it, 0, appContext.getString(R.string.task_transfer_phase_ai_processing)
            )
        }
        
        // 非热点模式下，在API请求前准备网络
        if (!isHotspotMode) {
            NetworkManager.prepareNetworkForApiRequest()
        }
        // A null download_url is sent as an empty string instead of failing here.
        val response = NetworkManager.apiService.resizeImage(
            com.calnolia.xtplushpaper.data.ImageResizeRequest(uploadResponse.download_url ?: "")
        )
        // This check is what makes the later response.body()!! calls non-null; a body whose
        // success flag is false also counts as failure.
        if (!response.isSuccessful || response.body() == null || !response.body()!!.success) {
            return TaskResult.Failure("图片优化失败")
        }
        
        taskId?.let {
            GlobalProgressManager.getInstance(appContext).updateAIProcessingProgress(
                it, 100, appContext.getString(R.string.task_transfer_phase_ai_processing)
            )
        }
        
        // 根据enabledFormats选择对应格式的URL
        val enabledFormats = (metadata["enabledFormats"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        Logger.d("OtherTaskProcessors", "✅ 根据enabledFormats选择格式: $enabledFormats")
        
        // Each triple is used as URL, cloud name for the extension, and technical format. An empty
        // list, for example when no enabled format matches, fails the task.
        val formatUrls = OtherTaskProcessors.pickImageResults(response.body()!!, enabledFormats)
        if (formatUrls.isEmpty()) return TaskResult.Failure("缺少可用的优化结果")
        
        Logger.d("OtherTaskProcessors", "✅ 已选择格式数量: ${formatUrls.size}, 格式列表: ${formatUrls.map { it.first }}")
        
        // 使用第一个格式作为主文件
        val primaryFormat = formatUrls.first()
        // The first picked triple decides the primary URL, the main file name and the save path.
        val primaryUrl = primaryFormat.first
        val primaryCloudName = primaryFormat.second
        val primaryTechnicalFormat = primaryFormat.third
        
        // 使用用户输入的文件名 + 云端返回的扩展名
        val finalFileName = generateFinalFileName(fileName, primaryCloudName, primaryTechnicalFormat)
        Logger.d("OtherTaskProcessors", "✅ 主文件名处理: 用户输入=$fileName, 云端返回=$primaryCloudName, 格式=$primaryTechnicalFormat, 最终文件名=$finalFileName")
        
        // 热点模式下将优化后的图片下载到本地
        if (isHotspotMode) {
            // The download fills the range 50..100, so a download progress of 40 reports 50 + 20 =
            // 70.
            progressCallback(50, "")
            Logger.d("OtherTaskProcessors", "🔥 热点模式：开始下载处理后的图片文件: $primaryUrl")
            
            val downloader = com.calnolia.xtplushpaper.download.FileDownloader(appContext)
            val downloadResult = downloader.downloadFile(
                url = primaryUrl,
                filename = finalFileName,
                onProgress = { progress -> progressCallback(50 + progress / 2, "") }
            )
            
            return when (downloadResult) {
                is com.calnolia.xtplushpaper.download.DownloadResult.Success -> {
                    Logger.d("OtherTaskProcessors", "✅ 热点模式：图片处理后的文件已下载到本地: ${downloadResult.filePath}")
                    progressCallback(100, "")
                    
                    TaskResult.Success(
                        resultUrl = "file://${downloadResult.filePath}",
                        sourceUrl = uploadResponse.download_url,
                        metadata = mapOf(
                            "filename" to finalFileName,
                            "localFilePath" to downloadResult.filePath,
                            "formatUrls" to formatUrls.map {
                                // 为每个格式独立生成文件名（使用各自的扩展名）
                                val format = it.third
                                val cloudName = it.second
                                mapOf(
                                    "format" to format,
                                    "url" to it.first,
                                    "filename" to generateFinalFileName(fileName, cloudName, format)
                                )
                            }
                        ),
                        savePath = DevicePathManager.getDeviceSavePath(taskType, metadata, finalFileName)
                    )
                }
                is com.calnolia.xtplushpaper.download.DownloadResult.Error -> {
                    Logger.e("OtherTaskProcessors", "❌ 热点模式：下载处理后的图片文件失败: ${downloadResult.message}")
                    // A download error fails the task even though the cloud processing already
                    // succeeded.
                    TaskResult.Failure("下载处理后的文件失败: ${downloadResult.message}")
                }
            }
        } else {
            // 非热点模式：不下载，只返回URL
            progressCallback(100, "")
            
            // 为每个格式独立生成文件名（使用各自的扩展名）
            val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, finalFileName)
            // savePath comes from the primary file name only, while each format entry gets a name
            // built from its own cloud name and format.
            val formatUrlsList = formatUrls.map {
                val format = it.third
                val cloudName = it.second
                val formatFileName = generateFinalFileName(fileName, cloudName, format)
                Logger.d("OtherTaskProcessors", "✅ 格式 ${format} 文件名: $formatFileName (云端: $cloudName)")
                mapOf(
                    "format" to format,
                    "url" to it.first,
                    "filename" to formatFileName
                )
            }
            
            return TaskResult.Success(
                resultUrl = primaryUrl,  // 优化结果 URL
                sourceUrl = uploadResponse.download_url,  // 设置下载链接
                metadata = mapOf(
                    "filename" to finalFileName,
                    "formatUrls" to formatUrlsList  // 添加格式URL映射
                ),
                savePath = devicePath  // 设置设备路径
            )
        }
    } catch (e: Exception) {
        // Any exception from the network calls, response handling or download is logged and
        // wrapped in a Failure instead of propagating.
        Logger.e("OtherTaskProcessors", "图片处理异常", e)
        return TaskResult.Failure("处理异常", e)
    }
}

/**
 * 从云端URL提取文件扩展名
 * @param cloudUrl 云端返回的URL，例如 "http://example.com/image.jpg"
 * @return 扩展名（不含点号），例如 "jpg", "png"
 */
private fun extractExtension(cloudUrl: String): String {
    return when {
        // 含逗号时取最后一个逗号后的部分，为空则取点号后的部分
        cloudUrl.contains(",") -> {
            cloudUrl.substringAfterLast(",", "").ifEmpty { cloudUrl.substringAfterLast(".", "jpg") }
        }
        // 检查URL路径
        cloudUrl.contains("/") -> {
            val path = cloudUrl.substringAfterLast("/")
            path.substringAfterLast(".", "jpg")
        }
        // 默认从点号后提取
        else -> cloudUrl.substringAfterLast(".", "jpg")
    }
}

/**
 * 生成最终文件名
 * 有技术格式时添加格式标识和时间戳，确保文件名唯一
 * @param userInputFileName 用户输入的文件名（例如 "image" 或 "image.jpg"）
 * @param cloudUrl 云端返回的URL
 * @param technicalFormat 技术格式参数（可选，例如"eink-gray4"）
 * @return 完整的文件名（例如 "document_eink-gray4_yyyyMMdd_HHmmss.png"，无技术格式时为 "image.jpg"）
 */
private fun generateFinalFileName(userInputFileName: String, cloudUrl: String, technicalFormat: String? = null): String {
    // 提取用户输入的基础名称（不含扩展名）
    val baseName = if (userInputFileName.contains(".")) {
        // Only the last dot is cut, so "archive.tar.png" keeps "archive.tar" as its base; the
        // user's extension is always replaced by the cloud one.
        userInputFileName.substringBeforeLast(".")
    } else {
        userInputFileName
    }
    
    // The timestamp has second resolution and uses the default locale, and each call reads the
    // clock separately.
    val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
    
    // 从云端URL提取扩展名
    val extension = extractExtension(cloudUrl)
    
    val finalBaseName: String
    
    // Example: base "photo", format "eink-gray4" and a cloud URL ending in ".png" at 14:05:09 give
    // "photo_eink-gray4_<yyyyMMdd>_140509.png". A null format gives just "photo.png", so repeated
    // runs produce the same name.
    if (technicalFormat != null) {
        // 有技术格式（如 "eink-gray4"），使用技术格式作为标识并添加时间戳
        finalBaseName = "${baseName}_${technicalFormat}_$timestamp"
    } else {
        // 无技术格式，直接使用基础文件名
        finalBaseName = baseName
    }
    
    val finalFileName = "$finalBaseName.$extension"
    return finalFileName
}
