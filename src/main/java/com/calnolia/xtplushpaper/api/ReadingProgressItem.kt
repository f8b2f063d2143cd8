/*
 * Records reading time for one book, with display fields derived from the seconds count. Calling
 * create fills every derived field through TimeFormatUtils, while calling the constructor directly
 * leaves the formatted text and description empty and progress at zero unless they are passed in.
 */
package com.calnolia.xtplushpaper.api

import android.content.Context
import com.calnolia.xtplushpaper.utils.TimeFormatUtils

data class ReadingProgressItem(
    val bookName: String,           // 书籍名称
    val readTimeSeconds: Long,      // 阅读秒数
    val readTimeMinutes: Long,      // 阅读分钟数
    val lastReadTime: Long,         // 最后阅读时间戳
    val readTimeFormatted: String = "",      // 格式化的阅读时间
    val readTimeDescription: String = "",     // 阅读时间描述
    val readProgress: Int = 0       // 阅读进度
) {
    companion object {
        /**
         * 创建阅读进度项目，自动计算格式化字段
         */
        fun create(
            context: Context,
            bookName: String,
            readTimeSeconds: Long,
            lastReadTime: Long
        ): ReadingProgressItem {
            // Integer division truncates, so 150 seconds gives 2 minutes and 59 seconds gives 0.
            val readTimeMinutes = readTimeSeconds / 60
            val readTimeFormatted = TimeFormatUtils.formatReadTime(readTimeSeconds)
            // Only the description uses the Context, which is why create requires one.
            val readTimeDescription = TimeFormatUtils.getReadTimeDescription(context, readTimeSeconds)
            val readProgress = TimeFormatUtils.calculateReadProgress(readTimeSeconds)
            
            return ReadingProgressItem(
                bookName = bookName,
                readTimeSeconds = readTimeSeconds,
                readTimeMinutes = readTimeMinutes,
                lastReadTime = lastReadTime,
                readTimeFormatted = readTimeFormatted,
                readTimeDescription = readTimeDescription,
                readProgress = readProgress
            )
        }
    }
}
