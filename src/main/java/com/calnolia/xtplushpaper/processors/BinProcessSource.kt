package com.calnolia.xtplushpaper.processors

import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlin.io.copyTo
import kotlin.io.createTempFile
import kotlin.io.use

/**
 * BIN源处理逻辑
 */
internal suspend fun processBinSource(
    sourceData: Any?,
    metadata: Map<String, Any>,
    processor: com.calnolia.xtplushpaper.processors.OtherTaskProcessors.BinTaskProcessor,
    progressCallback: (Int, String) -> Unit,
    taskId: String
): com.calnolia.xtplushpaper.TaskResult {
    // A source that is not a Uri, including null, fails before any progress is reported.
    val uri = (sourceData as? android.net.Uri) ?: return com.calnolia.xtplushpaper.TaskResult.Failure(
        "无效的BIN源数据"
    )
    // Falls back to "file.bin" when the "fileName" key is absent or not a String.
    val fileName = metadata["fileName"] as? String ?: "file.bin"

    // 🔥 热点模式：本地复制文件，创建file://路径
    if (DeviceEndpointProvider.isHotspotMode(processor.appContext)) {
        Logger.d("OtherTaskProcessors", "🔥 热点模式：BIN直接处理本地文件，不联网上传")

        return try {
            progressCallback(0, "")

            // 复制到本地缓存
            val cacheFile = createTempFile(
                prefix = "bin_",
                suffix = ".bin",
                directory = processor.appContext.cacheDir
            )

            // If openInputStream returns null, the `?:` return exits the whole function with a
            // failure. The temp file created just above is deleted first, as it is when the copy throws.
            try {
                processor.appContext.contentResolver.openInputStream(uri)?.use { input ->
                    cacheFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } ?: run {
                    cacheFile.delete()
                    return com.calnolia.xtplushpaper.TaskResult.Failure("无法读取BIN文件")
                }
            } catch (e: Exception) {
                cacheFile.delete()
                // Rethrown so the outer catch logs it and returns Failure; the delete keeps a
                // partial copy out of the cache.
                throw e
            }

            progressCallback(100, "")

            // 获取设备保存路径
            val savePath = DevicePathManager.getDeviceSavePath(
                processor.taskType,
                metadata,
                fileName
            )
            
            com.calnolia.xtplushpaper.TaskResult.Success(
                resultUrl = "file://${cacheFile.absolutePath}",
                sourceUrl = uri.toString(),
                metadata = mapOf("localFilePath" to cacheFile.absolutePath),
                savePath = savePath
            )
        } catch (e: Exception) {
            Logger.e("OtherTaskProcessors", "BIN本地处理异常", e)
            com.calnolia.xtplushpaper.TaskResult.Failure("处理异常", e)
        }
    }

    // 外网模式：正常上传
    return try {
        progressCallback(0, "")
        val response = com.calnolia.xtplushpaper.processors.OtherTaskProcessors.uploadFile(
            appContext = processor.appContext,
            uri = uri,
            fileName = fileName,
            taskId = taskId,
            taskType = processor.taskType,
            onProgress = { progress: Int -> progressCallback(progress, "") }
        )
        // A null response is a failure that did not throw, and no 100 progress is sent for it.
        if (response == null) return com.calnolia.xtplushpaper.TaskResult.Failure("BIN上传失败")

        progressCallback(100, "")
        // 获取设备保存路径
        val savePath = DevicePathManager.getDeviceSavePath(
            processor.taskType,
            metadata,
            fileName
        )
        
        // A missing download_url gives an empty resultUrl, while sourceUrl stays null.
        com.calnolia.xtplushpaper.TaskResult.Success(
            resultUrl = response.download_url ?: "",
            sourceUrl = response.download_url,
            metadata = emptyMap(),
            savePath = savePath
        )
    } catch (e: Exception) {
        Logger.e("OtherTaskProcessors", "BIN处理异常", e)
        com.calnolia.xtplushpaper.TaskResult.Failure("处理异常", e)
    }
}
