/*
 * Feeds byte chunks built by ReaderGattPeer.tlv into TlvParser.onDataReceived and reads what comes
 * out of its parsedData flow. The cases are a packet split over several chunks, stray bytes before
 * a packet, packets that must not be delivered, and eleven packets in one chunk.
 */
package com.calnolia.xtble

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TlvParserTest {
    private val json = """{"e":0,"l":[{"s":"Home"},{"s":"Office"}]}"""

    /**
     * Starts collecting parsedData before any bytes are sent, then yields and sleeps so the
     * collector is listening when the chunks arrive. The result is the first packet, or null if
     * none arrives within 3 s.
     */
    private fun firstPacket(parser: TlvParser, vararg chunks: ByteArray): String? = runBlocking {
        val packet = async { withTimeoutOrNull(3000) { parser.parsedData.first() } }
        repeat(5) { yield() }
        Thread.sleep(100)
        chunks.forEach { parser.onDataReceived(it) }
        packet.await()
    }

    @Test
    fun packetSplitOverNotificationsIsReassembled() {
        val bytes = ReaderGattPeer.tlv(json)
        // Splits the packet into 7-byte pieces, so its start and its JSON body cross chunk
        // boundaries.
        val parts = bytes.toList().chunked(7).map { it.toByteArray() }.toTypedArray()
        assertEquals(json, firstPacket(TlvParser(), *parts))
    }

    @Test
    fun leadingNoiseIsSkippedUntilTheTag() {
        assertEquals(json, firstPacket(TlvParser(), byteArrayOf(0x00, 0x7F) + ReaderGattPeer.tlv(json)))
    }

    @Test
    fun incompleteOrWrongTagPacketIsNotDelivered() {
        val bytes = ReaderGattPeer.tlv(json)
        // With the last 4 bytes cut off, nothing may be delivered; the helper then returns null
        // after its 3 s timeout. The second case passes an extra byte array to tlv, and that
        // packet must not be delivered either.
        assertNull(firstPacket(TlvParser(), bytes.copyOf(bytes.size - 4)))
        assertNull(firstPacket(TlvParser(), ReaderGattPeer.tlv(json, byteArrayOf(0x03, 0x02, 0x04))))
    }

    @Test
    fun elevenPacketsInOneChunkAreAllDelivered() = runBlocking {
        val parser = TlvParser()
        // take(11) collects exactly eleven packets. If fewer arrive within 3 s, await gives null
        // and the size check fails.
        val packets = async { withTimeoutOrNull(3000) { parser.parsedData.take(11).toList() } }
        repeat(5) { yield() }
        Thread.sleep(100)
        parser.onDataReceived((1..11).fold(ByteArray(0)) { bytes, _ -> bytes + ReaderGattPeer.tlv(json) })
        assertEquals(11, packets.await()?.size)
    }
}
