/*
 * Reads the header of XT-family files through a ContentResolver, either to identify the format
 * from its first four bytes or to pull out a little-endian width and height. readFileResolution
 * picks a reader by extension. Each reader opens its own stream, closes it with use, and turns any
 * exception into a logged null. XTC takes two passes: the first reads a 64-bit offset at byte 24,
 * and the second reopens the file and skips to that offset.
 */
package com.calnolia.xtplushpaper.utils

import android.content.Context
import android.net.Uri
import java.io.DataInputStream

/**
 * XTG/XTH/XTC 文件头读取工具：读取分辨率并根据魔数识别文件格式。
 */
object XtgXtcFileReader {

    private const val TAG = "XtgXtcFileReader"

    private val MAGIC_XTG = byteArrayOf(0x58, 0x54, 0x47, 0x00)
    private val MAGIC_XTH = byteArrayOf(0x58, 0x54, 0x48, 0x00)
    private val MAGIC_XTC = byteArrayOf(0x58, 0x54, 0x43, 0x00)

    /**
     * Width and height are unsigned 16-bit values, so each lies in 0..65535.
     */
    data class FileResolution(val width: Int, val height: Int)

    /** XTG/XTH 文件：跳过 4 字节魔数，偏移 4-5 为宽，偏移 6-7 为高（小端） */
    private fun readXtgXthResolution(context: Context, uri: Uri): FileResolution? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val stream = DataInputStream(input)
                stream.skipBytes(4)
                val wl = ByteArray(2); stream.readFully(wl)
                // The low byte comes first, so bytes 0x20 and 0x03 give 0x20 | (0x03 shl 8) = 800.
                val width = (wl[0].toInt() and 0xFF) or ((wl[1].toInt() and 0xFF) shl 8)
                val hl = ByteArray(2); stream.readFully(hl)
                val height = (hl[0].toInt() and 0xFF) or ((hl[1].toInt() and 0xFF) shl 8)
                Logger.d(TAG, "XTG/XTH文件分辨率: ${width}x$height")
                FileResolution(width, height)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "读取XTG/XTH文件分辨率失败", e)
            null
        }
    }

    /** XTC 文件：从偏移 24 读取 8 字节小端偏移量 L，再从 L 跳过 12 字节读取宽高（小端） */
    private fun readXtcResolution(context: Context, uri: Uri): FileResolution? {
        return try {
            val afterMetadata = context.contentResolver.openInputStream(uri)?.use { input ->
                val stream = DataInputStream(input)
                stream.skipBytes(24)
                val buf = ByteArray(8); stream.readFully(buf)
                var value = 0L
                for (i in 0 until 8) {
                    // Byte i is shifted by i*8, so buf[0] is the least significant byte; masking
                    // with 0xFFL stops negative bytes from sign-extending into the higher bits.
                    value = value or ((buf[i].toLong() and 0xFFL) shl (i * 8))
                }
                value
            } ?: return null

            // A new stream is opened because the offset counts from the start of the file, and the
            // first stream was already read past byte 32 and closed.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val stream = DataInputStream(input)
                stream.skipBytes(afterMetadata.toInt())
                // The width sits 12 bytes after the offset, and the height 2 bytes after that.
                stream.skipBytes(12)
                val wl = ByteArray(2); stream.readFully(wl)
                val width = (wl[0].toInt() and 0xFF) or ((wl[1].toInt() and 0xFF) shl 8)
                val hl = ByteArray(2); stream.readFully(hl)
                val height = (hl[0].toInt() and 0xFF) or ((hl[1].toInt() and 0xFF) shl 8)
                Logger.d(TAG, "XTC文件分辨率: ${width}x$height")
                FileResolution(width, height)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "读取XTC文件分辨率失败", e)
            null
        }
    }

    fun readFileResolution(context: Context, uri: Uri, fileExtension: String): FileResolution? {
        // Matching ignores case, so "XTG" reaches the same reader as "xtg".
        return when (fileExtension.lowercase()) {
            "xtg", "xth" -> readXtgXthResolution(context, uri)
            "xtc" -> readXtcResolution(context, uri)
            "xtch", "xtcg", "xtcz" -> null
            else -> {
                Logger.w(TAG, "不支持的文件格式: $fileExtension")
                null
            }
        }
    }

    /**
     * 通过文件头 4 字节魔数识别格式，返回 "xtg"/"xth"/"xtc"，无法识别时返回 null。
     */
    fun detectXtExtension(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buf = ByteArray(4)
                // A single read that returns fewer than four bytes, or -1 on an empty file, gives
                // null, and return@use still closes the stream.
                if (input.read(buf) != 4) return@use null

                when {
                    buf.contentEquals(MAGIC_XTG) -> "xtg"
                    buf.contentEquals(MAGIC_XTH) -> "xth"
                    buf.contentEquals(MAGIC_XTC) -> "xtc"
                    else -> null
                }
            }
        } catch (e: Exception) {
            // A failure is logged only as a warning and returns the same null as an unrecognised
            // magic.
            Logger.w(TAG, "检测 XT 魔数失败: ${e.message}")
            null
        }
    }
}
