/*
 * Runnable that writes one finished task into the transfer history, mapping the success flag to
 * SUCCESS or FAILED and keeping the title, type and message. Any exception is logged and
 * swallowed, so a history failure never reaches the caller of run.
 */
package com.calnolia.xtplushpaper.manager

import com.calnolia.xtplushpaper.utils.Logger

internal class TransferHistoryRecorder(
    private val task: GlobalProgressManager.TaskProgress,
    private val manager: GlobalProgressManager,
    private val taskId: String,
    private val success: Boolean,
    private val message: String
) : Runnable {
    override fun run() {
        try {
            // The first metadata value that is a String wins, checked in the order fileName,
            // displayName, title. Non-string values are skipped, and if none match, fileName is
            // null.
            val displayName =
                task.metadata["fileName"] as? String
                    ?: task.metadata["displayName"] as? String
                    ?: task.metadata["title"] as? String
            TransferHistoryManager.getInstance(manager.context).addRecord(
                TransferHistoryManager.TransferRecord(
                    taskId = taskId,
                    title = task.title,
                    taskType = task.taskType,
                    fileName = displayName,
                    status =
                        if (success) {
                            TransferHistoryManager.TransferStatus.SUCCESS
                        } else {
                            TransferHistoryManager.TransferStatus.FAILED
                        },
                    message = message
                )
            )
        } catch (e: Exception) {
            Logger.e("GlobalProgressManager", "记录传输历史失败", e)
        }
    }
}
