/*
 * Streams a file into an OkHttp request in 8 KiB chunks, reporting bytes sent, the total and a
 * speed to an optional callback. The speed covers only the bytes sent since the last report, and
 * reports are throttled by elapsed time.
 */
package com.calnolia.xtplushpaper.network

import android.os.SystemClock

import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

/**
 * 带进度回报的 [RequestBody]
 *
 * 继承自 [RequestBody]，将 [file] 的写入操作拦截并计算回传进度。
 *
 * @param file       要上传的文件
 * @param contentType MIME 类型
 * @param onProgress 进度回调 `(uploaded, total, speedBps)`
 */
class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    private val onProgress: ((Long, Long, Long) -> Unit)?
) : RequestBody() {

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 8 * 1024
    }

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = file.length()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        var uploaded = 0L
        // The clock starts when writeTo begins, so the first speed is measured from that point.
        var lastReportTime = SystemClock.elapsedRealtime()
        var lastReportedBytes = 0L

        file.inputStream().use { inputStream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                sink.write(buffer, 0, bytesRead)
                uploaded += bytesRead

                // 进度回调（至多每 200ms 回报一次，避免频繁回调）
                if (onProgress != null) {
                    val now = SystemClock.elapsedRealtime()
                    val elapsed = now - lastReportTime
                    // Speed is the bytes since the last report scaled to per second. For example,
                    // 16384 bytes over 200 ms gives 16384*1000/200 = 81920 B/s; an elapsed time of
                    // 0 gives 0.
                    val speedBps = if (elapsed > 0) {
                        ((uploaded - lastReportedBytes) * 1000L / elapsed)
                    } else {
                        0L
                    }

                    // 每 200ms 或传输完成时回调
                    if (elapsed >= 200 || uploaded == total) {
                        onProgress(uploaded, total, speedBps)
                        lastReportTime = now
                        lastReportedBytes = uploaded
                    }
                }
            }

            // Flushes after the last chunk so buffered bytes reach the sink before the input
            // stream closes.
            sink.flush()
        }
    }
}
