/*
 * Copies the content behind a Uri into a temporary cache file and uploads it with UploadService
 * under a prefix chosen from the task type. It returns an UploadResponse only when the server
 * reports success with a non-blank download URL, and null otherwise. Progress goes two ways: a
 * fraction scaled to a percentage for the caller, and byte counts with speed pushed to
 * GlobalProgressManager when a taskId is given. The temp file is deleted in finally, whether the
 * upload succeeds or throws.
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
import java.io.FileOutputStream

/**
 * 上传Uri内容为临时文件并返回服务端响应。
 */
internal suspend fun uploadFile(
    context: Context,
    uri: Uri,
    fileName: String,
    taskType: String?,
    onProgress: (Int) -> Unit,
    taskId: String? = null
): UploadResponse? {
    // 上传前准备网络
    NetworkManager.prepareNetworkForApiRequest()
    // The file is created in the app cache directory and removed in the finally block.
    val tmp = kotlin.io.createTempFile("upload_", "_tmp", context.cacheDir)
    val resp = try {
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(tmp).use { out -> input.copyTo(out) }
    }
    // Falls back to a generic binary type when the resolver cannot name one.
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    val uploadService = UploadService.create()
    // onProgress receives a fraction converted to a clamped percentage, so 0.456 becomes 45.
    val options = UploadOptions(
        prefix = getUploadPrefix(taskType),
        onProgress = { p -> onProgress((p * 100).toInt().coerceIn(0, 100)) },
        onUploadProgress = { uploaded, total, speedBps ->
            // 更新全局进度管理器以显示详细进度
            if (taskId != null) {
                val globalManager = GlobalProgressManager.getInstance(context)
                // Guards against division by zero when the total size is unknown; 300 of 1200
                // bytes gives 25.
                val percentage = if (total > 0) {
                    ((uploaded.toFloat() / total.toFloat()) * 100).toInt().coerceIn(0, 100)
                } else 0
                globalManager.updateUploadProgress(
                    taskId = taskId,
                    phaseProgress = percentage,
                    status = context.getString(R.string.task_transfer_phase_upload),
                    bytes = uploaded,
                    totalBytes = total,
                    speedBytesPerSec = speedBps
                )
            }
        }
    )
    uploadService.uploadFileFromFile(tmp, fileName, mime, options)
    } finally {
        // Runs even if copying or uploading throws, so any exception propagates only after
        // cleanup.
        tmp.delete()
    }
    // 将上传服务响应映射到 UploadResponse 模型
    return if (resp.success != true || resp.download_url.isNullOrBlank()) {
        // Failure here is logged and signalled by returning null instead of throwing.
        Logger.e("OtherTaskProcessors", "上传失败: success=${resp.success}, download_url=${resp.download_url}")
        null
    } else {
        // filename and orig_filename both take the caller's fileName, not a name from the server.
        UploadResponse(
            success = resp.success,
            download_url = resp.download_url,
            filename = fileName,
            orig_filename = fileName
        )
    }
}
