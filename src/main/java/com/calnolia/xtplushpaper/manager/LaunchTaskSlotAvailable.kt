/*
 * Tells the scheduler that slots are free by sending a SlotAvailable event that carries
 * availableSlots.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.CoroutineScope

/**
 * 发送槽位可用事件，通知调度器
 */
internal class LaunchTaskSlotAvailable(
    private val manager: TaskQueueManager,
    private val availableSlots: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // send suspends when the channel cannot accept the event right away.
        manager.taskQueueEventChannel.send(TaskQueueManager.TaskQueueEvent.SlotAvailable(availableSlots))
    }
}
