/*
 * Keeps the user's currently selected device, an ID and a type string, in a private
 * SharedPreferences file behind one process-wide instance. Callers get it with getInstance and
 * read the selection with the getters. They change it directly or through autoSelectDevice, which
 * checks the stored choice against a fresh list of bound devices. getSelectedDeviceFirmwareVersion
 * looks up the stored ID in the list an AuthManager returns and reads that device's version.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设备管理器（单例）
 *
 * 用于管理选中的设备ID，使用SharedPreferences持久化存储
 */
class DeviceManager private constructor(private val context: Context) {
    private val tag = "DeviceManager"
    /**
     * Built from the application context that getInstance passes in, so the singleton holds no
     * Activity.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "device_prefs"
        private const val KEY_SELECTED_DEVICE_ID = "selected_device_id"
        private const val KEY_SELECTED_DEVICE_TYPE = "selected_device_type"

        @Volatile
        private var instance: DeviceManager? = null

        // Double-checked locking: the volatile read skips the lock once an instance exists, and
        // the second null check inside synchronized stops two threads from each building one. Only
        // the first caller's context is ever used.
        fun getInstance(context: Context): DeviceManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 获取选中的设备ID
     * @return 选中的设备ID，如果未设置则返回null
     */
    fun getSelectedDeviceId(): String? {
        // A stored empty or whitespace-only ID is reported as null, so callers treat it the same
        // as no selection.
        return prefs.getString(KEY_SELECTED_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * 获取选中的设备类型
     * @return 选中的设备类型，如果未设置则返回null
     */
    fun getSelectedDeviceType(): String? {
        return prefs.getString(KEY_SELECTED_DEVICE_TYPE, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * 设置选中的设备
     * @param deviceId 设备ID
     */
    fun setSelectedDeviceId(deviceId: String) {
        // Writes only the ID, so any type stored earlier stays as it was. apply updates memory at
        // once and writes to disk asynchronously.
        prefs.edit().putString(KEY_SELECTED_DEVICE_ID, deviceId).apply()
        Logger.d(tag, "✅ 已设置选中设备: $deviceId")
    }

    /**
     * 设置选中的设备（包含设备ID和类型）
     * @param device 设备对象
     */
    fun setSelectedDevice(device: BoundDevice) {
        prefs.edit()
            .putString(KEY_SELECTED_DEVICE_ID, device.deviceId)
            .putString(KEY_SELECTED_DEVICE_TYPE, device.deviceType)
            .apply()
        Logger.d(tag, "✅ 已设置选中设备: id=${device.deviceId}, type=${device.deviceType}")
    }

    /**
     * 清除选中的设备ID
     */
    fun clearSelectedDeviceId() {
        // Removes the type along with the ID, so no stale type is left behind for a later
        // selection.
        prefs.edit()
            .remove(KEY_SELECTED_DEVICE_ID)
            .remove(KEY_SELECTED_DEVICE_TYPE)
            .apply()
        Logger.d(tag, "✅ 已清除选中设备")
    }

    /**
     * 自动选择设备
     * 如果设备列表为空，清除选中设备；如果只有一个设备，自动选中；如果有多个设备，保持当前选中或选中第一个
     * @param devices 当前用户的设备列表
     * @return 是否自动选中了设备
     */
    suspend fun autoSelectDevice(devices: List<BoundDevice>): Boolean = withContext(Dispatchers.IO) {
        // Returns false only for an empty list; every non-empty list ends with some device stored.
        when {
            devices.isEmpty() -> {
                // 设备列表为空，清除选中设备
                clearSelectedDeviceId()
                Logger.d(tag, "设备列表为空，清除选中设备")
                false
            }
            devices.size == 1 -> {
                // 只有一个设备，自动选中（同时保存设备ID和类型）
                val device = devices[0]
                setSelectedDevice(device)
                Logger.d(tag, "✅ 自动选中唯一设备: ${device.deviceId} (${device.deviceType})")
                true
            }
            else -> {
                // 有多个设备，检查当前选中的设备是否还在列表中
                val currentSelectedDeviceId = getSelectedDeviceId()
                // Example: with list [A, B] and B stored, B is kept; with C stored, or nothing
                // stored, A is chosen.
                if (currentSelectedDeviceId != null) {
                    // 当前有选中设备，检查是否还在列表中
                    val currentDevice = devices.firstOrNull { it.deviceId == currentSelectedDeviceId }
                    if (currentDevice != null) {
                        // 当前选中设备仍在列表中，更新设备类型
                        setSelectedDevice(currentDevice)
                        Logger.d(tag, "✅ 保持当前选中设备: ${currentDevice.deviceId} (${currentDevice.deviceType})")
                        true
                    } else {
                        // 当前选中设备不在列表中，选中第一个
                        val firstDevice = devices[0]
                        setSelectedDevice(firstDevice)
                        Logger.d(tag, "✅ 自动选中第一个设备: ${firstDevice.deviceId} (${firstDevice.deviceType})")
                        true
                    }
                } else {
                    // 没有选中设备，选中第一个
                    val firstDevice = devices[0]
                    setSelectedDevice(firstDevice)
                    Logger.d(tag, "✅ 自动选中第一个设备: ${firstDevice.deviceId} (${firstDevice.deviceType})")
                    true
                }
            }
        }
    }

    /**
     * 获取当前选中的设备ID
     * @return 设备ID，如果未选中则返回null
     */
    fun getCurrentDeviceId(): String? {
        return getSelectedDeviceId()
    }

    /**
     * 获取选中设备的系统固件版本
     * @param authManager AuthManager实例，用于获取设备列表
     * @return 选中设备的系统固件版本，如果未选中设备或查找失败则返回null
     */
    suspend fun getSelectedDeviceFirmwareVersion(authManager: AuthManager): String? {
        // Returns null without switching threads or calling AuthManager when nothing is selected.
        val selectedDeviceId = getSelectedDeviceId() ?: return null
        return withContext(Dispatchers.IO) {
            try {
                // A failed result becomes null through getOrNull, and an ID that is not in the
                // list also gives null.
                val devices = authManager.getBoundDevices().getOrNull()
                devices?.firstOrNull { it.deviceId == selectedDeviceId }?.version
            } catch (e: Exception) {
                Logger.e(tag, "获取设备固件版本失败", e)
                null
            }
        }
    }
}
