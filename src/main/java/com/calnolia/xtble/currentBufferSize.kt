/*
 * Reads the receive buffer's size under bufferLock, unlocking even on failure.
 */
package com.calnolia.xtble

private suspend fun TlvParser.currentBufferSize(): Int {
    bufferLock.lock()
    return try {
        receiveBuffer.size
    } finally {
        bufferLock.unlock()
    }
}
