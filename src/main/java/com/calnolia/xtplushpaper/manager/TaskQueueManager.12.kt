package com.calnolia.xtplushpaper.manager

/**
 * Task queue manager: the event types emitted by the task queue and
 * the parameter holder used to submit a task.
 */
class TaskQueueManager {

    /**
     * Sealed, so a when over these events can cover every subtype without an else branch, and
     * adding a subtype makes such a when incomplete until it is handled. Shutdown carries no data
     * and is a single instance, so matching it with is or == gives the same result.
     */
    sealed class TaskQueueEvent {
        /** A task was added to the queue. */
        data class TaskAdded(val task: QueuedTask) : TaskQueueEvent()
        /** A task was removed from the queue. */
        data class TaskRemoved(val taskId: String) : TaskQueueEvent()
        /** Concurrency slots became available. */
        data class SlotAvailable(val availableSlots: Int) : TaskQueueEvent()
        /** The queue manager is shutting down. */
        object Shutdown : TaskQueueEvent()
    }

    // ============================================================================
    // TASK SUBMISSION PARAMETERS
    // ============================================================================

    /**
     * Parameters for task submission.
     */
    data class TaskSubmissionParams(
        val taskType: GlobalProgressManager.TaskType,
        val title: String,
        val priority: TaskPriority = TaskPriority.NORMAL,
        val maxRetries: Int = 2,
        val retryDelayMs: Long = 2000L,
        val dependsOn: List<String> = emptyList(),
        val metadata: Map<String, Any> = emptyMap(),
        val requiresBackendPhase: Boolean = false,
        val backendOperation: (suspend (taskId: String) -> Boolean)? = null,
        val disconnectOnHotspot: Boolean = true,
        val operation: suspend (taskId: String) -> Boolean
    )
}
