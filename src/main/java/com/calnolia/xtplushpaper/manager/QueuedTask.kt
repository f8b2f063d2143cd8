package com.calnolia.xtplushpaper.manager

/**
 * 队列中的任务
 */
data class QueuedTask(
    val taskId: String,
    val taskType: GlobalProgressManager.TaskType,
    val title: String,
    val priority: TaskPriority,
    val maxRetries: Int,
    val retryDelayMs: Long,
    val metadata: Map<String, Any>,
    val operation: suspend (String) -> Boolean,
    val submitTime: Long,
    // 是否需要后端补服阶段
    val requiresBackendPhase: Boolean = false,
    // 后端补服操作（可选）
    val backendOperation: (suspend (String) -> Boolean)? = null,
    // 完成后是否断开热点
    val disconnectAfterHotspot: Boolean = true,
    // 是否已经完成后端补服
    var backendCompleted: Boolean = false
)
