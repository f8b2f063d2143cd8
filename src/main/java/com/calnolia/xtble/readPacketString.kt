/*
 * Runs parseTlvPacket under bufferLock, unlocking even if parsing throws.
 */
package com.calnolia.xtble

private suspend fun TlvParser.readPacketString(): String? {
    bufferLock.lock()
    return try {
        parseTlvPacket()
    } finally {
        bufferLock.unlock()
    }
}
