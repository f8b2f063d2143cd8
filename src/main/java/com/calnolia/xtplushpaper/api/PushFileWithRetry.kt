/*
 * Uploads a local file to the device as a multipart POST to the "/edit" endpoint, making up to
 * five attempts on the IO dispatcher. It first checks that the file exists and that
 * ensureTargetDirectoryExists succeeds. It then builds a single request whose ProgressRequestBody
 * passes byte counts and a percentage to the caller's callbacks. A successful response returns its
 * body text. 4xx codes, the fifth failed attempt, and socket errors saying the machine is off the
 * network all end the call at once. Other failures wait two seconds and try again, and every
 * failure is also reported to UserActionTracker.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.network.ProgressRequestBody
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request

private const val TAG_NAME = "DeviceAPI"

internal suspend fun DeviceAPI.pushFile(
    fileName: String,
    file: File,
    targetDevicePath: String? = null,
    onProgressWithDetails: (Long, Long, Long) -> Unit,
    onProgress: ((progress: Int) -> Unit)?
): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d(TAG_NAME, "📤 开始推送文件: $fileName (${file.length() / 1024}KB)")
        if (!file.exists()) {
            return@withContext Result.failure(Exception(context.getString(R.string.device_api_error_file_not_found, file.absolutePath)))
        }

        // Any directory-setup failure is returned as is, before any bytes are sent.
        ensureTargetDirectoryExists(targetDevicePath).exceptionOrNull()?.let { return@withContext Result.failure(it) }

        // Without an explicit target, the configured push path and fileName are joined with no
        // separator added, so the configured value must already end where the name should begin.
        val uploadPath = targetDevicePath ?: "${DeviceConfig.getPushTargetPath()}$fileName"
        Logger.d(TAG_NAME, "上传文件到: $uploadPath")

        val fileBody = ProgressRequestBody(
            file,
            "application/octet-stream".toMediaType()
        ) { uploadedBytes, totalBytes, speed ->
            onProgressWithDetails(uploadedBytes, totalBytes, speed)
            // Guards the percentage against division by zero; for example, 512 of 2048 bytes gives
            // 25.
            if (totalBytes > 0) {
                onProgress?.invoke((uploadedBytes * 100 / totalBytes).toInt())
            }
        }
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("data", uploadPath, fileBody)
            .build()

        Logger.d(TAG_NAME, "📊 文件大小: ${file.length()} bytes (${file.length() / 1024}KB)")
        Logger.d(TAG_NAME, "📊 请求体大小: ${requestBody.contentLength()} bytes")

        // The same Request is re-executed on every attempt rather than rebuilt.
        val request = Request.Builder().url(getDeviceUrl("/edit")).post(requestBody).build()
        var lastError: Exception? = null

        // Attempts are indexed 0 to 4, so attempt 4 is the last one.
        for (attempt in 0 until 5) {
            try {
                Logger.d(TAG_NAME, "执行上传 (尝试 ${attempt + 1}/5)")
                client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        Logger.d(TAG_NAME, "✅ 文件推送成功: $fileName")
                        onProgress?.invoke(100)
                        return@withContext Result.success(responseBody)
                    }

                    val errorMessage = context.getString(R.string.device_api_upload_failed, response.code, responseBody)
                    Logger.w(TAG_NAME, errorMessage)
                    UserActionTracker.trackAction("DeviceAPI_Push_Failed", mapOf(
                        "fileName" to fileName, "attempt" to (attempt + 1), "maxRetries" to 5,
                        "httpCode" to response.code, "error" to errorMessage
                    ))
                    // Client errors are not retried, and on the last attempt any HTTP failure
                    // returns here. Other codes fall through to a two-second wait inside the use
                    // block before the next attempt.
                    if (response.code in 400..499 || attempt >= 4) {
                        return@withContext Result.failure(Exception(errorMessage))
                    }
                    delay(2000L)
                }
            } catch (e: SocketException) {
                // 检查WiFi是否已断开
                val isWifiOff = e.message?.contains("ENONET") == true || 
                               e.message?.contains("Machine is not on the network") == true
                // Detection relies only on the exception message text, so other socket errors go
                // on to the retry path.
                if (isWifiOff) {
                    // WiFi已断开，直接返回失败，不重试
                    Logger.e(TAG_NAME, "❌ WiFi网络已断开，停止上传")
                    UserActionTracker.trackAction("DeviceAPI_Push_Network_Disconnected", mapOf(
                        "fileName" to fileName, "attempt" to (attempt + 1),
                        "error" to "WiFi网络已断开"
                    ))
                    return@withContext Result.failure(Exception("WiFi网络已断开，请重新连接"))
                }
                // 其他SocketException，记录并重试
                lastError = e
                Logger.w(TAG_NAME, "上传异常 (尝试 ${attempt + 1}): ${e.message}")
                UserActionTracker.trackAction("DeviceAPI_Push_Socket_Exception", mapOf(
                    "fileName" to fileName, "attempt" to (attempt + 1), "error" to (e.message ?: "未知错误")
                ))
                // The delay is skipped after the final attempt, so the loop ends without waiting.
                if (attempt < 4) delay(2000L)
            } catch (e: Exception) {
                lastError = e
                Logger.w(TAG_NAME, "上传异常 (尝试 ${attempt + 1}): ${e.message}")
                UserActionTracker.trackAction("DeviceAPI_Push_Exception", mapOf(
                    "fileName" to fileName, "attempt" to (attempt + 1), "error" to (e.message ?: "未知错误"),
                    "errorType" to e.javaClass.simpleName
                ))
                if (attempt < 4) delay(2000L)
            }
        }

        // Keeps the last caught exception so the caller sees the real cause, and falls back to a
        // generic message only if none was recorded.
        val finalError = lastError ?: Exception(context.getString(R.string.device_api_error_push_failed))
        UserActionTracker.trackAction("DeviceAPI_Push_Final_Failed", mapOf(
            "fileName" to fileName, "maxRetries" to 5,
            "error" to (finalError.message ?: "未知错误")
        ))
        Result.failure(finalError)
    } catch (e: Exception) {
        Logger.e(TAG_NAME, "推送文件异常", e)
        UserActionTracker.trackAction("DeviceAPI_Push_Outer_Exception", mapOf(
            "fileName" to fileName, "error" to (e.message ?: "未知错误"), "errorType" to e.javaClass.simpleName
        ))
        Result.failure(e)
    }
}
