package com.calnolia.xtplushpaper.processors

import android.content.Context
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.Text2TxtRequest
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 文本转TXT处理。
 */
internal suspend fun textToTxt(
    sourceData: Any?,
    appContext: Context,
    progressCallback: (Int, String) -> Unit,
    defaultFileName: String,
    taskType: String,
    metadata: Map<String, Any>
): TaskResult {
    // A non-String or null source yields null here, so it fails the same way as blank text.
    val text = sourceData as? String
    if (text.isNullOrBlank()) {
        return TaskResult.Failure("文本为空")
    }
    
    // Hotspot mode decides whether the result must be fetched onto this device before returning.
    val isHotspot = DeviceEndpointProvider.isHotspotMode(appContext)
    
    return try {
        if (isHotspot) {
            Logger.d("OtherTaskProcessors", "🔥 热点模式：文本转换需要移动网络进行云端处理")
            // Checked before any request, so a missing uplink fails fast with a message asking the
            // user to enable mobile data.
            if (!NetworkManager.isInternetAvailable()) {
                Logger.w("OtherTaskProcessors", "❌ 热点模式下无移动网络，无法处理文本")
                return TaskResult.Failure("热点模式下需要移动网络才能处理文本，请开启移动数据")
            }
            
            // Network preparation precedes the text2txt call in both branches.
            NetworkManager.prepareNetworkForApiRequest()
            
            progressCallback(0, "")
            val resp = NetworkManager.getApiService().text2txt(Text2TxtRequest(text))
            val body = resp.body()
            // Success needs an HTTP success, a success flag of true and a non-blank download_url;
            // anything else falls to the generic failure in the else branch.
            if (resp.isSuccessful && body?.success == true && !body.download_url.isNullOrBlank()) {
                progressCallback(50, "")
                
                // 获取处理后的文件名
                val processedFilename = body.filename ?: defaultFileName
                Logger.d("OtherTaskProcessors", "🔥 热点模式：开始下载处理后的文件: ${body.download_url}")
                
                // 下载处理后的文件到本地
                val downloader = FileDownloader(appContext)
                val downloadResult = downloader.downloadFile(
                    url = body.download_url,
                    filename = processedFilename,
                    onProgress = { downloadProgress ->
                        progressCallback(50 + (downloadProgress / 2), "")
                    }
                )
                
                when (downloadResult) {
                    is DownloadResult.Success -> {
                        Logger.d("OtherTaskProcessors", "✅ 热点模式：文本处理后的文件已下载到本地: ${downloadResult.filePath}")
                        progressCallback(100, "")
                        
                        // 计算设备端保存路径
                        val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, processedFilename)
                        
                        // 返回本地文件路径
                        TaskResult.Success(
                            resultUrl = "file://${downloadResult.filePath}",
                            metadata = mapOf(
                                "filename" to processedFilename,
                                "localFilePath" to downloadResult.filePath
                            ),
                            savePath = devicePath
                        )
                    }
                    is DownloadResult.Error -> {
                        Logger.e("OtherTaskProcessors", "❌ 热点模式：下载处理后的文件失败: ${downloadResult.message}")
                        TaskResult.Failure("下载处理后的文件失败: ${downloadResult.message}")
                    }
                }
            } else {
                // Non-2xx responses, a null body, a success flag that is not true and a blank URL
                // all end here alike.
                TaskResult.Failure("文本转换失败")
            }
        } else {
            // 非热点模式：直接返回云端URL
            progressCallback(0, "")
            NetworkManager.prepareNetworkForApiRequest()
            
            val resp = NetworkManager.getApiService().text2txt(Text2TxtRequest(text))
            val body = resp.body()
            if (resp.isSuccessful && body?.success == true && !body.download_url.isNullOrBlank()) {
                progressCallback(100, "")
                
                // 获取处理后的文件名
                val processedFilename = body.filename ?: defaultFileName
                
                // 计算设备端保存路径
                val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, processedFilename)
                
                TaskResult.Success(
                    resultUrl = body.download_url ?: "",
                    metadata = mapOf("filename" to processedFilename),
                    savePath = devicePath
                )
            } else {
                TaskResult.Failure("文本转换失败")
            }
        }
    } catch (e: Exception) {
        // Exceptions from the API call or the download are logged and wrapped instead of
        // propagating to the caller.
        Logger.e("OtherTaskProcessors", "文本处理异常", e)
        TaskResult.Failure("处理异常", e)
    }
}
