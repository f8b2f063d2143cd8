/*
 * Encodes a byte buffer as a stream of literal bytes and back-reference tokens. A 14-bit hash of
 * the next three bytes finds the most recent earlier position with the same hash. Each step either
 * copies one literal or, for a match of at least 3 bytes, writes a 2-byte short token, a 3-byte
 * medium token or the matched bytes verbatim, and then skips past the match. Every write checks
 * the output bound and returns -1 on overflow.
 */
package com.calnolia.xtplushpaper.tongcard

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 廷卡发送封包的 LZO1X-1 风格压缩器（raw block）。
 */
object TongCardLzoCompressor {

    private const val TAG = "TongCardLzoCompressor"

    private const val D_BITS = 14
    private const val D_SIZE = 1 shl D_BITS     // 16384
    private const val D_MASK = D_SIZE - 1       // 16383

    // M2 短匹配最大偏移 1023、M3 最大偏移 16384、匹配最大偏移 49151
    private const val M2_MAX_OFFSET = 0x03ff
    private const val M2_MAX_LEN = 8
    private const val M3_MAX_OFFSET = 0x4000
    /**
     * Matches farther back than 49151 bytes are never tried.
     */
    private const val M4_MAX_OFFSET = 0xbfff

    /**
     * LZO1X-1 压缩（纯 raw block）。
     *
     * @param input 输入明文字节
     * @param inputLen 明文字节数
     * @param output 输出缓冲区，空间不足时返回 -1
     * @param outputLen 输出参数：输出实际写入字节数
     * @param dict 字典缓冲区（当前实现未使用，内部另建哈希表）
     * @return 压缩结果码，0 = 成功
     */
    fun lzo1x_1_compress(
        input: ByteArray, inputLen: Int,
        output: ByteArray, outputLen: IntArray,
        dict: IntArray
    ): Int {
        if (inputLen == 0) { outputLen[0] = 0; return 0 }
        // Inputs of 1 or 2 bytes are copied unchanged, since a hash needs three bytes.
        if (inputLen < 3) {
            for (i in 0 until inputLen) {
                if (i >= output.size) { Logger.e(TAG, "输出缓冲区溢出"); return -1 }
                output[i] = input[i]
            }
            outputLen[0] = inputLen
            return 0
        }

        // The main loop stops two bytes before the end so hashFunc always has three bytes, and the
        // trailing loop copies whatever is left.
        val ip_end = inputLen - 2
        // 每次压缩使用新的哈希表
        val table = IntArray(D_SIZE)
        var ip = 0      // 输入位置
        var op = 0      // 输出位置

        while (ip < ip_end) {
            // 计算 hash 并查表
            val dv = hashFunc(input, ip)
            // Table slots start at 0, so 0 means empty, and an earlier occurrence at position 0 is
            // never used as a match source.
            val m_pos = table[dv]
            table[dv] = ip

            // 尝试匹配
            var matchLen = 0
            var matchOffset = 0
            if (m_pos > 0 && ip - m_pos <= M4_MAX_OFFSET) {
                matchOffset = ip - m_pos
                // 统计匹配长度（匹配源不越过当前位置）
                var len = 0
                // len cannot exceed matchOffset because the source must stay before ip, so source
                // and target never overlap.
                while (ip + len < inputLen && m_pos + len < ip && input[ip + len] == input[m_pos + len]) {
                    len++
                }
                matchLen = len
            }

            if (matchLen >= 3) {
                ip += matchLen  // 跳过已编码的字节
                if (matchLen <= M2_MAX_LEN && matchOffset <= M2_MAX_OFFSET) {
                    // M2 短匹配：
                    // 第 1 字节：32 + ((len-1) << 2) + offset 的第 8~9 位
                    // 第 2 字节：offset 低 8 位
                    if (op + 2 > output.size) { Logger.e(TAG, "输出缓冲区溢出"); return -1 }
                    // Example: length 5 and offset 300 store 4, giving 4<<2 + 32 + (300>>8 = 1) =
                    // 49, then 300 & 255 = 44.
                    matchLen--
                    output[op++] = ((matchLen shl 2) + 32 + ((matchOffset shr 8) and 3)).toByte()
                    output[op++] = (matchOffset and 0xff).toByte()
                } else if (matchLen <= 33 && matchOffset <= M3_MAX_OFFSET) {
                    // M3 中匹配：
                    // 字节 1：len + 30；字节 2：offset & 255；字节 3：offset >> 8
                    if (op + 3 > output.size) { Logger.e(TAG, "输出缓冲区溢出"); return -1 }
                    // Example: length 20 and offset 5000 give 50, then 5000 & 255 = 136, then 5000
                    // >> 8 = 19.
                    output[op++] = (matchLen + 30).toByte()
                    output[op++] = (matchOffset and 255).toByte()
                    output[op++] = ((matchOffset shr 8) and 0xff).toByte()
                } else {
                    // 过长或偏移过大的匹配：不编码，直接原样输出这些输入字节
                    if (op + matchLen > output.size) { Logger.e(TAG, "输出缓冲区溢出"); return -1 }
                    for (i in 0 until matchLen) {
                        output[op++] = input[ip - matchLen + i]
                    }
                }
            } else {
                // 无匹配，输出 literal 字节
                if (op + 1 > output.size) { Logger.e(TAG, "输出缓冲区溢出"); return -1 }
                output[op++] = input[ip]
                ip++
            }
        }

        // 输出剩余字节（无匹配末尾）
        while (ip < inputLen) {
            if (op + 1 > output.size) { Logger.e(TAG, "输出缓冲区溢出"); return -1 }
            output[op++] = input[ip++]
        }

        outputLen[0] = op
        return 0
    }

    /**
     * Hash 函数：取 pos 起的 3 个字节（大端拼成 24 位），
     * 乘以 2654435769 后右移 18 位，再取低 14 位作为表索引。
     */
    private fun hashFunc(data: ByteArray, pos: Int): Int {
        if (pos + 2 >= data.size) return 0
        val dv = ((data[pos].toInt() and 0xff) shl 16) or
                ((data[pos + 1].toInt() and 0xff) shl 8) or
                (data[pos + 2].toInt() and 0xff)
        // dv is at most 24 bits, so the product fits in a Long and stays non-negative, and the
        // mask keeps the index inside the 16384-slot table.
        val idx = ((dv.toLong() * 2654435769L) ushr 18).toInt() and D_MASK
        return idx
    }
}
