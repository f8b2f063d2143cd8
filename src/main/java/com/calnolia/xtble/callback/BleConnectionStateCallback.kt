/*
 * Listener that receives a device address and an integer status when connection state changes.
 */
package com.calnolia.xtble.callback

/**
 * 连接状态变化回调。
 */
interface BleConnectionStateCallback {
    fun onConnectionStateChanged(address: String, status: Int)
}
