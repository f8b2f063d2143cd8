/*
 * Compresses a byte buffer with TongCardLzoCompressor and sends it to the card over IsoDep as
 * APDUs that start with F0 D3. compressAndSend cuts inputs over 2000 bytes into 2000-byte frames
 * plus a tail, compresses each one separately and numbers the frames from 0. sendApdu then cuts
 * each compressed frame into 250-byte pieces numbered from 0. send performs one transceive and
 * reduces the reply to a status string. Each step stops at the first reply other than "9000" and
 * returns it, and the shared dict array is passed to every compression call.
 */
package com.calnolia.xtplushpaper.tongcard

import android.nfc.tech.IsoDep
import com.calnolia.xtplushpaper.utils.Logger

object TongCardLzoCompressProtocol {

    private const val TAG = "TongCardLzoCompressProtocol"
    /**
     * An input of exactly 2000 bytes is not split and takes the single-frame path.
     */
    private const val CHUNK_2000 = 2000
    private const val APDU_PAYLOAD_250 = 250

    // 重用同一块字典内存，避免 GC
    private val dict = IntArray(1 shl 17)

    /**
     * 使用 LZO1X-1 压缩输入字节并发送，
     * 在 >2000 字节时按 2000 字节分块，每块单独压缩并以递增的帧序号发送。
     */
    fun compressAndSend(isoDep: IsoDep, input: ByteArray, screenIndex: Int): String {
        // Example: 4500 bytes gives fragCount 2 and tailLen 500, so frames 0 and 1 carry 2000
        // bytes each and frame 2 carries the last 500.
        if (input.size > CHUNK_2000) {
            val tailLen = input.size % CHUNK_2000
            val fragCount = input.size / CHUNK_2000
            var frameIndex = 0

            for (i in 0 until fragCount) {
                // 压缩一个 2000 字节的块（输出缓冲区固定 2192 字节）
                val chunk2000 = ByteArray(CHUNK_2000)
                System.arraycopy(input, i * CHUNK_2000, chunk2000, 0, CHUNK_2000)
                // 2192 equals the compressOneShot bound for 2000 bytes: 2000 + 2000/16 + 67.
                val dst = ByteArray(2192)
                val outLen = IntArray(1) { dst.size }
                val result = TongCardLzoCompressor.lzo1x_1_compress(
                    chunk2000, chunk2000.size, dst, outLen, dict
                )
                // A failed full chunk ends the whole send here, while a failed tail or single
                // frame falls back to its raw bytes inside compressOneShot.
                if (result != 0) {
                    Logger.e(TAG, "LZO 压缩失败: result=$result")
                    return "COMPRESS_ERROR"
                }
                val compressed = ByteArray(outLen[0])
                System.arraycopy(dst, 0, compressed, 0, outLen[0])

                val resp = sendApdu(isoDep, compressed, screenIndex, frameIndex)
                if (resp != "9000") return resp
                frameIndex++
            }

            if (tailLen != 0) {
                val tail = ByteArray(tailLen)
                System.arraycopy(input, fragCount * CHUNK_2000, tail, 0, tailLen)
                val compressedTail = compressOneShot(tail)
                val resp = sendApdu(isoDep, compressedTail, screenIndex, frameIndex)
                if (resp != "9000") return resp
            }
            return "9000"
        }

        val compressed = compressOneShot(input)
        // Inputs of 2000 bytes or fewer go out as one frame with index 0.
        return sendApdu(isoDep, compressed, screenIndex, 0)
    }

    /**
     * 一次性 LZO1X-1 压缩整块数据；压缩失败时原样返回输入
     */
    private fun compressOneShot(input: ByteArray): ByteArray {
        // 输出缓冲区大小：inputLen + inputLen/16 + 67
        val maxOut = input.size + (input.size / 16) + 67
        val dst = ByteArray(maxOut)
        val outLen = IntArray(1) { maxOut }
        val result = TongCardLzoCompressor.lzo1x_1_compress(
            input, input.size, dst, outLen, dict
        )
        if (result != 0) {
            Logger.e(TAG, "LZO 压缩失败: result=$result")
            // On failure the caller sends the uncompressed bytes unchanged.
            return input
        }
        val compressed = ByteArray(outLen[0])
        System.arraycopy(dst, 0, compressed, 0, outLen[0])
        return compressed
    }

