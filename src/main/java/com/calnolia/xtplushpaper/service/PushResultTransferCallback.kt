/*
 * Handles push transfer callbacks carrying bytes sent, total and speed. When a task id exists, the
 * raw stats go to the service's progress manager under the PUSH phase with the fixed status text.
 * The byte counts are also turned into a whole-number percentage for the optional listener.
 */
package com.calnolia.xtplushpaper.service

import com.calnolia.xtplushpaper.manager.GlobalProgressManager

/**
 * 推送传输回调 (bytes, total, speed)：
 * 存在 taskId 时写入进度管理器；回调推送进度百分比。
 */
internal class PushResultTransferCallback(
    private val taskId: String?,
    private val onProgress: ((Int) -> Unit)?,
    private val service: UnifiedBackgroundService,
    private val pushStatus: String
) : (Long, Long, Long) -> Unit {
    override fun invoke(bytes: Long, total: Long, speed: Long) {
        // Without a task id the stats have no key, so only the percentage is forwarded.
        if (taskId != null) {
            service.progressManager.updateTransferStats(
                taskId,
                GlobalProgressManager.TransferPhase.PUSH,
                bytes,
                total,
                speed,
                pushStatus
            )
        }
        // Float division, so 512 of 2048 bytes gives 25; an unknown (zero) total
        // reports 0.
        val progress = if (total > 0) (bytes.toFloat() / total * 100).toInt() else 0
        onProgress?.invoke(progress)
    }
}
