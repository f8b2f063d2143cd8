package com.calnolia.xtplushpaper.utils

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * 文件 MD5 计算工具类
 * 
 * 用于计算文件的 MD5 哈希值，支持文件路径、输入流和字节数组
 */
object FileMD5Utils {
    
    private const val TAG = "FileMD5Utils"
    private const val BUFFER_SIZE = 8192
    
    /**
     * 计算文件的 MD5 哈希值
     * 
     * @param file 要计算 MD5 的文件
     * @return MD5 哈希值的十六进制字符串表示
     * @throws IllegalArgumentException 如果文件不存在
     * @throws RuntimeException 如果计算过程中发生错误
     */
    fun calculateMD5(file: File): String {
        // A missing file is checked before the try, so it surfaces as IllegalArgumentException
        // rather than the wrapped RuntimeException. A directory passes this check and fails when
        // the stream opens.
        if (!file.exists()) {
            val errorMsg = "文件不存在: ${file.absolutePath}"
            Logger.e(TAG, errorMsg)
            throw IllegalArgumentException(errorMsg)
        }
        
        return try {
            val md = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                // read may fill only part of the buffer, so only bytesRead bytes are hashed.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    md.update(buffer, 0, bytesRead)
                }
            }
            val digest = md.digest()
            // Each byte becomes two lowercase hex digits, e.g. byte -1 gives "ff", so the 16-byte
            // digest gives 32 characters.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            val errorMsg = "计算文件 MD5 失败: ${file.absolutePath}"
            Logger.e(TAG, errorMsg, e)
            // The thrown message omits the path, which only goes to the log.
            throw RuntimeException("计算文件 MD5 失败", e)
        }
    }
    
    /**
     * 计算输入流的 MD5 哈希值
     * 
     * @param inputStream 要计算 MD5 的输入流
     * @return MD5 哈希值的十六进制字符串表示
     * @throws RuntimeException 如果计算过程中发生错误
     */
    fun calculateMD5(inputStream: InputStream): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            // Reads to the end and leaves the stream exhausted. It is not closed here; the caller
            // owns it.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                md.update(buffer, 0, bytesRead)
            }
            val digest = md.digest()
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            val errorMsg = "计算输入流 MD5 失败"
            Logger.e(TAG, errorMsg, e)
            throw RuntimeException(errorMsg, e)
        }
    }
    
    /**
     * 计算字节数组的 MD5 哈希值
     * 
     * @param data 要计算 MD5 的字节数组
     * @return MD5 哈希值的十六进制字符串表示
     * @throws RuntimeException 如果计算过程中发生错误
     */
    fun calculateMD5(data: ByteArray): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(data)
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            val errorMsg = "计算字节数组 MD5 失败"
            Logger.e(TAG, errorMsg, e)
            throw RuntimeException(errorMsg, e)
        }
    }
}
