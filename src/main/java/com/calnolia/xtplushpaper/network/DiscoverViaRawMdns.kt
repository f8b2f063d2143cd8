package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun discoverViaRawMdns(context: Context): String? {
    // Any failure other than cancellation is logged and becomes null; cancellation propagates.
    return runCatching { LanReachabilityChecker.sendMdnsQuery(context, "e-paper.local") }
        .onFailure { if (it is CancellationException) throw it; Logger.e("LanReachabilityChecker", "手写mDNS查询失败", it) }
        .getOrNull()
}
