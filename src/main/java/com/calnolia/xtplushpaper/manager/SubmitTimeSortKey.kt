/*
 * Uses a queued task's submitTime as its sort key, so an ascending sort lists earlier submissions
 * first.
 */
package com.calnolia.xtplushpaper.manager

/**
 * Submit-time sort key for TaskQueueManager.
 */
internal object SubmitTimeSortKey : (Pair<String, QueuedTask>) -> Comparable<*> {
    override fun invoke(pair: Pair<String, QueuedTask>): Comparable<*> {
        return pair.second.submitTime
    }
}
