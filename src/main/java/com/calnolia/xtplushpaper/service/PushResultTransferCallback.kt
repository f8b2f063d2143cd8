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
        // Float division, so 512 of 2048 bytes gives 25; a zero total yields NaN or Infinity,
        // which toInt turns into 0 or Int.MAX_VALUE.
        val progress = (bytes.toFloat() / total * 100).toInt()
        onProgress?.invoke(progress)
    }
}
