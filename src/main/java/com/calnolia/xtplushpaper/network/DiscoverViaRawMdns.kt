package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun discoverViaRawMdns(context: Context): String? {
    // Any failure, including cancellation, is logged and becomes null.
    return runCatching { LanReachabilityChecker.sendMdnsQuery(context, "e-paper.local") }
        .onFailure { Logger.e("LanReachabilityChecker", "手写mDNS查询失败", it) }
        .getOrNull()
}
