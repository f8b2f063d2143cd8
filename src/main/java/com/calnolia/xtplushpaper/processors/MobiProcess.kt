package com.calnolia.xtplushpaper.processors

import android.net.Uri
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.Mobi2EpubRequest
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger

// MOBI处理函数
suspend fun mobiProcess(
    sourceData: Any?,
    metadata: Map<String, Any>,
    processor: BookTaskProcessors.MobiTaskProcessor,
    progressCallback: (Int, String) -> Unit,
    taskId: String
): TaskResult {
    // Anything other than a Uri, including null, fails at once without touching the network.
    val uri = sourceData as? Uri ?: return TaskResult.Failure("无效的MOBI源数据")
    // A missing or non-String fileName falls back to a default, so the upload and the EPUB name
    // fallback always have a name to use.
    val fileName = (metadata["fileName"] as? String) ?: "file.mobi"
    
    // 检查是否为热点模式
    val isHotspotMode = com.calnolia.xtplushpaper.network.DeviceEndpointProvider.isHotspotMode(processor.appContext)
    
    // The whole flow is one try expression, and each return@mobiProcess below leaves it directly
    // with a Failure.
    return try {
        // 热点模式：MOBI需要移动网络进行上传和转换
        if (isHotspotMode) {
            Logger.d("BookTaskProcessors", "🔥 热点模式：MOBI需要移动网络进行上传和AI转换")
            
            // 检查移动网络是否可用
            if (!com.calnolia.xtplushpaper.network.NetworkManager.isInternetAvailable()) {
                Logger.w("BookTaskProcessors", "❌ 热点模式下无移动网络，无法处理MOBI")
                // This fails before any upload when there is no internet, and the network is not
                // prepared in that case.
                return@mobiProcess TaskResult.Failure("热点模式下需要移动网络才能处理MOBI文件，请开启移动数据")
            }
            
            // 准备API请求网络
            com.calnolia.xtplushpaper.network.NetworkManager.prepareNetworkForApiRequest()
            
            progressCallback(0, "")
            // A null upload response ends the task as a Failure while progress stays at 0.
            val uploadResponse = BookTaskProcessors.uploadFile(
                processor.appContext, uri, fileName, taskId, "book",
                MobiUploadProgress(progressCallback)
            ) ?: return@mobiProcess TaskResult.Failure("MOBI上传失败")
            
            progressCallback(10, "")
            val api = NetworkManager.getApiService()
            // If the upload has no download_url, an empty string is sent instead of failing here.
            val response = api.convertMobiToEpub(
                Mobi2EpubRequest(uploadResponse.download_url ?: "")
            )

            val convertBody = response.body()
            // Success needs three things: an HTTP success, success == true in the body, and a
            // non-blank download_url. Any other combination becomes the same conversion failure.
            if (response.isSuccessful && convertBody?.success == true
                && !convertBody.download_url.isNullOrBlank()
            ) {
                progressCallback(50, "")
                // The fallback replaces ".mobi" with ".epub" and is case-sensitive: "a.mobi"
                // becomes "a.epub", but "Book.MOBI" stays unchanged.
                val epubFilename = convertBody.epub_filename
                    ?: fileName.replace(".mobi", ".epub")
                
                // 🔥 热点模式下直接下载转换后的EPUB到本地存储
                Logger.d("BookTaskProcessors", "🔥 热点模式：开始下载转换后的EPUB文件: ${convertBody.download_url}")
                
                // 下载转换后的EPUB文件到手机本地存储
                val downloader = FileDownloader(processor.appContext)
                // convertBody.download_url is known to be non-blank here because of the check
                // above.
                val downloadResult = downloader.downloadFile(
                    convertBody.download_url,
                    epubFilename,
                    MobiDownloadResultProgress(progressCallback)
                )
                
                when (downloadResult) {
                    is DownloadResult.Success -> {
                        Logger.d("BookTaskProcessors", "✅ 热点模式：MOBI转换后的EPUB文件已下载到本地: ${downloadResult.filePath}")
                        
                        progressCallback(100, "")
                        
                        // 🔥 热点模式：标记为本地文件
                        val deviceSavePath = com.calnolia.xtplushpaper.utils.DevicePathManager.getDeviceSavePath(
                            processor.taskType, metadata, epubFilename
                        )
                        
                        TaskResult.Success(
                            "file://${downloadResult.filePath}", // 本地文件路径
                            uploadResponse.download_url, // 服务器原始URL
                            mapOf(
                                "epub_filename" to epubFilename,
                                "localFilePath" to downloadResult.filePath
                            ),
                            deviceSavePath
                        )
                    }
                    is DownloadResult.Error -> {
                        Logger.e("BookTaskProcessors", "❌ 热点模式：下载转换后的EPUB文件失败: ${downloadResult.message}")
                        // A download error after a successful conversion still fails the whole
                        // task and carries the downloader's message.
                        TaskResult.Failure("下载转换后的文件失败: ${downloadResult.message}")
                    }
                }
            } else {
                TaskResult.Failure("MOBI转换失败")
            }
        } else {
            // 非热点模式：正常流程
            progressCallback(0, "")
            val uploadResponse = BookTaskProcessors.uploadFile(
                processor.appContext, uri, fileName, taskId, "book",
                MobiUploadProgressAlt(progressCallback)
            ) ?: return@mobiProcess TaskResult.Failure("MOBI上传失败")
            
            progressCallback(10, "")
            val api = NetworkManager.getApiService()
            val response = api.convertMobiToEpub(
                Mobi2EpubRequest(uploadResponse.download_url ?: "")
            )

            val convertBody = response.body()
            if (response.isSuccessful && convertBody?.success == true
                && !convertBody.download_url.isNullOrBlank()
            ) {
                // With no local download, progress jumps straight from 10 to 100 once conversion
                // succeeds.
                progressCallback(100, "")
                val epubFilename = convertBody.epub_filename
                    ?: fileName.replace(".mobi", ".epub")
                
                // 正常模式：获取设备保存路径
                val deviceSavePath = com.calnolia.xtplushpaper.utils.DevicePathManager.getDeviceSavePath(
                    processor.taskType, metadata, epubFilename
                )
                
                TaskResult.Success(
                    convertBody.download_url ?: "", 
                    uploadResponse.download_url,
                    mapOf("epub_filename" to epubFilename),
                    deviceSavePath
                )
            } else {
                TaskResult.Failure("MOBI转换失败")
            }
        }
    } catch (e: Exception) {
        Logger.e("BookTaskProcessors", "MOBI处理异常", e)
        // The exception is passed along with the message so callers can inspect the cause.
        TaskResult.Failure("处理异常", e)
    }
}
