/*
 * Comparator function that sets the order of queued tasks when they are sorted.
 */
package com.calnolia.xtplushpaper.manager

// 按优先级降序、提交时间升序比较
internal object DebugQueuePriorities : (QueuedTask, QueuedTask) -> Int {
    override fun invoke(first: QueuedTask, second: QueuedTask): Int =
        if (first.priority != second.priority) {
            // The arguments are swapped so a higher priority sorts first, e.g. priority 5 before
            // priority 2.
            second.priority.compareTo(first.priority)
        } else {
            // When priorities are equal, the task with the earlier submitTime comes first.
            first.submitTime.compareTo(second.submitTime)
        }
}
