/*
 * Callback object for the hotspot disconnect result that logs success or failure, then refreshes
 * the global progress UI from the current task map.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

internal class CloseAllTasksHotspotCallback(
    private val activity: MainActivity
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        // Both outcomes run on the UI thread and refresh the progress UI; only the log level
        // differs.
        activity.runOnUiThread {
            if (success) {
                Logger.d(activity.activityTag, "✅ 热点已断开")
            } else {
                Logger.w(activity.activityTag, "⚠️ 断开热点失败: $message")
            }

            val progressManager = GlobalProgressManager.getInstance(activity)
            // Reads one snapshot of the flow's current value instead of collecting it.
            val tasks = progressManager.activeTasksFlow.value
            activity.updateGlobalProgressUI(tasks)
        }
    }
}
