/*
 * Predicate matching queued tasks whose taskId string equals the stored taskId.
 */
package com.calnolia.xtplushpaper.manager

/**
 * 匹配指定 taskId 的任务
 */
internal class CancelTaskRemoved(
    private val taskId: String,
) : (QueuedTask) -> Boolean {
    override fun invoke(task: QueuedTask): Boolean = task.taskId == taskId
}
