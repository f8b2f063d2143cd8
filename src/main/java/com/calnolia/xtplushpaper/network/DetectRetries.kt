/*
 * Runs the LAN detection up to twice and returns the first Success at once. After a failed first
 * attempt it waits 1500 ms, and there is no wait after the final attempt.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.delay

/**
 * 检测重试包装：最多执行2次 performDetection，失败后间隔1500ms重试
 */
internal suspend fun detectWithRetries(context: Context, timeoutMs: Long): LanReachabilityChecker.EndpointResult {
    var lastFailure: LanReachabilityChecker.EndpointResult.Failure? = null
    repeat(2) { attempt ->
        val result = LanReachabilityChecker.performDetection(context, timeoutMs)
        if (result is LanReachabilityChecker.EndpointResult.Success) return result
        lastFailure = result as? LanReachabilityChecker.EndpointResult.Failure
        if (attempt < 1) {
            Logger.w("LanReachabilityChecker", "⚠️ LAN检测第${attempt + 1}次失败，1500ms后重试")
            delay(1500)
        }
    }
    // Falls back to resolve_failed when the last result was neither Success nor Failure.
    return lastFailure ?: LanReachabilityChecker.EndpointResult.Failure("resolve_failed")
}
