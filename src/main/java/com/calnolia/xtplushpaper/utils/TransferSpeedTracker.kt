/*
 * Converts a growing byte total into bytes per second since the last accepted sample, timed with
 * SystemClock.elapsedRealtime from construction.
 */
package com.calnolia.xtplushpaper.utils

import android.os.SystemClock

class TransferSpeedTracker {
    private var lastTimestamp: Long = SystemClock.elapsedRealtime()
    private var lastBytes = 0L

    fun update(currentBytes: Long): Long {
        val now = SystemClock.elapsedRealtime()
        val timeDiff = now - lastTimestamp
        val bytesDiff = currentBytes - lastBytes

        // 仅在有效采样时更新基准值，否则保留上次的基准继续累计
        if (timeDiff > 0 && bytesDiff >= 0) {
            // For example, 50 000 new bytes over 250 ms gives 200 000 B/s.
            val speedBps = (bytesDiff * 1000) / timeDiff
            lastBytes = currentBytes
            lastTimestamp = now
            return speedBps
        }
        return 0L
    }
}
