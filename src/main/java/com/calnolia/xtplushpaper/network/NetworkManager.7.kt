package com.calnolia.xtplushpaper.network

import android.os.SystemClock
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

// This file shows part of the NetworkManager object: the streaming download of a file to disk,
// covering retries on network binding errors, progress reporting and closing of resources.
// Members used here but declared elsewhere in the object:
//   private fun isLocalDeviceRequest(url: String): Boolean
//   fun clearNetworkCache()
//   suspend fun prepareNetworkForApiRequest(): Boolean
object NetworkManager {

    private const val TAG = "NetworkManager"

    // 文件下载最大限制：500MB
    private const val MAX_DOWNLOAD_FILE_SIZE = 500L * 1024 * 1024

    /**
     * 文件流式下载方法（用于大文件）
     *
     * @param fileUrl 文件URL
     * @param outputFile 输出文件
     * @param onProgress 进度回调 (当前已下载字节, 总字节数, 下载速度(字节/秒))
     * @return 下载是否成功
     */
    suspend fun downloadFileToFile(
        fileUrl: String,
        outputFile: File,
        onProgress: ((Long, Long, Long) -> Unit)? = null
    ): Boolean {
        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        var response: Response<ResponseBody>? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        
        try {
            Logger.d(TAG, "开始流式下载文件: $fileUrl -> ${outputFile.absolutePath}")
            
            // 判断使用本地网络还是云端网络
            if (isLocalDeviceRequest(fileUrl)) {
                Logger.d(TAG, "本地设备文件下载，准备本地网络")
            } else {
                Logger.d(TAG, "云端文件下载，准备云端网络")
            
                prepareNetworkForApiRequest()
            }

            // 发送请求
            try {
                response = withContext(Dispatchers.IO) {
                    apiService.downloadFile(fileUrl)
                }
            } catch (e: SocketException) {
                // Only one retry is made. If the retried call throws, that exception is not caught
                // by the sibling handler below; it reaches the outer Exception handler, which
                // deletes outputFile and returns false.
                if (e.message?.contains("EPERM") == true || e.message?.contains("Operation not permitted") == true) {
                    Logger.e(TAG, "❌ 下载文件时网络绑定失败 (EPERM)，清除缓存并重新获取网络")
                    clearNetworkCache()
                    // 重新准备网络连接
                    prepareNetworkForApiRequest()
                    // 重试请求
                    response = withContext(Dispatchers.IO) {
                        apiService.downloadFile(fileUrl)
                    }
                } else {
                    Logger.e(TAG, "下载文件异常 (SocketException): ${e.message}", e)
                    return false
                }
            } catch (e: Exception) {
                Logger.e(TAG, "下载文件异常: ${e.message}", e)
                return false
            }
            
            // 检查响应
            if (response == null) {
                Logger.e(TAG, "下载响应为null")
                return false
            }
            
            if (!response.isSuccessful) {
                Logger.e(TAG, "下载失败: ${response.code()} - ${response.message()}")
                response.body()?.close()
                return false
            }
            
            val responseBody = response.body()
            if (responseBody == null) {
                Logger.e(TAG, "响应体为空")
                return false
            }
            
            // 检查文件大小
            val totalBytes = responseBody.contentLength()
            Logger.d(TAG, "文件总大小: $totalBytes 字节")

            // 检查文件是否过大
            if (totalBytes > MAX_DOWNLOAD_FILE_SIZE) {
                Logger.e(
                    TAG,
                    "文件过大 (${totalBytes / (1024 * 1024)}MB)，超过限制 (${MAX_DOWNLOAD_FILE_SIZE / (1024 * 1024)}MB)，拒绝下载"
                )
                responseBody.close()
                return false
            }

            // 确保输出目录存在
            outputFile.parentFile?.mkdirs()
            
            // 开始流式下载
            inputStream = responseBody.byteStream()
            // This truncates any existing file at this path before writing.
            outputStream = FileOutputStream(outputFile)
            
            // A fixed 8 KB buffer keeps memory use independent of file size.
            val buffer = ByteArray(8192)
            var bytesRead: Int
            var totalBytesRead: Long = 0
            // The first progress report waits 50 ms from the start of streaming.
            var lastProgressTime = SystemClock.elapsedRealtime()
            var lastProgressBytes: Long = 0
            
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead

                // 报告进度
                onProgress?.let {
                    val currentTime = SystemClock.elapsedRealtime()
                    val timeDiff = currentTime - lastProgressTime
                    val bytesDiff = totalBytesRead - lastProgressBytes
                    
                    // 计算下载速度
                    val bytesPerSecond = if (timeDiff > 0) {
                        (bytesDiff * 1000) / timeDiff
                    } else {
                        0L
                    }
                    
                    // 每50ms报告一次进度，或者下载完成时报告
                    if (timeDiff >= 50 || totalBytesRead == totalBytes) {
                        it.invoke(totalBytesRead, totalBytes, bytesPerSecond)
                        lastProgressTime = currentTime
                        lastProgressBytes = totalBytesRead
                    }
                }
            }
            
            // 确保所有数据都写入文件
            outputStream.flush()
            
            Logger.d(TAG, "文件流式下载完成，共 $totalBytesRead 字节")
            // The finally block still runs after this return and closes all three resources.
            return true
            
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own handler. Streams
            // are closed here before the partial file is deleted. The finally block closes them
            // again, which has no effect on an already closed stream.
            Logger.e(TAG, "❌ 下载文件OOM异常（内存不足）", e)
            
            // 释放资源并清理不完整的文件
            try {
                inputStream?.close()
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时关闭输入流异常: ${cleanupException.message}")
            }
            try {
                outputStream?.close()
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时关闭输出流异常: ${cleanupException.message}")
            }
            try {
                response?.body()?.close()
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时关闭响应异常: ${cleanupException.message}")
            }
            try {
                if (outputFile.exists()) {
                    outputFile.delete()
                }
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "OOM时删除不完整文件失败: ${cleanupException.message}")
            }
            
            // 提示垃圾回收
            System.gc()
            return false
        } catch (e: Exception) {
            // Coroutine cancellation also arrives here, since CancellationException is an
            // Exception. It deletes the partial file and returns false.
            Logger.e(TAG, "流式下载文件异常: ${e.message}", e)
            
            // 清理不完整的文件
            try {
                if (outputFile.exists()) {
                    outputFile.delete()
                }
            } catch (cleanupException: Exception) {
                Logger.w(TAG, "删除不完整文件失败: ${cleanupException.message}")
            }
            
            return false
        } finally {
            // 确保资源被关闭
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Logger.w(TAG, "关闭输入流异常: ${e.message}")
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
                Logger.w(TAG, "关闭输出流异常: ${e.message}")
            }
            try {
                response?.body()?.close()
            } catch (e: Exception) {
                Logger.w(TAG, "关闭响应体异常: ${e.message}")
            }
        }
    }
}
