/*
 * Four priority levels whose integer value rises from 0 (LOW) to 3 (URGENT).
 */
package com.calnolia.xtplushpaper.manager

/**
 * 任务优先级
 */
enum class TaskPriority(val value: Int) {
    LOW(0),
    NORMAL(1),
    HIGH(2),
    URGENT(3)
}
