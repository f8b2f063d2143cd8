/*
 * Single-method listener that receives a device address and an integer bond state when pairing
 * changes.
 */
package com.calnolia.xtble.callback

/**
 * 配对状态变化回调。
 */
interface BleBondCallback {
    fun onBondStateChanged(address: String, bondState: Int)
}
