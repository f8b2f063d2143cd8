package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiManager

/**
 * 设备指令期间保持阅读器热点连接，指令结束后交回延迟断开
 *
 * report*() cancels a pending delayed hotspot disconnect and restarts the activity timer before a
 * command goes to the reader; schedulePostFileSendDisconnect(reason) schedules the delayed
 * disconnect once the command has finished, whatever its outcome.
 */
class AutoDisconnectTimerLock(private val wifiManager: WiFiManager) {

    fun reportSetRunMode() = hold("SetRunMode")

    fun reportRestartAPMode() = hold("RestartAPMode")

    fun reportFileUpload() = hold("FileUpload")

    fun schedulePostFileSendDisconnect(reason: String) {
        Logger.d(TAG, "⏰ 设备指令结束，安排热点延迟断开: $reason")
        wifiManager.scheduleSmartHotspotDisconnect(reason)
    }

    private fun hold(operation: String) {
        wifiManager.cancelSmartHotspotDisconnect(operation)
        wifiManager.resetAutoDisconnectTimer()
    }

    private companion object {
        const val TAG = "AutoDisconnectTimerLock"
    }
}