    /**
     * 发送 APDU 数据（带 0xF0 0xD3 头），数据大于 APDU_PAYLOAD_250 时拆块
     */
    private fun sendApdu(
        isoDep: IsoDep, data: ByteArray, screenIndex: Int, indexByte: Int
    ): String {
        // Example: 600 bytes gives two 257-byte APDUs with sequence 0 and 1 and type 0, then a
        // 107-byte APDU with type 1, length byte 102 and sequence 2. With 500 bytes there is no
        // tail, so the second full piece itself gets type 1.
        if (data.size > APDU_PAYLOAD_250) {
            val lastPieceLen = data.size % APDU_PAYLOAD_250
            val pieces = data.size / APDU_PAYLOAD_250
            var blockSeq = 0

            for (p in 0 until pieces) {
                val last = (lastPieceLen == 0 && p == pieces - 1)
                // Byte 3 is 1 only on the final APDU of a frame and 0 on every earlier one.
                val type: Byte = if (last) 0x01.toByte() else 0x00.toByte()
                val apdu = ByteArray(7 + APDU_PAYLOAD_250)
                apdu[0] = 0xF0.toByte()
                apdu[1] = 0xD3.toByte()
                apdu[2] = screenIndex.toByte()
                apdu[3] = type
                // 0xFC is 252, the same payload-plus-2 value that the other two branches compute
                // as length + 2.
                apdu[4] = 0xFC.toByte()
                // screenIndex, indexByte and blockSeq keep only their low 8 bits, so a sequence
                // past 255 wraps to 0.
                apdu[5] = indexByte.toByte()
                apdu[6] = blockSeq.toByte()
                System.arraycopy(data, p * APDU_PAYLOAD_250, apdu, 7, APDU_PAYLOAD_250)

                val resp = send(isoDep, apdu)
                if (resp != "9000") return resp
                blockSeq++
            }

            if (lastPieceLen != 0) {
                val apdu = ByteArray(7 + lastPieceLen)
                apdu[0] = 0xF0.toByte()
                apdu[1] = 0xD3.toByte()
                apdu[2] = screenIndex.toByte()
                apdu[3] = 0x01.toByte()
                apdu[4] = (lastPieceLen + 2).toByte()
                apdu[5] = indexByte.toByte()
                apdu[6] = blockSeq.toByte()
                System.arraycopy(data, pieces * APDU_PAYLOAD_250, apdu, 7, lastPieceLen)
                val resp = send(isoDep, apdu)
                return resp
            }
            return "9000"
        }

        val apdu = ByteArray(7 + data.size)
        apdu[0] = 0xF0.toByte()
        apdu[1] = 0xD3.toByte()
        apdu[2] = screenIndex.toByte()
        apdu[3] = 0x01.toByte()
        // data here is at most 250 bytes, so data.size + 2 fits in one byte.
        apdu[4] = (data.size + 2).toByte()
        apdu[5] = indexByte.toByte()
        apdu[6] = 0x00.toByte()
        System.arraycopy(data, 0, apdu, 7, data.size)
        return send(isoDep, apdu)
    }

    /**
     * Returns "9000" when the response ends in 90 00 and the full response hex for any other
     * status word. It returns "ERROR" when transceive throws, and callers compare only against
     * "9000".
     */
    private fun send(isoDep: IsoDep, apdu: ByteArray): String {
        return try {
            val shortResp = isoDep.transceive(apdu)
            val fullHex = TongCardNfcUtils.bytesToHex(shortResp)
            // A response shorter than two bytes is compared whole.
            val swStr = if (fullHex.length >= 4) fullHex.substring(fullHex.length - 4) else fullHex
            if (swStr != "9000") {
                Logger.w(TAG, "APDU failed: sw=$swStr, resp=$fullHex")
                fullHex
            } else {
                "9000"
            }
        } catch (e: Exception) {
            Logger.e(TAG, "APDU transceive failed", e)
            "ERROR"
        }
    }
}
