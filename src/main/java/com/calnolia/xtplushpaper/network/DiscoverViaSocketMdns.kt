/*
 * Asks queryEsp32DeviceViaSocket for a host within timeoutMs; any thrown failure, cancellation
 * included, becomes null, and only non-cancellation failures are logged.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CancellationException

internal suspend fun discoverViaSocketMdns(context: Context, timeoutMs: Long): String? {
    return runCatching { LanReachabilityChecker.queryEsp32DeviceViaSocket(context, timeoutMs) }
        .onFailure { if (it !is CancellationException) Logger.e("LanReachabilityChecker", "Socket mDNS查询失败", it) }
        .getOrNull()
}
