/*
 * Collector that hands each queue-statistics emission straight to updateQueueStatsUI, with no
 * filtering or logging of its own.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.manager.GlobalProgressManager

import kotlinx.coroutines.flow.FlowCollector

internal class GlobalProgressQueueStatsCollector(
    private val activity: MainActivity
) : FlowCollector<GlobalProgressManager.TaskQueueStats> {
    override suspend fun emit(stats: GlobalProgressManager.TaskQueueStats) {
        activity.updateQueueStatsUI(stats)
    }
}
