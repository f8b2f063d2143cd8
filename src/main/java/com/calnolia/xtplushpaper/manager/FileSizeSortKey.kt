/*
 * Supplies a task's "fileSize" metadata as its sort key; a missing or non-Long value becomes
 * Long.MAX_VALUE, so it sorts last ascending.
 */
package com.calnolia.xtplushpaper.manager

/**
 * File-size sort key for TaskQueueManager.
 */
internal object FileSizeSortKey : (Pair<String, QueuedTask>) -> Comparable<*> {
    override fun invoke(pair: Pair<String, QueuedTask>): Comparable<*> {
        return (pair.second.metadata["fileSize"] as? Long) ?: Long.MAX_VALUE
    }
}
