/*
 * Holds a downloaded file's name, path, byte size and millisecond timestamp, and turns size and
 * time into display strings or checks the path on disk.
 */
package com.calnolia.xtplushpaper.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 已下载文件信息
 */
data class DownloadedFile(
    val fileName: String,           // 文件名
    val filePath: String,           // 文件路径
    val fileSize: Long,             // 文件大小（字节）
    val downloadTime: Long          // 下载时间（时间戳）
) {
    /**
     * 获取格式化的文件大小
     */
    fun getFormattedSize(): String {
        // Units step by 1024 with one decimal, e.g. 1536 bytes fails the first test and passes the
        // second, giving 1.5KB.
        return when {
            fileSize < 1024 -> "${fileSize}B"
            fileSize < 1024 * 1024 -> "${(fileSize / 1024.0).format(1)}KB"
            fileSize < 1024 * 1024 * 1024 -> "${(fileSize / (1024.0 * 1024)).format(1)}MB"
            else -> "${(fileSize / (1024.0 * 1024 * 1024)).format(1)}GB"
        }
    }
    
    /**
     * 获取格式化的下载时间
     */
    fun getFormattedDate(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // Date reads downloadTime as epoch milliseconds.
        return sdf.format(Date(downloadTime))
    }
    
    /**
     * 检查文件是否存在
     */
    fun exists(): Boolean {
        return File(filePath).exists()
    }
    
    /**
     * The default locale sets the decimal separator, so some devices show 1,5KB.
     */
    private fun Double.format(digits: Int) = "%.${digits}f".format(this)
}
