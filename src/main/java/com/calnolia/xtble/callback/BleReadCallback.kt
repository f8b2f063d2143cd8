/*
 * Listener that receives an integer read result code and the read bytes, which may be null.
 */
package com.calnolia.xtble.callback

/**
 * 特征读取回调。
 */
interface BleReadCallback {
    fun onReadResult(code: Int, data: ByteArray?)
}
