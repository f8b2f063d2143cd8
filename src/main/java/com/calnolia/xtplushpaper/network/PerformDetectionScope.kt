/*
 * Runs performDetectionCoroutine inside coroutineScope, so any children it launches finish, or are
 * cancelled on failure, before the result returns.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import kotlinx.coroutines.coroutineScope

private suspend fun performDetectionScope(
        startTime: Long,
        timeoutMs: Long,
        context: Context
    ): LanReachabilityChecker.EndpointResult = coroutineScope {
        performDetectionCoroutine(
            startTime = startTime,
            timeoutMs = timeoutMs,
            context = context
        )
    }
