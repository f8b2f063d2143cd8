/*
 * Forwards upload progress to an optional detailed callback and to an optional whole-percent
 * callback.
 */
package com.calnolia.xtplushpaper.api

internal class FileRequestBodyProgress(
    private val onProgressWithDetails: ((Long, Long, Long) -> Unit)?,
    private val onProgress: ((Int) -> Unit)?
) : (Long, Long, Long) -> Unit {
    override fun invoke(writtenBytes: Long, totalBytes: Long, contentLength: Long) {
        // 使用详细进度回调
        onProgressWithDetails?.invoke(writtenBytes, totalBytes, contentLength)

        // 使用简单进度回调
        val progress = (writtenBytes.toFloat() / totalBytes * 100).toInt()
        onProgress?.invoke(progress)
    }
}
