/*
 * Collector for the active-task map: each emission is logged as a task count, then one line per
 * task, and the whole map is passed to updateGlobalProgressUI.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.flow.FlowCollector

internal class GlobalProgressMapCollector(
    private val activity: MainActivity
) : FlowCollector<Map<String, GlobalProgressManager.TaskProgress>> {
    override suspend fun emit(tasks: Map<String, GlobalProgressManager.TaskProgress>) {
        Logger.d(activity.activityTag, "🔥 收到任务更新: ${tasks.size} 个任务")
        // Each line shows the id, state, progress percent and title; an empty map logs only the
        // count.
        tasks.forEach { (id, progress) ->
            Logger.d(
                activity.activityTag,
                "  - $id: ${progress.state}, ${progress.progress}%, ${progress.title}"
            )
        }
        activity.updateGlobalProgressUI(tasks)
    }
}
