package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File

/**
 * XTG/XTH/XTC 通用处理方法
 * 支持热点模式和联网模式
 */
suspend fun uploadOnlyTask(
    sourceData: Any?,
    metadata: Map<String, Any>,
    type: String,
    context: Context,
    progressCallback: (Int, String) -> Unit,
    taskType: String?,
    taskId: String
): TaskResult {
    // Other source types leave both values null, so the network path later fails with "源URL为空".
    val uri = sourceData as? Uri
    val sourceUrl = sourceData as? String
    // Without a fileName entry, type "xtg" yields "file.xtg".
    val fileName = metadata["fileName"] as? String ?: "file.${type}"
    
    // 热点模式：直接复制本地文件，不联网上传
    if (DeviceEndpointProvider.isHotspotMode(context) && uri != null) {
        Logger.d("OtherTaskProcessors", "🔥 热点模式：${type.uppercase()}直接处理本地文件，不联网上传")
        try {
            progressCallback(0, "")
            
            // An unlisted type such as "pdf" maps to ".pdf".
            val fileExt = when (type.lowercase()) {
                "xtg" -> ".xtg"
                "xth" -> ".xth"
                "xtc" -> ".xtc"
                "xtcg" -> ".xtcg"
                "xtch" -> ".xtch"
                "word_card" -> ".txt"
                else -> ".$type"
            }
            val tempFile = File.createTempFile("${type}_", fileExt, context.cacheDir)
            try {
                // A null stream deletes the temp file and fails. A thrown exception also deletes
                // it, then rethrows to the outer catch, which logs and returns Failure.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } ?: run {
                    tempFile.delete()
                    return TaskResult.Failure("无法读取${type.uppercase()}文件")
                }
            } catch (e: Exception) {
                tempFile.delete()
                throw e
            }
            
            progressCallback(100, "")
            
            // 获取设备路径
            val deviceSavePath = DevicePathManager.getDeviceSavePath(taskType ?: type, metadata, fileName)
            
            // The temp file is kept on success, and its path goes to the caller in metadata.
            return TaskResult.Success(
                resultUrl = "file://${tempFile.absolutePath}",
                sourceUrl = uri.toString(),
                metadata = mapOf("localFilePath" to tempFile.absolutePath),
                savePath = deviceSavePath
            )
        } catch (e: Exception) {
            Logger.e("OtherTaskProcessors", "${type.uppercase()}本地处理异常", e)
            return TaskResult.Failure("处理异常", e)
        }
    }
    
    // 联网模式：上传本地文件到服务器，或直接使用源URL
    return try {
        progressCallback(0, "")
        
        val outputUrl = when {
            // A string source is used as-is with no upload, which includes hotspot mode when no
            // Uri was given.
            uri == null -> sourceUrl
            else -> {
                // 上传文件并获取download_url
                val uploadResult = OtherTaskProcessors.uploadFile(
                    context, uri, fileName, taskId, taskType ?: type,
                    { progress -> progressCallback(progress, "") }
                ) ?: return TaskResult.Failure("上传失败")
                uploadResult.download_url
            }
        }
        
        // Covers a null string source as well as an empty or blank download_url.
        if (outputUrl.isNullOrBlank()) {
            return TaskResult.Failure("源URL为空")
        }
        
        progressCallback(100, "")
        
        // 获取设备路径
        val deviceSavePath = DevicePathManager.getDeviceSavePath(taskType ?: type, metadata, fileName)
        
        TaskResult.Success(
            resultUrl = outputUrl,
            sourceUrl = outputUrl,
            metadata = emptyMap(),
            savePath = deviceSavePath
        )
    } catch (e: Exception) {
        Logger.e("OtherTaskProcessors", "上传处理异常", e)
        TaskResult.Failure("处理异常", e)
    }
}
