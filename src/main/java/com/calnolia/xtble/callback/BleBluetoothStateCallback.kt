/*
 * Single-method listener that receives a Boolean whenever Bluetooth's enabled state changes.
 */
package com.calnolia.xtble.callback

/**
 * 蓝牙开关状态变化回调。
 */
interface BleBluetoothStateCallback {
    fun onBluetoothStateChanged(isEnabled: Boolean)
}
