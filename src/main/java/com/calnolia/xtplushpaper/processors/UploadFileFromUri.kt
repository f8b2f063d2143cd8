/*
 * Uploads whatever a Uri points to by first copying it into a new cache file and then passing that
 * file to UploadService. The upload options report progress in two ways. The service's fractional
 * progress becomes a 0–100 percent for the caller, while byte-level progress goes to
 * GlobalProgressManager only when a taskId is given. A response is built only for a successful
 * upload with a non-blank download URL, and the cache copy is deleted in a finally on every
 * outcome.
 */
package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.UploadResponse
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.upload.UploadOptions
import com.calnolia.xtplushpaper.upload.UploadService
import com.calnolia.xtplushpaper.upload.getUploadPrefix
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 上传单个文件到服务器
 *
 * 把输入 URI 写入缓存文件后再上传。
 */
suspend fun uploadFile(
    context: Context,
    uri: Uri,
    fileName: String,
    taskId: String?,
    taskType: String?,
    onProgress: (Int) -> Unit
): UploadResponse? = withContext(Dispatchers.IO) {
    NetworkManager.prepareNetworkForApiRequest()

    // 先写入临时文件，再交给上传器
    val tempFile = createTempFile("upload_", "_tmp", context.cacheDir)
    try {
    context.contentResolver.openInputStream(uri)?.use { input ->
        tempFile.outputStream().use { output -> input.copyTo(output) }
    }

    // Falls back to application/octet-stream when the resolver reports no MIME type for the Uri.
    val contentType = context.contentResolver.getType(uri) ?: "application/octet-stream"

    // 使用UploadService上传
    val uploadService = UploadService.create()
    // A null taskType uses the "book" prefix. onProgress scales a fraction to percent and clamps
    // it, so 0.456 becomes 45 and 1.02 becomes 100.
    val uploadOptions = UploadOptions(
        prefix = getUploadPrefix(taskType ?: "book"),
        onProgress = { progress -> onProgress((progress * 100).toInt().coerceIn(0, 100)) },
        onUploadProgress = { bytesRead, totalBytes, speed ->
            // 将文件加载进度转换为GlobalProgressManager格式
            if (taskId != null) {
                val progressManager = GlobalProgressManager.getInstance(context)
                // For example, 300 of 1200 bytes gives 25. A total of zero or less reports 0,
                // which avoids dividing by zero.
                val progressPercent = if (totalBytes > 0) {
                    (bytesRead.toFloat() / totalBytes * 100).toInt().coerceIn(0, 100)
                } else {
                    0
                }
                val uploadPhase = context.getString(R.string.task_transfer_phase_upload)
                progressManager.updateUploadProgress(
                    taskId = taskId,
                    phaseProgress = progressPercent,
                    status = uploadPhase,
                    bytes = bytesRead,
                    totalBytes = totalBytes,
                    speedBytesPerSec = speed
                )
            }
        }
    )
    val uploadResult = uploadService.uploadFileFromFile(tempFile, fileName, contentType, uploadOptions)

    // A successful result with a blank URL is still treated as a failure.
    if (uploadResult.success && uploadResult.download_url.isNotBlank()) {
        UploadResponse(
            uploadResult.success,
            uploadResult.download_url,
            fileName,
            fileName
        )
    } else {
        Logger.e("BookTaskProcessors", "上传失败: success=${uploadResult.success}, download_url=${uploadResult.download_url}")
        null
    }
    } finally {
        // Runs after the response is built, so the cache file never outlives this call.
        tempFile.delete()
    }
}
