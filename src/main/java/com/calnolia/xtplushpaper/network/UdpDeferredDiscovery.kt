/*
 * Calls LanReachabilityChecker.discoverViaUdpBroadcast and passes its device info or null straight
 * through. It logs the start, whether a device was found, and the elapsed time.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CancellationException

private const val TAG = "LanReachabilityChecker"

// UDP 广播发现（带日志）
internal suspend fun discoverUdpDevice(timeoutMs: Long, context: Context): LanReachabilityChecker.UdpDeviceInfo? {
    val taskStartTime = System.currentTimeMillis()
    Logger.i(TAG, "📡 [任务A-UDP] 启动UDP广播监听（端口8888，超时${timeoutMs}ms）")

    return try {
        val result = LanReachabilityChecker.discoverViaUdpBroadcast(context, timeoutMs)
        val taskDuration = System.currentTimeMillis() - taskStartTime
        if (result != null) {
            Logger.i(TAG, "📡 [任务A-UDP] 完成，发现设备，耗时: ${taskDuration}ms")
        } else {
            Logger.w(TAG, "📡 [任务A-UDP] 完成，未发现设备，耗时: ${taskDuration}ms")
        }
        result
    } catch (e: CancellationException) {
        Logger.w(TAG, "📡 [任务A-UDP] 被取消")
        throw e
    }
}
