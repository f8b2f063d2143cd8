/*
 * Finishes binding a device: it refreshes the device on the IO dispatcher, then fetches the
 * bound-device list to choose which message to show, and finally replays any intent held in
 * pendingIntent. Every branch makes the device the selected one in DeviceManager; only the status
 * and toast text differ. UI updates are posted through runOnUiThread.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.finishDeviceBinding(device: BoundDevice) {
    // withContext suspends until the refresh returns, so the bound-device list is requested only
    // after the refresh.
    withContext(Dispatchers.IO) {
        refreshBoundDevice(device)
    }
    
    // 重新获取已绑定设备列表
    Logger.e(activityTag, "重新获取已绑定设备列表，检查返回的设备是否已存在...")
    // The returned Result runs exactly one of the onSuccess or onFailure blocks below.
    val boundDevicesResult = authManager.getBoundDevices()
    boundDevicesResult.onSuccess { boundDevices ->
        Logger.e(activityTag, "当前已绑定设备列表: ${boundDevices.size} 个设备")
        boundDevices.forEachIndexed { index, bd ->
            Logger.e(activityTag, "  当前已绑定设备${index + 1}: ${bd.deviceId} (${bd.deviceType})")
        }
        // 检查设备是否已在已绑定列表中（按 deviceId 判断）
        val deviceExists = boundDevices.any { bd ->
            bd.deviceId == device.deviceId
        }
        Logger.e(activityTag, "🔥 设备 ${device.deviceId} 是否已在已绑定列表中: $deviceExists")
        // The match is on deviceId alone, so a device with the same id but a different type also
        // counts as already bound. That path shows only the activated toast and no status line.
        if (deviceExists) {
            // 设备之前已绑定，只显示激活消息
            Logger.e(activityTag, "✅✅✅ 设备之前已绑定，只显示激活消息，不显示绑定成功消息")
            val deviceManager = DeviceManager.getInstance(this)
            deviceManager.setSelectedDevice(device)
            runOnUiThread {
                val deviceDisplayName = getDeviceDisplayName(device)
                Logger.e(activityTag, "显示 scan_device_activated: $deviceDisplayName")
                showToast(getString(R.string.scan_device_activated, deviceDisplayName))
            }
        } else {
            // 设备是新绑定的
            Logger.e(activityTag, "设备绑定成功（新绑定）: ${device.deviceId}")
            val deviceManager = DeviceManager.getInstance(this)
            deviceManager.setSelectedDevice(device)
            runOnUiThread {
                val deviceDisplayName = getDeviceDisplayName(device)
                showStatus(getString(R.string.device_bind_success, deviceDisplayName))
                // 绑定成功消息始终显示 Toast
                showToast(getString(R.string.device_bind_success, deviceDisplayName))
            }
        }
    }.onFailure { error ->
        Logger.e(activityTag, "❌ 获取已绑定设备列表失败，默认显示绑定成功消息: ${error.message}")
        // 获取失败时，默认显示绑定成功消息
        val deviceManager = DeviceManager.getInstance(this)
        // A failed list request falls back to the new-binding path, so an already bound device
        // still shows the bind-success message.
        deviceManager.setSelectedDevice(device)
        runOnUiThread {
            val deviceDisplayName = getDeviceDisplayName(device)
            showStatus(getString(R.string.device_bind_success, deviceDisplayName))
            showToast(getString(R.string.device_bind_success, deviceDisplayName))
        }
    }
    
    // 绑定完成，继续处理待处理的Intent
    pendingIntent?.let { intent ->
        Logger.e(activityTag, "绑定完成，继续处理待处理的Intent: $intent")
        // The intent is cleared before handleIncomingIntent runs, so a later call of this function
        // does not replay the same intent.
        pendingIntent = null
        handleIncomingIntent(intent, false)
    }
}
