/*
 * Checks a BookStore download link and returns it unchanged as both the result and source URL,
 * without any network access. It only derives a file name and asks DevicePathManager for the save
 * path, reporting 0 and then 100 progress.
 */
package com.calnolia.xtplushpaper.processors

import com.calnolia.xtplushpaper.utils.DevicePathManager

/**
 * BookStore源处理逻辑
 */
internal fun processBookStoreSource(
    sourceData: Any?,
    progressCallback: (Int, String) -> Unit,
    metadata: Map<String, Any>,
    processor: com.calnolia.xtplushpaper.processors.OtherTaskProcessors.BookStoreTaskProcessor
): com.calnolia.xtplushpaper.TaskResult {
    val rawUrl = sourceData as? String
    if (rawUrl.isNullOrBlank()) {
        return com.calnolia.xtplushpaper.TaskResult.Failure("下载链接为空")
    }
    val url = rawUrl.trim()
    if (!(url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))) {
        return com.calnolia.xtplushpaper.TaskResult.Failure("链接格式无效")
    }

    progressCallback(0, "")
    val fileName = (metadata["filename"] as? String).orEmpty().ifBlank {
        val ext = url.substringAfterLast('.').takeIf { it.length in 1..5 && '/' !in it }
        "book" + (ext?.let { ".$it" } ?: "")
    }
    // 获取设备保存路径
    val savePath = DevicePathManager.getDeviceSavePath(
        processor.taskType,
        metadata,
        fileName
    )
    progressCallback(100, "")
    return com.calnolia.xtplushpaper.TaskResult.Success(
        resultUrl = url,
        sourceUrl = url,
        metadata = mapOf("filename" to fileName),
        savePath = savePath
    )
}
