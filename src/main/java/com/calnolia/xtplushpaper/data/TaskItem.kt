/*
 * Task record whose id and creation time are generated when not given; each priority maps to a
 * display label and a hex colour string.
 */
package com.calnolia.xtplushpaper.data

import java.util.UUID

// 任务数据类
data class TaskItem(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val isCompleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
        val priority: TaskPriority = TaskPriority.NORMAL
) {
        enum class TaskPriority { LOW, NORMAL, HIGH }

    // 获取优先级显示文本
    fun getPriorityText(): String {
        // Both mappers use exhaustive when expressions, so a new priority value will not compile
        // until both are updated.
        return when (priority) {
            TaskPriority.LOW -> "低"
            TaskPriority.NORMAL -> "普通"
            TaskPriority.HIGH -> "高"
        }
    }

    // 获取优先级颜色
    fun getPriorityColor(): String {
        return when (priority) {
            TaskPriority.LOW -> "#8E8E93"
            TaskPriority.NORMAL -> "#007AFF"
            TaskPriority.HIGH -> "#FF3B30"
        }
    }
}
