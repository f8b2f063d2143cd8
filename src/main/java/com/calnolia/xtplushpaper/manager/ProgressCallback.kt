/*
 * Listener for task start, progress updates and completion. Cancellation has an empty default, so
 * implementers may skip it.
 */
package com.calnolia.xtplushpaper.manager

/**
 * 进度回调接口
 */
interface ProgressCallback {
    fun onTaskStart(taskId: String, taskType: GlobalProgressManager.TaskType, title: String)
    fun onProgressUpdate(taskId: String, progress: Int, status: String)
    fun onTaskComplete(taskId: String, success: Boolean, message: String)
    fun onTaskCancelled(taskId: String) {}
}
