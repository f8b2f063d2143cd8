/*
 * Holds running push totals, install and update timestamps and app version for usage reporting.
 * The class is immutable: addPushRecord and updateAppVersion return new instances built with
 * copy() and stamp lastUpdateTime with the current clock. Derived figures such as usage days,
 * sizes in KB or MB, averages and the shortened word count are computed on each call from the
 * stored totals, so they need no separate state. Fresh records should come from createInitial,
 * which starts every counter at zero.
 */
package com.calnolia.xtplushpaper.data

/**
 * 使用统计数据类
 */
data class UsageStatistics(
    /**
     * 首次安装时间（时间戳）
     */
    val firstInstallTime: Long,
    
    /**
     * 总推送次数
     */
    val totalPushCount: Int = 0,
    
    /**
     * 总推送文件大小（字节）
     */
    val totalPushSizeBytes: Long = 0,
    
    /**
     * 总推送文件字数
     */
    val totalPushWordCount: Long = 0,
    
    /**
     * 最后更新时间（时间戳）
     */
    val lastUpdateTime: Long = System.currentTimeMillis(),
    
    /**
     * 应用版本信息
     */
    val appVersion: String = "",
    
    /**
     * 应用版本代码
     */
    val appVersionCode: Int = 0
) {
    /**
     * 获取首次安装日期格式化
     */
    fun getFirstInstallTimeFormatted(): String {
        // Date.toString renders in the JVM default time zone with a fixed English pattern, so the
        // result is not localized.
        val date = java.util.Date(firstInstallTime)
        return date.toString()
    }
    
    /**
     * 获取最后更新日期格式化
     */
    fun getLastUpdateTimeFormatted(): String {
        val date = java.util.Date(lastUpdateTime)
        return date.toString()
    }
    
    /**
     * 获取使用天数
     */
    fun getUsageDays(): Long {
        // Integer division truncates to whole elapsed days, so 36 hours after install gives 1.
        val days = (System.currentTimeMillis() - firstInstallTime) / (1000 * 60 * 60 * 24)
        // A value of 0 gives 1 and a value of 1 gives 2, so the install day counts as day one.
        return if (days == 0L) 1L else days + 1 // 当天使用也算1天
    }
    
    /**
     * 获取总推送文件大小（KB）
     */
    fun getTotalPushSizeKB(): Double {
        // Uses binary kilobytes, so 2048 bytes gives 2.0.
        return totalPushSizeBytes / 1024.0
    }
    
    /**
     * 获取总推送文件大小（MB）
     */
    fun getTotalPushSizeMB(): Double {
        return totalPushSizeBytes / (1024.0 * 1024.0)
    }
    
    /**
     * 获取平均每次推送文件大小（KB）
     */
    fun getAveragePushSizeKB(): Double {
        // With no pushes this returns 0.0 instead of dividing by zero, which would yield NaN for a
        // Double.
        return if (totalPushCount > 0) {
            getTotalPushSizeKB() / totalPushCount
        } else {
            0.0
        }
    }
    
    /**
     * 获取平均每次推送文件字数
     */
    fun getAveragePushWordCount(): Double {
        return if (totalPushCount > 0) {
            totalPushWordCount.toDouble() / totalPushCount
        } else {
            0.0
        }
    }
    
    /**
     * 获取格式化的总字数（支持万字单位）
     */
    fun getTotalPushWordCountFormatted(): String {
        return when {
            // Integer division truncates, so 25300 words shows as "2万" and 1999 shows as "1千".
            totalPushWordCount >= 10000 -> "${totalPushWordCount / 10000}万"
            totalPushWordCount >= 1000 -> "${totalPushWordCount / 1000}千"
            else -> "$totalPushWordCount"
        }
    }
    
    /**
     * 添加新的推送记录
     */
    fun addPushRecord(fileSizeBytes: Long, wordCount: Long = 0): UsageStatistics {
        // The receiver is left unchanged, so callers must keep and store the returned instance.
        return copy(
            totalPushCount = totalPushCount + 1,
            totalPushSizeBytes = totalPushSizeBytes + fileSizeBytes,
            totalPushWordCount = totalPushWordCount + wordCount,
            lastUpdateTime = System.currentTimeMillis()
        )
    }
    
    /**
     * 更新应用版本信息
     */
    fun updateAppVersion(version: String, versionCode: Int): UsageStatistics {
        // A version change also refreshes lastUpdateTime, even though no push happened.
        return copy(
            appVersion = version,
            appVersionCode = versionCode,
            lastUpdateTime = System.currentTimeMillis()
        )
    }
    
    companion object {
        /**
         * 创建初始统计数据
         */
        fun createInitial(
            version: String = "",
            versionCode: Int = 0
        ): UsageStatistics {
            // A single reading of the clock makes firstInstallTime and lastUpdateTime equal on
            // creation.
            val now = System.currentTimeMillis()
            return UsageStatistics(
                firstInstallTime = now,
                totalPushCount = 0,
                totalPushSizeBytes = 0,
                totalPushWordCount = 0,
                lastUpdateTime = now,
                appVersion = version,
                appVersionCode = versionCode
            )
        }
    }
}
