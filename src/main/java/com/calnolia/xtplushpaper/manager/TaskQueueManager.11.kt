package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskQueueManager private constructor(private val context: Context) {
    fun requestManualHotspotDisconnect(callback: (success: Boolean, message: String) -> Unit) {
        queueScope.launch {
            try {
                // Only the first component of the pending-task result is compared, so any later
                // counts never block the disconnect.
                val (pendingCount) = checkPendingPushTasks()
                if (pendingCount > 0) {
                    // 有待推送任务，不允许断开热点
                    val blockedMessage = context.getString(R.string.main_hotspot_disconnect_blocked, pendingCount)
                    // Every callback path switches to the main thread first.
                    withContext(Dispatchers.Main) {
                        callback(false, blockedMessage)
                    }
                    return@launch
                }
                Logger.d("TaskQueueManager", "🔌 用户请求手动断开热点")
                getWifiManager().forceDisconnectFromHotspotSuspend("用户手动断开")
                NetworkManager.notifyHotspotDisconnected()
                withContext(Dispatchers.Main) {
                    callback(true, context.getString(R.string.main_hotspot_disconnect_success))
                }
            } catch (e: Exception) {
                Logger.e("TaskQueueManager", "断开热点失败", e)
                // Falls back to a generic string when the exception has no localized message.
                val errorMessage = e.localizedMessage ?: context.getString(R.string.main_wifi_status_connect_failed)
                val failedMessage = context.getString(R.string.main_hotspot_disconnect_failed, errorMessage)
                withContext(Dispatchers.Main) {
                    callback(false, failedMessage)
                }
            }
        }
    }

    private class TaskPausedException(msg: String) : Exception(msg)

    suspend fun ensureEPaperConnection(taskId: String): Boolean {
        /**
         * Cancel any scheduled hotspot disconnect first, so the hotspot is not dropped while this
         * task still needs it.
         */
        getWifiManager().cancelSmartHotspotDisconnect("任务 $taskId 需要继续使用热点")
        if (getWifiManager().isConnectedToPushNetwork()) {
            Logger.d("TaskQueueManager", "✅ E-Paper AP已连接，切换到HOTSPOT模式")
            DeviceEndpointProvider.useHotspotEndpoint()
            adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.HOTSPOT)
            updateWifiConnectedStatus(taskId, DeviceEndpointProvider.ConnectionMode.HOTSPOT)
            progressManager.updatePhaseProgress(
                taskId,
                GlobalProgressManager.TransferPhase.PUSH,
                0,
                context.getString(R.string.task_queue_ready_to_push)
            )
            // The callback moves concurrency and status to LAN but leaves the AP connection up.
            // handleLanDetected is launched on queueScope instead of running inside the callback.
            getWifiManager().startLanMonitoring {

                Logger.d("TaskQueueManager", "✅ [后台监控] LAN检测成功，切换到LAN模式（保持AP连接）")

                adjustConcurrencyForNetworkMode(DeviceEndpointProvider.ConnectionMode.LAN)

                updateWifiConnectedStatus(taskId, DeviceEndpointProvider.ConnectionMode.LAN)

                queueScope.launch { handleLanDetected() }
            }
            return true
        }

        Logger.d("TaskQueueManager", "⚠️ 未检测到E-Paper连接，APP不主动连接热点/不请求requestNetwork，等待用户手动连接")

        progressManager.updateWiFiStatus(taskId, context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper"))
        progressManager.updateProgress(taskId, 60, context.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper"))
        /**
         * With no E-Paper connection the app never joins the hotspot itself. The task is paused
         * for the user and false is returned.
         */
        pauseTaskAndRequestHotspot(taskId)
        return false
    }

    private suspend fun disconnectEPaper(taskId: String) {
        try {
            Logger.d("TaskQueueManager", "🔌 断开E-Paper WiFi...")
            progressManager.updateProgress(taskId, 100, "断开E-Paper WiFi...")

            getWifiManager().disconnectWiFi()

            Logger.d("TaskQueueManager", "✅ E-Paper WiFi已断开")

            // Waits one second after the disconnect before returning. A failure is only logged and
            // never rethrown.
            delay(1000)

        } catch (e: Exception) {
            Logger.e("TaskQueueManager", "断开E-Paper WiFi失败", e)
        }
    }

    data class PendingTaskCounts(
        val pushingTasks: Int,
        val readyToPushTasks: Int,
        val queuedPushTasks: Int,
        val pausedTasks: Int
    )

    companion object {
        @Volatile
        private var instance: TaskQueueManager? = null

        fun getInstance(context: Context): TaskQueueManager {
            // Double-checked locking on the volatile field creates a single instance. It keeps the
            // application context, not the caller's context.
            return instance ?: synchronized(this) {
                instance ?: TaskQueueManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

    }
}
