/*
 * Suspends while collecting each active-task map into GlobalProgressMapCollector, which logs the
 * map and updates the progress UI.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.manager.GlobalProgressManager

internal suspend fun MainActivity.collectActiveTasks(
    progressManager: GlobalProgressManager
) {
    progressManager.activeTasksFlow.collect(GlobalProgressMapCollector(this))
}
