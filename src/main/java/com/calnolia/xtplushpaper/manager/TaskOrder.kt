/*
 * Orders tasks by higher priority first, then by earlier submitTime. For example, priorities 5 and
 * 3 give 3.compareTo(5) < 0, so 5 comes first.
 */
package com.calnolia.xtplushpaper.manager

/**
 * Task ordering comparator for TaskQueueManager.
 */
internal object TaskOrder : (QueuedTask, QueuedTask) -> Int {
    override fun invoke(a: QueuedTask, b: QueuedTask): Int {
        return if (a.priority != b.priority) {
            b.priority.compareTo(a.priority)
        } else {
            a.submitTime.compareTo(b.submitTime)
        }
    }
}
