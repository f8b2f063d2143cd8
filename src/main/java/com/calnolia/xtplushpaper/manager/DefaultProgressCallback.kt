/*
 * Answers each of the four overridden progress events by writing only a debug log line, and it is
 * open so that subclasses can override just the events they need.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 默认进度回调实现
 */
open class DefaultProgressCallback : ProgressCallback {
    override fun onTaskStart(taskId: String, taskType: GlobalProgressManager.TaskType, title: String) {
        // The task type is logged by its displayName.
        Logger.d("ProgressCallback", "任务开始: $taskId, 类型: ${taskType.displayName}, 标题: $title")
    }
    
    override fun onProgressUpdate(taskId: String, progress: Int, status: String) {
        Logger.d("ProgressCallback", "进度更新: $taskId, 进度: $progress%, 状态: $status")
    }
    
    override fun onTaskComplete(taskId: String, success: Boolean, message: String) {
        Logger.d("ProgressCallback", "任务完成: $taskId, 成功: $success, 消息: $message")
    }
    
    override fun onTaskCancelled(taskId: String) {
        Logger.d("ProgressCallback", "任务取消: $taskId")
    }
}
