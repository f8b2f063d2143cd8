/*
 * Records a pushed file's on-disk size in usage statistics. Any exception is logged and swallowed,
 * so the caller carries on.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.data.DownloadedFile
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File

internal suspend fun MainActivity.recordPushStatistics(file: DownloadedFile) {
    // 记录统计
    try {
        val localFile = File(file.filePath)
        // File.length() returns 0 for a missing file, and that 0 is still recorded.
        val fileSize = localFile.length()
        usageStatisticsManager.recordFilePush(fileSize)
        Logger.d(activityTag, "记录推送统计: 文件=${file.fileName}, 大小=${fileSize / 1024}KB")
    } catch (e: Exception) {
        Logger.e(activityTag, "记录推送统计失败", e)
    }
}
