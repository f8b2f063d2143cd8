/*
 * Contract for driving a task, identified by taskId, through start, progress updates, then
 * completion or cancellation. Metadata defaults to an empty map.
 */
package com.calnolia.xtplushpaper.manager

/**
 * 进度跟踪能力契约。
 */
interface ProgressTrackable {
    fun startTask(
            taskId: String,
            taskType: GlobalProgressManager.TaskType,
            title: String,
            metadata: Map<String, Any> = emptyMap()
    )

    fun updateProgress(taskId: String, progress: Int, status: String)

    fun completeTask(taskId: String, success: Boolean, message: String)

    fun cancelTask(taskId: String)
}
