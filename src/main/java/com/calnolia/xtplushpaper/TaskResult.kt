package com.calnolia.xtplushpaper

/**
 * 云端任务处理结果（CloudTaskProcessor.process 的返回值）
 *
 * Success: resultUrl is the converted file (a file:// path when it was already downloaded),
 * sourceUrl the uploaded original, savePath the path on the reader.
 */
sealed class TaskResult {
    data class Success(
        val resultUrl: String,
        val sourceUrl: String? = null,
        val metadata: Map<String, Any>,
        val savePath: String? = null
    ) : TaskResult()

    data class Failure(
        val message: String,
        val exception: Throwable? = null
    ) : TaskResult()
}
