package com.calnolia.xtplushpaper.processors

import android.net.Uri
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream

internal suspend fun processEpubSource(sourceData: Any?, metadata: Map<String, Any>, processor: BookTaskProcessors.EpubTaskProcessor, progressCallback: (Int, String) -> Unit, taskId: String): TaskResult {
        // A null or non-Uri source fails at once, before any progress is reported.
        val uri = sourceData as? Uri ?: return TaskResult.Failure("无效的EPUB源数据")
        val fileName = metadata.get("fileName") as? String ?: "file.epub"
        
        // ★ 热点模式：直接处理本地文件，不需要联网上传
        if (DeviceEndpointProvider.isHotspotMode(processor.appContext)) {
            Logger.d("BookTaskProcessors", "🔥 热点模式：EPUB直接处理本地文件，不联网上传")
            return try {
                progressCallback(0, "")

                // 复制到缓存目录
                val tempFile = File.createTempFile("epub_", ".epub", processor.appContext.cacheDir)
                try {
                    processor.appContext.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                    } ?: run {
                        // openInputStream returned null, so the empty temp file is removed before
                        // failing.
                        tempFile.delete()
                        return TaskResult.Failure("无法读取EPUB文件")
                    }
                } catch (e: Exception) {
                    // Removes the partial copy, then rethrows so the outer catch turns the error
                    // into a Failure.
                    tempFile.delete()
                    throw e
                }

                progressCallback(100, "")

                // 获取设备保存路径
                val deviceSavePath = com.calnolia.xtplushpaper.utils.DevicePathManager.getDeviceSavePath(processor.taskType, metadata, fileName)

                // The local path is given both as a file URL and in metadata, while the source URL
                // is the original Uri string.
                TaskResult.Success("file://" + tempFile.absolutePath, uri.toString(), mapOf("localFilePath" to tempFile.absolutePath), deviceSavePath)
            } catch (e: Exception) {
                Logger.e("BookTaskProcessors", "EPUB本地处理异常", e)
                TaskResult.Failure("处理异常", e)
            }
        }
        
        // 联网模式：上传文件
        return try {
            progressCallback(0, "")

            val uploadResult = BookTaskProcessors.uploadFile(processor.appContext, uri, fileName, taskId, onProgress = EpubUploadProgressCallback(progressCallback))
            // A null upload result means the upload failed, and progress never reaches 100.
            if (uploadResult == null) return TaskResult.Failure("EPUB上传失败")

            progressCallback(100, "")

            // 获取设备保存路径
            val deviceSavePath = com.calnolia.xtplushpaper.utils.DevicePathManager.getDeviceSavePath(processor.taskType, metadata, fileName)

            // A missing download URL gives an empty result URL, while the source URL stays null.
            TaskResult.Success(uploadResult.download_url ?: "", uploadResult.download_url, emptyMap(), deviceSavePath)
        } catch (e: Exception) {
            Logger.e("BookTaskProcessors", "EPUB处理异常", e)
            TaskResult.Failure("处理异常", e)
        }
    }
