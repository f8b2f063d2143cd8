package com.calnolia.xtplushpaper.tongcard

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 曈卡设备信息解析
 *
 * raw is the hex of the config reply (00 D1 00 00 00) followed by the hex of the PIN-check reply
 * (F0 D8 ... 0E), as TongCardManager joins them. The config reply is read as:
 *
 * | offset | bytes | field                                                              |
 * |--------|-------|--------------------------------------------------------------------|
 * | 0      | 7     | UID                                                                |
 * | 7      | 2     | width, big-endian                                                  |
 * | 9      | 2     | height, big-endian                                                 |
 * | 11     | 1     | colour type = deviceType, the palette of TongCardImageProcessor:   |
 * |        |       | 0 black/white, 1 +red, 2 +yellow, 3 +red+yellow, 6 +red+yellow+green+blue |
 * | 12     | 1     | refreshScan: 0 vertical, otherwise horizontal                      |
 * | 13     | 1     | flags: bit0 compressed transfer, bit1 mirror horizontally, bit2 vertically |
 * | 14     | 2     | status word 90 00                                                  |
 *
 * What follows (the PIN-check reply) is kept in rawExtra.
 */
object TongCardDeviceInfoParser {

    private const val TAG = "TongCardDeviceInfoParser"
    private const val CONFIG_LEN = 14

    @Suppress("UNUSED_PARAMETER")
    fun parseDeviceInfo(context: Context, raw: String): TongCardInfo? {
        return try {
            val bytes = TongCardNfcUtils.hexStringToByteArray(raw)
            if (bytes.size < CONFIG_LEN + 2 ||
                !TongCardNfcUtils.isSuccessResponse(bytes.copyOfRange(0, CONFIG_LEN + 2))
            ) {
                Logger.e(TAG, "配置响应格式错误: $raw")
                return null
            }
            fun u8(i: Int) = bytes[i].toInt() and 0xFF
            val deviceType = u8(11)
            val colorCount = when (deviceType) {
                1, 2 -> 3
                3 -> 4
                6 -> 6
                else -> 2
            }
            val flags = u8(13)
            TongCardInfo(
                uid = TongCardNfcUtils.bytesToHex(bytes.copyOfRange(0, 7)),
                width = (u8(7) shl 8) or u8(8),
                height = (u8(9) shl 8) or u8(10),
                colorCount = colorCount,
                refreshScan = u8(12),
                deviceType = deviceType,
                isCompress = flags and 0x01 != 0,
                colorDesc = "${colorCount}_color Screen",
                flipHorizontal = flags and 0x02 != 0,
                flipVertical = flags and 0x04 != 0,
                rawExtra = raw.substring((CONFIG_LEN + 2) * 2)
            )
        } catch (e: Exception) {
            Logger.e(TAG, "解析设备信息失败: $raw", e)
            null
        }
    }
}
