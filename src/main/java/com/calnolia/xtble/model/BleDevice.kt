package com.calnolia.xtble.model

import android.bluetooth.BluetoothDevice

/**
 * 扫描结果封装类，包含设备基本信息和原始 BluetoothDevice。
 *
 * @property name 设备名称
 * @property address MAC 地址，同时用作 equals/hashCode 的依据
 * @property rssi 信号强度
 * @property device 底层 Android BluetoothDevice 引用
 */
data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val device: BluetoothDevice
) {
    // 以地址作为设备唯一标识。
    override fun equals(other: Any?): Boolean {
        // A reference to the same instance returns early, before the address comparison.
        if (this === other) return true
        if (other !is BleDevice) return false
        // Only the address decides equality. Name, rssi and device are ignored, so two scans of
        // one device with different RSSI compare equal and collapse in a set.
        return address == other.address
    }

    /**
     * Hashing the address alone keeps this consistent with equals, so equal devices land in the
     * same bucket.
     */
    override fun hashCode(): Int = address.hashCode()
}
