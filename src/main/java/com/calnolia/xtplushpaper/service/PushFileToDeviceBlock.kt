/*
 * Pushes a local file to the e-paper device from the service. It first makes sure the phone is on
 * the push WiFi network: with no task id it does a silent retrying connect, and with a task id it
 * goes through the task queue's connection flow. It then probes the device, but a failed probe
 * never stops the push. The file is sent to a save path built from its name and source, and
 * progress goes to the caller's callback and, for tasks, to the global progress manager. On
 * success it records tracking and usage statistics and may ask the device to open the file.
 * Failures return false, cancellation is rethrown, and the task's transfer stats are cleared in
 * finally on every exit.
 */
package com.calnolia.xtplushpaper.service

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.manager.UsageStatisticsManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiConnectionResult
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reuses the service's tag, so log lines from this extension appear under the service's name.
 */
private const val TAG = "UnifiedBackgroundService"

/**
 * 推送文件到设备：确保WiFi连接、测试设备连接、推送文件，并按用户设置自动打开文件。
 */
internal suspend fun UnifiedBackgroundService.pushFileToDeviceBlock(
    fileName: String,
    fileSource: UserSettingsManager.FileSource,
    taskId: String?,
    filePath: String,
    onProgress: ((Int) -> Unit)? = null
): Boolean {
        return try {
            Logger.d(TAG, "========== 统一推送流程（遵循 Cursor 规则）==========")
            Logger.d(TAG, "文件: $fileName, 来源: $fileSource")

            // 用户行为追踪
            UserActionTracker.trackFilePush(fileSource.name, fileName, mapOf(
                "taskId" to (taskId ?: "none"),
                "filePath" to filePath
            ))

            // ========== 步骤1: 确保WiFi连接 ==========
            Logger.d(TAG, "步骤1: 确保WiFi连接")

            // A connect attempt happens only when the push network is not already active;
            // otherwise the already-connected branch below runs.
            if (!wifiManager.isConnectedToPushNetwork()) {
                Logger.d(TAG, "⚠️ E-Paper WiFi未连接，开始连接...")

                if (taskId == null) {
                    // 无taskId：直接通过WiFiManager连接（无弹窗）
                    Logger.d(TAG, "🔌 直接通过WiFiManager连接（无taskId，无弹窗）")
                    // Only a Success result lets the push continue; every other result ends it
                    // with false.
                    val connectResult = wifiManager.connectToWiFiHotspotWithRetry()
                    when (connectResult) {
                        is WiFiConnectionResult.Success -> {
                            Logger.d(TAG, "✅ WiFi连接已确保")
                            // 连接后重新绑定WiFi网络
                            Logger.d(TAG, "📡 WiFi连接后重新绑定WiFi网络")
                            NetworkManager.prepareNetworkForFilePush()
                        }
                        else -> {
                            // Results that are neither Success nor Error carry no message, so the
                            // localized unknown-error string is used for the log and tracking.
                            val errorMessage = if (connectResult is WiFiConnectionResult.Error) {
                                connectResult.message
                            } else {
                                getString(R.string.service_error_unknown)
                            }
                            Logger.e(TAG, "❌ WiFi连接失败: $errorMessage")
                            UserActionTracker.trackError("WiFi连接失败", errorMessage, mapOf(
                                "fileName" to fileName,
                                "taskId" to (taskId ?: "none")
                            ))
                            return false
                        }
                    }
                } else {
                    // 有taskId：通过TaskQueueManager统一处理（带弹窗、进度更新）
                    Logger.d(TAG, "🔌 通过TaskQueueManager确保WiFi连接（带弹窗、进度更新）")
                    val taskQueueManager = TaskQueueManager.getInstance(applicationContext)
                    // A false result ends the push here with no further retry in this function.
                    val connected = taskQueueManager.ensureEPaperConnection(taskId)
                    if (!connected) {
                        Logger.e(TAG, "❌ WiFi连接失败（任务已暂停，等待用户手动连接）")
                        UserActionTracker.trackError("WiFi连接失败", "任务已暂停", mapOf(
                            "fileName" to fileName,
                            "taskId" to taskId
                        ))
                        return false
                    }

                    Logger.d(TAG, "✅ WiFi连接已确保")
                }
            } else {
                Logger.d(TAG, "✅ E-Paper WiFi已连接，切换到HOTSPOT模式")
                // 已连接：切换到HOTSPOT模式
                DeviceEndpointProvider.useHotspotEndpoint()
                // 重新绑定WiFi网络
                Logger.d(TAG, "📡 重新绑定WiFi网络（防止系统对话框解除绑定）")
                NetworkManager.prepareNetworkForFilePush()

                if (taskId != null) {
                    progressManager.updateWiFiStatus(taskId, getString(R.string.task_queue_wifi_connected_hotspot))
                }
            }

            // ========== 步骤2.6: 测试设备连接 ==========
            Logger.d(TAG, "步骤2.6: 测试设备连接")

            // The probe result is only logged; both a failed result and a thrown exception fall
            // through to the actual push.
            try {
                // 测试失败不中断推送
                val connectionTest = deviceAPI.testConnection()
                if (connectionTest.isSuccess && connectionTest.getOrNull() == true) {
                    Logger.d(TAG, "✅ 设备连接正常")
                } else {
                    Logger.w(TAG, "⚠️ 设备连接失败，继续尝试推送（setRunMode已禁用）")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below cannot swallow a coroutine
                // cancel.
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "⚠️ 设备连接测试异常，继续尝试推送: ${e.message}")
            }

            // ========== 步骤3: 推送文件到设备（DeviceAPI）==========
            Logger.d(TAG, "步骤3: 推送文件到设备（DeviceAPI）")

            val file = File(filePath)
            // The transferring text is looked up once, so each progress tick of the stats callback
            // does not fetch the resource again.
            val transferringText = getString(R.string.task_queue_push_transferring)
            // The same device path is reused for the auto-open step, so the push and the open
            // refer to one location.
            val deviceSavePath = DevicePathManager.getDeviceSavePath(fileName, fileSource)

            // 调用DeviceAPI推送文件
            val pushResult = deviceAPI.pushFile(
                file,
                fileName,
                deviceSavePath,
                { progress -> onProgress?.invoke(progress) },
                { current, total, speed ->
                    // 更新传输进度
                    if (taskId != null) {
                        progressManager.updateTransferStats(taskId, GlobalProgressManager.TransferPhase.PUSH, current, total, speed, transferringText)
                    }
                    // Guards against division by zero when the total is unknown. For example,
                    // current 512 of total 2048 gives 512*100/2048 = 25 percent. onProgress can be
                    // reached from both callbacks, so the caller may see repeated values.
                    if (total > 0) {
                        onProgress?.invoke((current * 100 / total).toInt())
                    }
                }
            )

            if (pushResult.isFailure) {
                // When the failure carries no exception message, the tracked error falls back to a
                // fixed text.
                val error = pushResult.exceptionOrNull()?.message ?: "未知错误"
                Logger.e(TAG, "❌ 文件推送失败: $error")
                UserActionTracker.trackError("文件推送失败", error, mapOf(
                    "fileName" to fileName,
                    "taskId" to (taskId ?: "none")
                ))
                Logger.d(TAG, "==========================================")
                return false
            }

            Logger.d(TAG, "✅ 文件推送成功")
            UserActionTracker.trackStep("文件推送成功", mapOf(
                "fileName" to fileName,
                "fileSize" to file.length().toString(),
                "taskId" to (taskId ?: "none")
            ))

            // 记录文件推送统计
            val usageStatsManager = UsageStatisticsManager(applicationContext)
            // File.length() returns 0 if the file no longer exists, so the statistics record a
            // zero size rather than throwing.
            usageStatsManager.recordFilePush(file.length(), filePath)

            val userSettingsManager = UserSettingsManager(applicationContext)

            // 检查是否需要自动打开文件
            if (userSettingsManager.shouldAutoOpenFile(fileSource)) {
                Logger.d(TAG, "步骤4: 自动打开文件")

                val openResult = deviceAPI.openFile(deviceSavePath)

                if (openResult.isSuccess) {
                    Logger.d(TAG, "✅ 文件自动打开成功")
                } else {
                    Logger.w(TAG, "⚠️ 文件自动打开失败: ${openResult.exceptionOrNull()?.message}")
                }
            }

            Logger.d(TAG, "==========================================")

            // Reached after the auto-open step, so an open failure still reports the push as
            // successful.
            true
        } catch (e: CancellationException) {
            // Cancellation escapes as an exception rather than false, and the finally block still
            // clears the task's transfer stats on that path.
            throw e
        } catch (e: Exception) {
            // Any other exception from the steps above, including from the tracker and statistics
            // calls, turns into false, and its class name is tracked.
            Logger.e(TAG, "推送异常: $fileName", e)
            UserActionTracker.trackError("文件推送异常", e.message ?: "未知异常", mapOf(
                "fileName" to fileName,
                "taskId" to (taskId ?: "none"),
                "exception" to e.javaClass.simpleName
            ))
            Logger.d(TAG, "==================================")
            false
        } finally {
            // 清理传输统计
            taskId?.let { progressManager.clearTransferStats(it) }
        }
}
