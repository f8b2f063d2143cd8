/*
 * Reply holding success, message, sync time, merged statistics and conflict resolution details.
 */
package com.calnolia.xtplushpaper.api

data class SyncResponse(
    val success: Boolean,
    val message: String,
    val syncTime: Long,
    val mergedStatistics: String,      // 合并后的统计数据
    val hasConflict: Boolean,          // 是否发生冲突
    val conflictResolution: String     // 冲突解决方式
)
