package com.calnolia.xtplushpaper.network

import android.os.SystemClock
import com.calnolia.xtplushpaper.utils.Logger
import java.io.ByteArrayOutputStream
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object NetworkManager {
    private const val TAG = "NetworkManager"

    /**
     * 检查服务器是否可达
     */
    fun isServerReachable(): Boolean {
        // Blocking call on the caller's thread. Any exception or non-2xx status yields false.
        return try {
            val request = Request.Builder()
                .url(getBaseUrl())
                .head()  // 使用HEAD请求快速测试
                .build()
            val response = createOkHttpClient().newCall(request).execute()
            val success = response.isSuccessful
            response.close()
            success
        } catch (e: Exception) {
            Logger.w(TAG, "服务器不可达: ${e.message}")
            false
        }
    }
    
    // ========== 文件下载 ==========
    
    /**
     * 下载文件
     * 支持本地和云端URL的自动网络切换
     * 
     * ⚠️ 警告：此方法会将整个文件加载到内存，仅适用于小文件（<50MB）
     * 对于大文件，请使用 downloadFileToFile() 方法
     * 
     * @param fileUrl 文件的完整URL
     * @param onProgress 可选的进度回调 (downloadedBytes, totalBytes, speedBytesPerSec)
     * @return 文件的字节数组，失败（包括内存不足）返回null
     * 
     * @see downloadFileToFile
     */
    suspend fun downloadFile(fileUrl: String, onProgress: ((Long, Long, Long) -> Unit)? = null): ByteArray? {
        return try {
            Logger.d(TAG, "开始下载文件: $fileUrl")
            
            val isLocalRequest = isLocalDeviceRequest(fileUrl)
            
            // Cloud URLs have a network prepared first; local-device URLs go out on the current
            // binding.
            if (isLocalRequest) {
                Logger.d(TAG, "本地设备文件下载，准备本地网络")
            } else {
                Logger.d(TAG, "云端文件下载，准备云端网络")
                prepareNetworkForApiRequest()
            }
            
            val response = try {
                withContext(Dispatchers.IO) {
                    downloadFileResponse(fileUrl)
                }
            } catch (e: SocketException) {
                if (e.message?.contains("EPERM") == true || e.message?.contains("Operation not permitted") == true) {
                    Logger.e(TAG, "❌ 下载文件时网络绑定失败 (EPERM)，清除缓存并重新获取网络")
                    clearNetworkCache()
                    prepareNetworkForApiRequest()
                    withContext(Dispatchers.IO) {
                        downloadFileRetryResponse(fileUrl)
                    }
                } else {
                    throw e
                }
            }
            
            if (!response.isSuccessful) {
                Logger.e(TAG, "下载失败: ${response.code()} - ${response.message()}")
                return null
            }
            
            val body = response.body()
            if (body == null) {
                Logger.e(TAG, "响应体为空")
                return null
            }
            
            // OkHttp returns -1 when the length is unknown, so the size limit passes and the
            // completion check never matches.
            val contentLength = body.contentLength()
            Logger.d(TAG, "文件总大小: $contentLength 字节")
            
            // ✅ OOM防护：检查文件大小
            val maxSafeSize = 52428800L  // 50MB安全限制
            if (contentLength > maxSafeSize) {
                Logger.e(TAG, "❌ 文件过大 (${contentLength / 1024 / 1024}MB)，超过限制 (${maxSafeSize / 1024 / 1024}MB)，请使用 downloadFileToFile()")
                body.close()
                return null
            }
            
            // 警告大文件
            if (contentLength > 10 * 1024 * 1024) {  // >10MB
                Logger.w(TAG, "⚠️ 文件较大 (${contentLength / 1024 / 1024}MB)，建议使用 downloadFileToFile() 避免OOM")
            }
            
            // 分块读取到内存缓冲区
            val inputStream = body.byteStream()
            val buffer = ByteArray(8192)  // 8KB缓冲区
            var downloadedBytes = 0L
            
            val outputStream = ByteArrayOutputStream()
            var bytesRead: Int
            var lastProgressTime = SystemClock.elapsedRealtime()
            var lastProgressBytes = 0L
            val progressInterval = 1024 * 1024L  // 1MB报告一次进度
            
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead
                
                // 进度回调
                if (onProgress != null && (downloadedBytes % progressInterval == 0L || downloadedBytes == contentLength)) {
                    val currentTime = SystemClock.elapsedRealtime()
                    val timeDiff = currentTime - lastProgressTime
                    val speed = if (timeDiff > 0) {
                        ((downloadedBytes - lastProgressBytes) * 1000) / timeDiff
                    } else 0L
                    
                    // Reports are throttled to one per 200 ms except on completion. The baseline
                    // moves only when a report is sent, so speed averages over the time since the
                    // last report.
                    if (timeDiff >= 200 || downloadedBytes == contentLength) {  // 每200ms或完成时更新
                        onProgress(downloadedBytes, contentLength, speed)
                        lastProgressTime = currentTime
                        lastProgressBytes = downloadedBytes
                    }
                }
            }
            
            inputStream.close()
            val result = outputStream.toByteArray()
            
            Logger.d(TAG, "文件下载完成，共 ${result.size} 字节")
            result
            
        } catch (e: OutOfMemoryError) {
            Logger.e(TAG, "❌ 下载文件OOM异常（内存不足），建议使用 downloadFileToFile()", e)
            System.gc()
            null
        } catch (e: Exception) {
            Logger.e(TAG, "下载文件异常: ${e.message}", e)
            null
        }
    }
}
