/*
 * Stateless helpers that turn second counts into duration text, reading-state labels and rough
 * progress percentages, and parse compact strings like "2h30m" back into seconds. Every split into
 * days, hours, minutes and seconds uses integer division and remainder by 86400, 3600 and 60. Some
 * variants build Chinese text directly, while others format through string resources given a
 * Context, so the output language depends on which one is called.
 */
package com.calnolia.xtplushpaper.utils

import android.content.Context
import com.calnolia.xtplushpaper.R

/**
 * 时间格式化工具类
 */
object TimeFormatUtils {

    private const val TAG = "TimeFormatUtils"

    /**
     * 格式化阅读时长（秒转换为时分秒格式）
     * @param seconds 阅读时长（秒）
     * @return 格式化后的字符串，例如：1分30秒、2小时15分0秒、1天3小时20分0秒
     */
    fun formatReadTime(seconds: Long): String {
        // Negative input falls into the first branch, e.g. -5 gives "-5秒". Example: 3725 gives
        // 1小时2分5秒.
        return when {
            seconds < 60 -> {
                "${seconds}秒"
            }
            seconds < 3600 -> {
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60
                "${minutes}分${remainingSeconds}秒"
            }
            seconds < 86400 -> {
                val hours = seconds / 3600
                val remainingMinutes = (seconds % 3600) / 60
                val remainingSeconds = seconds % 60
                "${hours}小时${remainingMinutes}分${remainingSeconds}秒"
            }
            else -> {
                val days = seconds / 86400
                val remainingHours = (seconds % 86400) / 3600
                val remainingMinutes = (seconds % 3600) / 60
                val remainingSeconds = seconds % 60
                "${days}天${remainingHours}小时${remainingMinutes}分${remainingSeconds}秒"
            }
        }
    }

    /**
     * 格式化阅读时长（分钟转换为时分秒格式）
     * @param minutes 阅读时长（分钟）
     * @return 格式化后的字符串
     */
    fun formatReadTimeFromMinutes(minutes: Long): String {
        // Multiplying by 60 can overflow Long for extremely large minute counts.
        return formatReadTime(minutes * 60)
    }

    /**
     * 格式化总阅读时长（使用字符串资源，支持国际化）
     * @param context 上下文
     * @param totalSeconds 总阅读时长（秒）
     * @return 格式化后的字符串
     */
    fun formatTotalReadTime(context: Context, totalSeconds: Long): String {
        // Uses the same thresholds as formatReadTime; the Long parts are passed as format
        // arguments to the resource strings.
        return if (totalSeconds < 60) {
            context.getString(R.string.read_time_format_seconds, totalSeconds)
        } else if (totalSeconds < 3600) {
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            context.getString(R.string.read_time_format_minutes_seconds, minutes, seconds)
        } else if (totalSeconds < 86400) {
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60
            context.getString(R.string.read_time_format_hours_minutes_seconds, hours, minutes, seconds)
        } else {
            val days = totalSeconds / 86400
            val hours = (totalSeconds % 86400) / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60
            context.getString(R.string.read_time_format_days_hours_minutes_seconds, days, hours, minutes, seconds)
        }
    }

    /**
     * 格式化阅读时长（简短版本）
     * @param seconds 阅读时长（秒）
     * @return 简短格式，例如：45s、30m、2h、1d
     */
    fun formatReadTimeShort(seconds: Long): String {
        // Truncates rather than rounds: 119 gives "1m" and 7199 gives "1h".
        return when {
            seconds < 60 -> "${seconds}s"
            seconds < 3600 -> "${seconds / 60}m"
            seconds < 86400 -> "${seconds / 3600}h"
            else -> "${seconds / 86400}d"
        }
    }

    /**
     * 格式化阅读时长（详细版本）
     * @param seconds 阅读时长（秒）
     * @return 详细格式，例如：1天2小时30分钟、5分钟45秒（超过一天时不显示秒）
     */
    fun formatReadTimeDetailed(seconds: Long): String {
        // Example: 90061 splits into 1 day, 1 hour, 1 minute and 1 second.
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        val parts = mutableListOf<String>()
        if (days > 0) parts.add("${days}天")
        if (hours > 0) parts.add("${hours}小时")
        if (minutes > 0) parts.add("${minutes}分钟")
        // Seconds are dropped once any days exist, so 90061 becomes 1天1小时1分钟. Zero-valued parts
        // are always omitted.
        if (secs > 0 && days == 0L) parts.add("${secs}秒")

        // When every part is zero, e.g. for input 0, the result is "0秒".
        return parts.joinToString("").ifEmpty { "0秒" }
    }

