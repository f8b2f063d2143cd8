package com.calnolia.xtplushpaper.manager

/** Queue status snapshot. */
data class QueueStatus(
        val queuedTaskCount: Int,
        val runningTaskCount: Int,
        val maxConcurrentTasks: Int
)
