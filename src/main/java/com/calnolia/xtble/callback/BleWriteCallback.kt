/*
 * Single-method listener that receives an integer result code for a characteristic write.
 */
package com.calnolia.xtble.callback

/**
 * 特征写入回调。
 */
interface BleWriteCallback {
    fun onWriteResult(code: Int)
}
