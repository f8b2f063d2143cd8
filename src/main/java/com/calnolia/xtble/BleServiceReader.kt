/*
 * Reads the standard Device Information Service from a connected GATT and packs its six string
 * characteristics into a DeviceInfo, with helpers that list or probe the GATT's services.
 * readDeviceInformation runs the reads one after another through readCharacteristic.
 * readCharacteristic turns each asynchronous GATT read into a suspend call: it registers a
 * per-UUID callback on the optional connector, starts the read, and races that callback against
 * the failure paths and a 5-second timeout.
 */
package com.calnolia.xtble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat
import com.calnolia.xtble.model.DeviceInfo
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 蓝牙服务读取器
 * 专门用于读取Device Information Service等标准服务的数据
 */
class BleServiceReader(
    private val context: Context,
    private val gatt: BluetoothGatt,
    private val connector: BleDeviceConnector? = null
) {
    /**
     * These are Bluetooth SIG 16-bit assigned numbers expanded onto the base UUID: 0x180A for the
     * service and 0x2A24 through 0x2A29 for its string characteristics.
     */
    companion object {
        // Device Information Service UUID
        private val DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")

        // Characteristic UUIDs
        private val MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")
        private val FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        private val MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
        private val SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
        private val HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
        private val SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
    }

    private val tag = "BleServiceReader"

    /**
     * 读取设备信息服务数据
     * @return 设备信息数据类
     */
    suspend fun readDeviceInformation(): DeviceInfo {
        // The result only matters on Android 12 (API level S) and later, where BLUETOOTH_CONNECT
        // is a runtime permission; below S the reads go ahead regardless.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限")
            return DeviceInfo()
        }
        // getService gives null both when the peripheral lacks 0x180A and when services have not
        // yet been discovered; either way the caller gets a default DeviceInfo rather than an
        // error.
        val deviceInfoService = gatt.getService(DEVICE_INFORMATION_SERVICE)
        if (deviceInfoService == null) {
            BleLogger.w(tag, "设备不支持Device Information Service (0x180A)")
            return DeviceInfo()
        }

        BleLogger.i(tag, "开始读取Device Information Service")

        // Each read suspends until a value, a failure or the timeout, and a characteristic the
        // service lacks yields null without any GATT call.
        val manufacturer = readCharacteristic(deviceInfoService.getCharacteristic(MANUFACTURER_NAME))
        // A 100 ms pause follows each of the first five reads, adding at least 500 ms; if every
        // read times out, a full pass takes about 6 × 5 s + 0.5 s = 30.5 s.
        delay(100)

        val firmware = readCharacteristic(deviceInfoService.getCharacteristic(FIRMWARE_REVISION))
        delay(100)

        val model = readCharacteristic(deviceInfoService.getCharacteristic(MODEL_NUMBER))
        delay(100)

        val serial = readCharacteristic(deviceInfoService.getCharacteristic(SERIAL_NUMBER))
        delay(100)

        val hardware = readCharacteristic(deviceInfoService.getCharacteristic(HARDWARE_REVISION))
        delay(100)

        val software = readCharacteristic(deviceInfoService.getCharacteristic(SOFTWARE_REVISION))

        val deviceInfo = DeviceInfo(
            manufacturer = manufacturer,
            firmwareVersion = firmware,
            modelNumber = model,
            serialNumber = serial,
            hardwareRevision = hardware,
            softwareRevision = software
        )

        BleLogger.i(tag, "设备信息读取完成: $deviceInfo")
        return deviceInfo
    }

    /**
     * 读取单个特征值
     */
    @SuppressLint("MissingPermission")
    private suspend fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): String? {
        if (characteristic == null) return null

        // The callback is registered before the read is issued so a fast response cannot slip
        // past. isResumed lets only the first of callback, permission failure, rejected read,
        // exception or timeout resume the continuation, since resuming twice would throw.
        return suspendCancellableCoroutine { continuation ->
            val isResumed = AtomicBoolean(false)

            val characteristicUuid = characteristic.uuid

            // 注册特征值读取回调
            connector?.registerCharacteristicReadCallback(characteristicUuid) { value ->
                if (isResumed.compareAndSet(false, true)) {
                    continuation.resume(value)
                }
            }

            try {
                // 检查权限
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ) {
                    BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限")
                    connector?.unregisterCharacteristicReadCallback(characteristicUuid)
                    if (isResumed.compareAndSet(false, true)) continuation.resume(null)
                } else {
                    // A false return means Android did not queue the request, for instance while
                    // another GATT operation is pending. The callback is then dropped and null is
                    // returned at once.
                    val success = gatt.readCharacteristic(characteristic)
                    if (!success) {
                        BleLogger.e(tag, "读取特征失败: ${characteristicUuid}")
                        connector?.unregisterCharacteristicReadCallback(characteristicUuid)
                        if (isResumed.compareAndSet(false, true)) continuation.resume(null)
                    }
                }
            } catch (e: Exception) {
                BleLogger.e(tag, "读取特征异常: ${characteristicUuid}", e)
                connector?.unregisterCharacteristicReadCallback(characteristicUuid)
                if (isResumed.compareAndSet(false, true)) {
                    continuation.resume(null)
                }
            }

            // 超时处理
            GlobalScope.launch {
                delay(5000) // 5秒超时
                if (isResumed.compareAndSet(false, true)) {
                    BleLogger.w(tag, "读取特征超时: ${characteristicUuid}")
                    connector?.unregisterCharacteristicReadCallback(characteristicUuid)
                    continuation.resume(null)
                }
            }
        }
    }

    /**
     * 获取可用的服务列表
     */
    fun getAvailableServices(): List<UUID> {
        // A null service list maps to an empty list; the result holds only services the GATT has
        // already discovered.
        return gatt.services?.map { it.uuid } ?: emptyList()
    }

    /**
     * 检查是否支持特定服务
     */
    fun hasService(serviceUuid: UUID): Boolean {
        // True only when the service is already in the GATT's discovered service table.
        return gatt.getService(serviceUuid) != null
    }
}
