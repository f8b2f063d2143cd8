/*
 * Waits out a timeout, then checks whether the parser's receive buffer has reached the expected
 * packet size. If it falls short, the shortfall is logged and the buffer snapshot is passed to
 * markPacketIncomplete. Otherwise it only logs that reception finished during the wait.
 */
package com.calnolia.xtble

import kotlinx.coroutines.delay

internal suspend fun awaitPacketTimeout(
    timeoutMs: Long,
    parser: TlvParser,
    totalPacketSize: Int
) {
    // Suspends rather than blocks, so data can keep arriving meanwhile.
    delay(timeoutMs)

    val currentBufferSize: Int
    val bufferSnapshot: ByteArray
    // Size and contents are read under one lock so they agree.
    parser.bufferLock.lock()
    try {
        currentBufferSize = parser.receiveBuffer.size
        bufferSnapshot = parser.receiveBuffer.toByteArray()
    } finally {
        parser.bufferLock.unlock()
    }
    val timeSinceLastReceive = System.currentTimeMillis() - parser.lastReceiveTime

    if (currentBufferSize < totalPacketSize) {
        // For example, 100 bytes expected with 60 buffered gives 40 missing.
        val missingBytes = totalPacketSize - currentBufferSize
        BleLogger.e(parser.tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        BleLogger.e(parser.tag, "❌ 数据接收超时！")
        BleLogger.e(parser.tag, "   需要: ${totalPacketSize}字节")
        BleLogger.e(parser.tag, "   已有: ${currentBufferSize}字节")
        BleLogger.e(parser.tag, "   缺少: ${missingBytes}字节")
        BleLogger.e(parser.tag, "   距离上次接收: ${timeSinceLastReceive}ms")
        BleLogger.e(parser.tag, "   超时时间: ${timeoutMs}ms")
        BleLogger.e(parser.tag, "   可能原因: BLE数据包丢失或设备停止发送")
        BleLogger.e(parser.tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        parser.markPacketIncomplete(bufferSnapshot, totalPacketSize, currentBufferSize, missingBytes)
    } else {
        BleLogger.i(parser.tag, "✅ 数据接收完成（在超时检测期间）")
    }
}
