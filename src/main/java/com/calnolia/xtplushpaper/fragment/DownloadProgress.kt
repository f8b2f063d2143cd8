/*
 * Acts as the byte-count progress callback for one download task. Each call turns the counts into
 * a percentage and a localized message, then forwards both, with the raw counts, to
 * GlobalProgressManager under currentTaskId.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import kotlin.jvm.internal.Ref

/**
 * 下载进度
 */
internal class DownloadProgress(
    val fragment: FileManagerFragmentV2,
    val context: Context,
    val isFirstProgress: Ref.BooleanRef,
    val progressManager: GlobalProgressManager,
    val currentTaskId: String
) : (Long, Long) -> Unit {
    override fun invoke(bytesReadLong: Long, totalBytesReadLong: Long) {
        val currentProgress = bytesReadLong
        // The first argument is read as bytes so far and the second as the total; 512 of 2048
        // gives 25, and coerceIn caps 3000 of 2000 at 100.
        val totalProgress = totalBytesReadLong
        
        // 总大小未知时显示固定的 50%
        val progress = if (totalProgress > 0) {
            ((currentProgress.toFloat() / totalProgress) * 100).toInt().coerceIn(0, 100)
        } else {
            50
        }
        
        val message = if (totalProgress > 0) {
            val current = fragment.formatFileSize(currentProgress)
            val total = fragment.formatFileSize(totalProgress)
            context.getString(R.string.file_manager_progress_downloading) + " $progress% ($current / $total)"
        } else {
            val current = fragment.formatFileSize(currentProgress)
            context.getString(R.string.file_manager_progress_downloading) + " ($current)"
        }
        
        // Clears the shared flag on the first call; later calls leave it false.
        if (isFirstProgress.element) {
            isFirstProgress.element = false
        }
        
        progressManager.updateDownloadProgress(currentTaskId, progress, message, currentProgress, totalProgress)
    }
}
