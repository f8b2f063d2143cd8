package com.calnolia.xtplushpaper.manager

/**
 * 任务统计
 */
data class TaskStatistics(
    val totalCount: Int,
    val completedCount: Int,
    val pendingCount: Int,
    val completionRate: Int
)
