package com.calnolia.xtplushpaper.processors

import android.net.Uri
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.UploadResponse
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理TXT任务
 */
suspend fun processTxtTask(
    sourceData: Any?,
    metadata: Map<String, Any>,
    processor: BookTaskProcessors.TxtTaskProcessor,
    progressCallback: (Int, String) -> Unit,
    taskId: String
): TaskResult = withContext(Dispatchers.IO) {
    // A null or non-Uri sourceData fails at once. A missing or non-String fileName falls back to
    // "file.txt".
    val uri = sourceData as? Uri ?: return@withContext TaskResult.Failure("无效的TXT源数据")
    val fileName = metadata["fileName"] as? String ?: "file.txt"
    
    // 🔥 热点模式判断
    val isDeviceConnected = DeviceEndpointProvider.isHotspotMode(processor.appContext)
    
    if (isDeviceConnected) {
        Logger.d("BookTaskProcessors", "🔥 热点模式：TXT直接处理本地文件，不联网上传")
        
        try {
            progressCallback(0, "")
            
            // The temp file is deliberately not deleted on this path, because its absolute path is
            // the result the caller goes on to use.
            val tempFile = BookTaskProcessors.ensureUtf8TxtTempFile(processor.appContext, uri, fileName)
                ?: return@withContext TaskResult.Failure("无法读取TXT文件")
            
            progressCallback(100, "")
            
            val devicePath = DevicePathManager.getDeviceSavePath(processor.taskType, metadata, fileName)
            
            return@withContext TaskResult.Success(
                resultUrl = "file://${tempFile.absolutePath}",
                sourceUrl = uri.toString(),
                metadata = mapOf("localFilePath" to tempFile.absolutePath),
                savePath = devicePath
            )
        } catch (e: Exception) {
            Logger.e("BookTaskProcessors", "TXT本地处理异常", e)
            return@withContext TaskResult.Failure("处理异常", e)
        }
    }
    
    // 普通模式：正常上传流程
    try {
        progressCallback(0, "")
        
        // 确保为UTF-8临时文件后再上传
        val tempFile = BookTaskProcessors.ensureUtf8TxtTempFile(processor.appContext, uri, fileName)
            ?: return@withContext TaskResult.Failure("无法读取TXT文件")
        // Passing the converted copy rather than the original uri means the server receives the
        // UTF-8 text.
        val tempUri = Uri.fromFile(tempFile)
        val response: UploadResponse? = try {
            uploadFile(
                processor.appContext, 
                tempUri, 
                fileName, 
                taskId, 
                "txt",
                onProgress = { progress -> progressCallback(progress, "") }
            )
        } finally {
            // The finally removes the converted copy whether uploadFile returns a response,
            // returns null or throws. uploadFile makes its own cache copy, so this file is only
            // needed until that call finishes.
            tempFile.delete()
        }
        
        // uploadFile returns null unless the upload succeeded with a non-blank URL, so a non-null
        // response always carries a usable download_url.
        if (response != null) {
            progressCallback(100, "")
            
            val devicePath = DevicePathManager.getDeviceSavePath(processor.taskType, metadata, fileName)
            
            TaskResult.Success(
                resultUrl = response.download_url ?: "",
                sourceUrl = response.download_url,
                metadata = emptyMap(),
                savePath = devicePath
            )
        } else {
            TaskResult.Failure("TXT上传失败")
        }
    } catch (e: Exception) {
        Logger.e("BookTaskProcessors", "TXT处理异常", e)
        TaskResult.Failure("处理异常", e)
    }
}
