package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskQueueManager private constructor(context: Context) {

    private val context: Context = context.applicationContext

    private val progressManager: GlobalProgressManager = GlobalProgressManager.getInstance(context)

    /**
     * Counts backend phases running at once across all tasks. The held internet network is shared,
     * so it is released only when this drops to zero.
     */
    private val activeBackendTasks = AtomicInteger(0)
    private val queueScope = CoroutineScope(Dispatchers.IO)

    private suspend fun ensureInternetAvailability(taskId: String): Boolean {
        Logger.d(TAG, "步骤: 检查移动/无线网络可用性")
        UserActionTracker.trackStep("Task_Check_Internet", mapOf("taskId" to taskId))

        if (NetworkManager.isInternetAvailable()) {
            Logger.d(TAG, "✅ 互联网连接可用")
            UserActionTracker.trackAction("Task_Internet_Available", mapOf("taskId" to taskId))
            return true
        }

        Logger.w(TAG, "⚠️ 无互联网连接，尝试请求网络资源")
        try {
            NetworkManager.requestAndHoldInternetNetwork(context)
            // Gives the requested network one second to come up before availability is checked
            // again.
            delay(1000)

            if (NetworkManager.isInternetAvailable()) {
                Logger.d(TAG, "✅ 互联网连接已建立")
                UserActionTracker.trackAction("Task_Internet_Connected", mapOf("taskId" to taskId))
                return true
            }

            UserActionTracker.trackAction("Task_Internet_Connect_Failed", mapOf("taskId" to taskId))
            // Both failure paths end the same way: a toast, progress reset to 0, and the task
            // completed as failed.
            notifyNoInternet(taskId)
            return false
        } catch (e: Exception) {
            Logger.e(TAG, "⚠️ 请求互联网网络异常", e)
            UserActionTracker.trackAction("Task_Internet_Request_Exception",
                mapOf("taskId" to taskId, "error" to (e.message ?: "未知错误"))
            )
            notifyNoInternet(taskId)
            return false
        }
    }

    private suspend fun notifyNoInternet(taskId: String) {
        // The toast is posted on the main thread, and the progress updates below stay on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) {
            ToastUtils.showToast(context, context.getString(R.string.task_queue_need_mobile_network))
        }

        progressManager.updateProgress(taskId, 0, context.getString(R.string.task_queue_no_mobile_network))
        progressManager.completeTask(taskId, false,
            context.getString(R.string.task_queue_need_mobile_network_connection))
    }

    private fun updateWifiConnectedStatus(
        taskId: String,
        modeOverride: DeviceEndpointProvider.ConnectionMode? = null
    ) {
        val messageResId = when (modeOverride) {
            DeviceEndpointProvider.ConnectionMode.HOTSPOT -> {
                R.string.task_queue_wifi_connected_hotspot
            }

            DeviceEndpointProvider.ConnectionMode.LAN -> {
                R.string.task_queue_wifi_connected_lan
            }

            // Without an override, use the endpoint's current mode
            null -> {
                if (DeviceEndpointProvider.isHotspotMode(context)) {
                    R.string.task_queue_wifi_connected_hotspot
                } else {
                    R.string.task_queue_wifi_connected_lan
                }
            }
        }

        val message = context.getString(messageResId)
        progressManager.updateWiFiStatus(taskId, message)
    }

    private fun isDeviceConnectionReady(): Boolean {
        val lanReady = getWifiManager().isLanReady()
        val connectedToPushNetwork = getWifiManager().isConnectedToPushNetwork()
        // Either a ready LAN or a connection to the push network is enough.
        return lanReady || connectedToPushNetwork
    }

    private suspend fun executeBackendPhase(task: QueuedTask): Boolean {
        // A task without a backend operation counts as success. It returns before the counter is
        // incremented, so the finally block never decrements for it.
        val backendOperation = task.backendOperation ?: return true
        // Incremented before the try so that every path through finally pairs with exactly one
        // decrement.
        activeBackendTasks.incrementAndGet()
        progressManager.updateProgress(task.taskId, 5, context.getString(R.string.task_queue_backend_phase_running))

        return try {
            // A false result and a thrown exception both reset progress to 0 with the same failure
            // message.
            backendOperation(task.taskId).also { success ->
                if (!success) {
                    progressManager.updateProgress(task.taskId, 0, context.getString(R.string.task_queue_backend_phase_failed))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "后台阶段执行异常: ${task.taskId}", e)
            UserActionTracker.trackAction("Task_Backend_Exception",
                mapOf(
                    "taskId" to task.taskId,
                    "taskType" to task.taskType.name,
                    "error" to (e.message ?: "未知错误"),
                    "errorType" to e::class.java.simpleName
                )
            )
            progressManager.updateProgress(task.taskId, 0, context.getString(R.string.task_queue_backend_phase_failed))
            false
        } finally {
            // Runs once the last active backend task has finished
            if (activeBackendTasks.decrementAndGet() <= 0) {
                // Release runs in a separate coroutine, so this method returns without waiting for
                // it.
                queueScope.launch {
                    NetworkManager.releaseInternetNetwork(context)
                }
            }
        }
    }

    companion object {
        private const val TAG = "TaskQueueManager"

        @Volatile
        private var instance: TaskQueueManager? = null

        fun getInstance(context: Context): TaskQueueManager {
            // Double-checked locking, so only one instance is created even under concurrent first
            // calls.
            return instance ?: synchronized(this) {
                instance ?: TaskQueueManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
