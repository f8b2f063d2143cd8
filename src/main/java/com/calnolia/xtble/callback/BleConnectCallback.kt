/*
 * Listener that receives an integer GATT connection result code and a profile, which may be null.
 */
package com.calnolia.xtble.callback

import com.calnolia.xtble.BleGattProfile

/**
 * GATT 连接结果回调。
 */
interface BleConnectCallback {
    fun onConnectResult(code: Int, profile: BleGattProfile?)
}
