/*
 * A suspend function object that hands each queue event to the manager's handleQueueEvent and
 * always returns null, so it never yields a follow-up event.
 */
package com.calnolia.xtplushpaper.manager

/**
 * Queue event handler for TaskQueueManager.
 */
internal class QueueEventHandler(
    private val manager: TaskQueueManager
) : suspend (TaskQueueManager.TaskQueueEvent) -> TaskQueueManager.TaskQueueEvent? {
    override suspend fun invoke(event: TaskQueueManager.TaskQueueEvent): TaskQueueManager.TaskQueueEvent? {
        manager.handleQueueEvent(event)
        return null
    }
}
