/*
 * Downloads a device file into memory. It sends a GET for baseUrl()/path with download=1 and
 * rejects bodies that declare more than 500 MB. It then copies the stream in 8 KB reads into a
 * byte array and reports progress through the optional callback. Both streams are vars declared
 * outside the try, so the OOM handler and finally can close them.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import java.io.ByteArrayOutputStream
import java.io.InputStream
import okhttp3.Request

internal suspend fun DeviceAPI.downloadFileRequest(
    filePath: String,
    onProgress: ((downloaded: Long, total: Long) -> Unit)?
): Result<ByteArray> {
    var inputStream: InputStream? = null
    var outputStream: ByteArrayOutputStream? = null

    return try {
        Logger.d("DeviceAPI", "⬇️ 下载文件: $filePath")

        val cleanPath = filePath.trimStart(*charArrayOf())
        val url = "${baseUrl().trimEnd(*charArrayOf())}/$cleanPath?download=1"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            val errorMsg = context.getString(R.string.device_api_download_failed, response.code)
            Logger.e("DeviceAPI", errorMsg)
            return Result.failure(Exception(errorMsg))
        }

        val body = response.body
            ?: return Result.failure(Exception(context.getString(R.string.device_api_error_download_empty)))

        // OkHttp returns -1 when the length is unknown. That value passes the size check, is
        // passed to onProgress as the total, and never equals totalRead.
        val contentLength = body.contentLength()
        Logger.d("DeviceAPI", "$contentLength")

        // 500 * 1024 * 1024L is 524,288,000 bytes. The L on the last factor makes the product a
        // Long.
        val maxFileSize = 500 * 1024 * 1024L
        if (contentLength > maxFileSize) {
            val errorMsg = "${contentLength / (1024 * 1024)}${maxFileSize / (1024 * 1024)}"
            Logger.e("DeviceAPI", errorMsg)
            body.close()
            return Result.failure(Exception(errorMsg))
        }

        inputStream = body.byteStream()
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalRead = 0L
        var lastReportedProgress = 0L

        outputStream = ByteArrayOutputStream()

        onProgress?.invoke(0, contentLength)

        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
            totalRead += bytesRead

            // Report progress at most every 256 KB, and once the whole content has arrived
            val progressDelta = totalRead - lastReportedProgress
            // Take a 600 KB body read in full 8 KB chunks. Reports fire at 262,144 and 524,288
            // bytes, then at 614,400 bytes when totalRead matches the length.
            if (progressDelta >= 256 * 1024 || totalRead == contentLength) {
                onProgress?.invoke(totalRead, contentLength)
                lastReportedProgress = totalRead
            }
        }

        val result = outputStream.toByteArray()
        Logger.d("DeviceAPI", "${result.size} bytes")
        Result.success(result)
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The streams
        // are closed here and again in finally, and Closeable makes a repeated close have no
        // effect.
        Logger.e("DeviceAPI", "❌ 下载文件OOM异常（内存不足）", e)
        try {
            inputStream?.close()
        } catch (closeError: Exception) {
            Logger.w("DeviceAPI", "OOM时关闭输入流异常: ${closeError.message}")
        }
        try {
            outputStream?.close()
        } catch (closeError: Exception) {
            Logger.w("DeviceAPI", "OOM时关闭输出流异常: ${closeError.message}")
        }
        System.gc()
        Result.failure(Exception("内存不足，无法下载大文件"))
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "下载文件异常", e)
        Result.failure(e)
    } finally {
        // finally runs on every path, including the early returns, and closes whichever streams
        // were assigned. Close errors are only logged, so they never replace the returned Result.
        try {
            inputStream?.close()
        } catch (e: Exception) {
            Logger.w("DeviceAPI", "${e.message}")
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
            Logger.w("DeviceAPI", "关闭输出流异常: ${e.message}")
        }
    }
}
