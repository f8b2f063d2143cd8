/*
 * Wraps LanReachabilityChecker.discoverViaSocketMdns with timing and logging, returning its IP
 * result unchanged; only cancellation is caught, logged and rethrown.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * 【任务B-mDNS】mDNS嗅探 e-paper.local
 */
internal suspend fun CoroutineScope.mdnsDeferred(timeoutMs: Long, context: Context): String? = try {
    val startTime = System.currentTimeMillis()
    Logger.i("LanReachabilityChecker", "🔌 [任务B-mDNS] 启动mDNS嗅探（目标e-paper.local，超时${timeoutMs}ms）")

    val result = LanReachabilityChecker.discoverViaSocketMdns(context, timeoutMs)
    val duration = System.currentTimeMillis() - startTime

    // An empty string is logged as not found but is still returned as is.
    if (!result.isNullOrEmpty()) {
        Logger.i("LanReachabilityChecker", "🔌 [任务B-mDNS] 完成，发现设备IP: $result，耗时: ${duration}ms")
    } else {
        Logger.w("LanReachabilityChecker", "🔌 [任务B-mDNS] 完成，未发现设备，耗时: ${duration}ms")
    }

    result
} catch (e: CancellationException) {
    // kotlinx's CancellationException aliases this java.util.concurrent type, so coroutine
    // cancellation lands here.
    Logger.w("LanReachabilityChecker", "🔌 [任务B-mDNS] 被取消")
    throw e
}