    /**
     * 获取阅读时长描述（用于书籍状态显示，使用字符串资源，支持国际化）
     * @param context 上下文
     * @param seconds 阅读时长（秒）
     * @return 描述字符串
     */
    fun getReadTimeDescription(context: Context, seconds: Long): String {
        // The bands are under 1, 5, 30, 60 and 120 minutes, then 2 hours or more.
        return when {
            seconds < 60 -> context.getString(R.string.read_time_just_started)
            seconds < 300 -> context.getString(R.string.read_time_starting)
            seconds < 1800 -> context.getString(R.string.read_time_in_progress)
            seconds < 3600 -> context.getString(R.string.read_time_long)
            seconds < 7200 -> context.getString(R.string.read_time_deep)
            else -> context.getString(R.string.read_time_very_long)
        }
    }

    /**
     * 获取阅读时长描述（用于书籍状态显示，已废弃，建议使用带Context的方法以支持国际化）
     * @param seconds 阅读时长（秒）
     * @return 描述字符串
     */
    @Deprecated("请使用 getReadTimeDescription(context, seconds) 版本以支持国际化")
    fun getReadTimeDescription(seconds: Long): String {
        return when {
            seconds < 60 -> "刚刚开始"
            seconds < 300 -> "刚开始阅读"
            seconds < 1800 -> "阅读进行中"
            seconds < 3600 -> "阅读较长时间"
            seconds < 7200 -> "深度阅读"
            else -> "长时间阅读"
        }
    }

    /**
     * 计算阅读进度
     * @param readTimeSeconds 阅读时长（秒）
     * @param totalTimeSeconds 总阅读时长（秒，可选）
     * @return 进度百分比（0-100）
     */
    fun calculateReadProgress(readTimeSeconds: Long, totalTimeSeconds: Long? = null): Int {
        // Example: 450 of 1800 seconds gives 25. Reading time beyond the total is clamped to 100,
        // and a null or non-positive total falls through to the stepped estimate.
        return if (totalTimeSeconds != null && totalTimeSeconds > 0) {
            // 如果提供了总时长，根据比例计算
            ((readTimeSeconds * 100) / totalTimeSeconds).toInt().coerceIn(0, 100)
        } else {
            // 如果没有提供总时长，根据阅读时长估算
            when {
                readTimeSeconds < 300 -> 5  // 5分钟以下，很可能还在开始阶段
                readTimeSeconds < 1800 -> 20  // 30分钟以下，进度较低
                readTimeSeconds < 3600 -> 40  // 1小时以下，进度中等
                readTimeSeconds < 7200 -> 60  // 2小时以下，进度较高
                readTimeSeconds < 14400 -> 80  // 4小时以下，进度很高
                else -> 100  // 4小时以上，可能快读完了
            }
        }
    }

    /**
     * 从字符串解析时间（反向解析）
     * @param timeString 时间字符串，例如：1d3h20m15s、2h30m、90m、3600s
     * @return 总秒数
     */
    fun parseTimeString(timeString: String): Long {
        // Blank input returns 0 without running the regex.
        if (timeString.isBlank()) return 0

        return try {
            // findAll skips text that doesn't match, so "2h x30m" gives 9000. Only lowercase units
            // are recognised, and a bare "90" with no unit gives 0.
            val pattern = Regex("""(\d+)([dhms])""")
            val matches = pattern.findAll(timeString)
            
            var totalSeconds = 0L
            for (match in matches) {
                // A digit run too long for Long throws NumberFormatException; the catch below logs
                // it and returns 0.
                val value = match.groupValues[1].toLong()
                val unit = match.groupValues[2]
                
                totalSeconds += when (unit) {
                    "d" -> value * 86400
                    "h" -> value * 3600
                    "m" -> value * 60
                    "s" -> value
                    else -> 0L
                }
            }
            
            totalSeconds
        } catch (e: Exception) {
            Logger.e(TAG, "解析时间字符串失败: $timeString", e)
            0
        }
    }
}
