/*
 * Collects queue statistics and drops null emissions, so GlobalProgressQueueStatsCollector only
 * receives non-null values to pass to the queue-stats UI.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun MainActivity.collectQueueStats(
    progressManager: GlobalProgressManager
) {
    progressManager.taskQueueStatsFlow.filterNotNull().collect(GlobalProgressQueueStatsCollector(this))
}
