/*
 * Logs every HTTP exchange through Logger. The request section has the method, URL, headers with
 * Authorization masked, and the body. After proceed, the response section adds status, headers,
 * elapsed milliseconds and body. A body is printed only when the exchange is not classed as file
 * traffic, its content type looks textual, and its length is unknown or at most 100 KB. Otherwise
 * a one-line summary gives the reason, type and size. The response body is read from a clone of
 * the source buffer, so the caller still receives the full stream. Exceptions from proceed itself
 * propagate without a response log.
 */
package com.calnolia.xtplushpaper.network

import com.calnolia.xtplushpaper.utils.Logger
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * 请求日志拦截器
 * 记录所有HTTP请求和响应的完整信息，包括：
 * - 请求：方法、URL、请求头、请求体
 * - 响应：状态码、响应头、响应体、耗时
 * 
 * 优化：对于文件请求/响应，只记录是否是文件，不记录文件内容
 * 这样可以避免记录过多数据导致日志文件巨大，也保护隐私和性能
 * 
 * 使用方式：
 * ```
 * OkHttpClient.Builder()
 *     .addInterceptor(RequestLogInterceptor())
 *     .build()
 * ```
 */
class RequestLogInterceptor : Interceptor {

    private val tag = "API_REQUEST"

    /** UTF-8编码 */
    private val utf8 = Charset.forName("UTF-8")

    /**
     * 判断是否是文件请求（根据URL或请求体类型）
     */
    private fun isFileRequest(request: Request): Boolean {
        // The match is a lowercase substring test over the whole URL, host and query included.
        // "/api/v1/files/upload" matches "/file" and "/upload", while "/api/v1/ai/convert_xtc"
        // matches nothing.
        val urlString = request.url.toString().lowercase()
        
        // 检查URL路径是否包含文件相关关键词
        if (FILE_URL_PATTERNS.any { urlString.contains(it) }) {
            return true
        }
        
        // 检查请求体类型是否是文件类型
        val requestBody = request.body
        // A missing body or content type becomes an empty string, which matches no entry, so the
        // result then rests on the URL alone.
        val contentType = requestBody?.contentType()?.toString()?.lowercase() ?: ""
        
        // Because "multipart/form-data" is listed, every multipart body counts as a file even on a
        // non-file URL.
        return FILE_CONTENT_TYPES.any { contentType.contains(it) }
    }
    
    /**
     * 判断是否是文件响应（根据URL或响应Content-Type）
     */
    private fun isFileResponse(response: Response): Boolean {
        // Uses the URL of the request that produced this response, so request and response
        // classification can differ only through content type.
        val urlString = response.request.url.toString().lowercase()
        
        // 检查URL路径是否包含文件相关关键词
        if (FILE_URL_PATTERNS.any { urlString.contains(it) }) {
            return true
        }
        
        // 检查响应Content-Type是否是文件类型
        val responseBody = response.body
        // An empty string here means no type, and that matches none of the file types.
        val contentType = responseBody?.contentType()?.toString()?.lowercase() ?: ""
        
        return FILE_CONTENT_TYPES.any { contentType.contains(it) }
    }

    /**
     * MAX_LOG_BODY_BYTES_RELEASE is the textual-body limit returned by getMaxBodyBytes for
     * non-file traffic. Both sets are matched as substrings, not exact values.
     */
    companion object {
        /** 普通请求/响应体最大长度（100KB，避免OOM） */
        private const val MAX_LOG_BODY_BYTES_RELEASE = 100 * 1024
        
        /** DEBUG模式下日志最大长度（Long.MAX_VALUE，完整打印不截断） */
        private const val MAX_LOG_BODY_BYTES_DEBUG = Long.MAX_VALUE
        
        /** 
         * 文件类型关键词（用于判断是否是文件请求/响应）
         */
        private val FILE_CONTENT_TYPES = setOf(
            "image/",
            "video/",
            "audio/",
            "application/octet-stream",
            "application/pdf",
            "application/zip",
            "application/x-zip-compressed",
            "multipart/form-data"
        )
        
        /**
         * 文件URL路径关键词
         */
        private val FILE_URL_PATTERNS = setOf(
            "/upload",
            "/download",
            "/file",
            "/image",
            "/video",
            "/audio",
            "/attachment",
            "/export",
            "/import"
        )
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // 记录请求开始时间
        val startTime = System.currentTimeMillis()

        // ========== 记录请求日志 ==========
        logRequest(request)

        // ========== 发送请求并记录响应日志 ==========
        val response = chain.proceed(request)
        // Timed around proceed only, so the figure covers everything downstream in the chain, but
        // not time the caller later spends reading the body.
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime

        // Body-reading errors are caught inside logResponse, so they never replace the response
        // returned here.
        logResponse(response, duration)

        return response
    }

    /**
     * 记录请求详细信息
     */
    private fun logRequest(request: Request) {
        Logger.d(tag, "")
        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.d(tag, "🚀 REQUEST START")
        Logger.d(tag, "Method: ${request.method}")
        Logger.d(tag, "URL: ${request.url}")

        // 记录请求头
        val headers = request.headers
        if (headers.size > 0) {
            Logger.d(tag, "Headers:")
            // Iterates by index because Headers can hold the same name more than once, and each
            // occurrence is logged.
            for (i in 0 until headers.size) {
                val name = headers.name(i)
                val value = headers.value(i)
                // 敏感信息脱敏（Authorization）
                val displayValue = if (name.equals("Authorization", ignoreCase = true)) {
                    maskToken(value)
                } else {
                    value
                }
                Logger.d(tag, "  $name: $displayValue")
            }
        }

        // 记录请求体（如果有）
        // 优化：对于文件请求，只记录是否文件，不记录文件内容
        val requestBody = request.body
        if (requestBody != null) {
            val contentType = requestBody.contentType()
            val contentTypeString = contentType?.toString() ?: "unknown"
            // Some bodies throw from contentLength. Such bodies are treated as unknown (-1), the
            // same as a body that reports no length.
            val contentLength = try {
                requestBody.contentLength()
            } catch (e: Exception) {
                -1L
            }
            
            // 判断是否是文件请求
            val isFileReq = isFileRequest(request)
            // This is 0 for file requests and 102400 otherwise. For files it is shown only in
            // summaries, since file bodies are never printed.
            val maxBodyBytes = getMaxBodyBytes(isFileReq)
            
            // 记录限制，避免OOM
            val shouldLogBody = if (isFileReq) {
                // 文件请求：不记录内容
                false
            } else {
                // 普通请求：检查大小限制
                contentType != null && isPlaintext(contentTypeString) &&
                        (contentLength < 0L || contentLength <= maxBodyBytes)
            }

            // A non-file textual body is printed when it is 50 KB or has unknown length. At 200 KB
            // only the summary is printed.
            if (shouldLogBody) {
                try {
                    val buffer = Buffer()
                    // writeTo serialises the whole body into memory. The bytes are then decoded as
                    // UTF-8 whatever charset the content type declares.
                    requestBody.writeTo(buffer)
                    val bodyString = buffer.readString(utf8)
                    Logger.d(tag, "Body: $bodyString")
                } catch (e: Exception) {
                    Logger.w(tag, "无法读取请求体: ${e.message}")
                }
            } else {
                // 不打印内容，只打印元信息
                val sizeInfo = if (contentLength >= 0) {
                    // Uses integer division. 1,572,864 bytes shows "1536KB (1MB)", exactly
                    // 1,048,576 bytes shows "1024KB" with no MB part, and 500 bytes shows "0KB".
                    val sizeKB = contentLength / 1024
                    val sizeMB = if (contentLength > 1024 * 1024) contentLength / (1024 * 1024) else 0L
                    "${sizeKB}KB" + (if (sizeMB > 0) " (${sizeMB}MB)" else "")
                } else {
                    "unknown size"
                }
                
                // Branch order matters. The file check comes first, so file bodies are always
                // labelled as files even when they are binary or large.
                val reason = when {
                    isFileReq -> "FILE REQUEST - omitted"  // 文件请求：明确标注，不记录内容
                    contentType == null || !isPlaintext(contentTypeString) -> "omitted: binary content"
                    contentLength >= 0L && contentLength > maxBodyBytes -> "omitted: body too large ($sizeInfo)"
                    else -> "omitted: streamed content"
                }
                Logger.d(tag, "Body: [$reason, type=$contentTypeString, size=$sizeInfo]")
            }
        }
    }

    /**
     * 记录响应详细信息
     */
    private fun logResponse(response: Response, duration: Long) {
        Logger.d(tag, "")
        Logger.d(tag, "📥 RESPONSE START")
        Logger.d(tag, "Method: ${response.request.method}")
        Logger.d(tag, "URL: ${response.request.url}")
        Logger.d(tag, "Status: ${response.code} ${response.message}")
        Logger.d(tag, "Duration: ${duration}ms")
        

        // 记录响应头
        val headers = response.headers
        if (headers.size > 0) {
            Logger.d(tag, "Headers:")
            for (i in 0 until headers.size) {
                val name = headers.name(i)
                val value = headers.value(i)
                Logger.d(tag, "  $name: $value")
            }
        }

        // 记录响应体（克隆缓冲区读取，不消耗原始流）
        // 优化：对于文件响应，只记录是否文件，不记录文件内容
        try {
            // The whole body inspection sits inside this try, so an exception or OutOfMemoryError
            // while peeking skips only the body line, and the closing separator is still logged.
            val responseBody = response.body
            if (responseBody != null) {
                // A value of -1 means the length is unknown, for example chunked transfer. It
                // passes the size check but skips the prefetch below.
                val contentLength = responseBody.contentLength()
                val contentType = responseBody.contentType()
                val contentTypeString = contentType?.toString() ?: "unknown"
                
                // 判断是否是文件响应
                val isFileResp = isFileResponse(response)
                val maxBodyBytes = getMaxBodyBytes(isFileResp)
                
                // 记录限制，避免OOM
                val shouldLogBody = if (isFileResp) {
                    // 文件响应：不记录内容
                    false
                } else {
                    // 普通响应：检查大小限制
                    contentType != null && isPlaintext(contentTypeString) &&
                            (contentLength < 0L || contentLength <= maxBodyBytes)
                }

                if (shouldLogBody) {
                    try {
                        val source = responseBody.source()
                        // When the length is known, asks for up to maxBodyBytes (100 KB here) to be
                        // buffered ahead; otherwise only what has already arrived is logged. The 10
                        // MB cap never binds because maxBodyBytes is only 0 or 100 KB.
                        if (contentLength >= 0L) {
                            source.request(maxBodyBytes.coerceAtMost(10L * 1024 * 1024)) // 读取上限10MB
                        }
                        // Cloning copies the bytes already buffered and leaves the source's own
                        // buffer untouched, so downstream readers still get the complete body.
                        val buffer = source.buffer.clone() // 克隆以避免消耗原始流
                        // Decoded as UTF-8 regardless of the declared charset.
                        val bodyString = buffer.readString(utf8)
                        Logger.d(tag, "Body: $bodyString")
                    } catch (e: Exception) {
                        Logger.w(tag, "无法读取响应体: ${e.message}")
                    }
                } else {
                    // 不打印内容，只打印元信息
                    val sizeInfo = if (contentLength >= 0) {
                        val sizeKB = contentLength / 1024
                        val sizeMB = if (contentLength > 1024 * 1024) contentLength / (1024 * 1024) else 0L
                        "${sizeKB}KB" + (if (sizeMB > 0) " (${sizeMB}MB)" else "")
                    } else {
                        "unknown size"
                    }
                    
                    // Mirrors the request-side reasons. The file check runs first so file
                    // responses are never labelled binary or too large.
                    val reason = when {
                        isFileResp -> "FILE RESPONSE - omitted"  // 文件响应：明确标注，不记录内容
                        contentType == null || !isPlaintext(contentTypeString) -> "omitted: binary content"
                        contentLength >= 0L && contentLength > maxBodyBytes -> "omitted: body too large ($sizeInfo)"
                        else -> "omitted: streamed content"
                    }
                    Logger.d(tag, "Body: [$reason, type=$contentTypeString, size=$sizeInfo]")
                }
            }
        } catch (e: OutOfMemoryError) {
            Logger.e(tag, "❌ 读取响应体OOM异常（文件过大）", e)
            Logger.d(tag, "Body: [omitted: OOM, file too large]")
        } catch (e: Exception) {
            Logger.w(tag, "无法读取响应体: ${e.message}")
        }

        Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.d(tag, "")
    }

    /**
     * 判断是否是可读的文本内容（JSON、XML、纯文本等）
     */
    private fun isPlaintext(contentType: String): Boolean {
        // These are substring checks. "application/json; charset=utf-8" and "text/html" qualify,
        // and so does "image/svg+xml" through "xml", though the image/ file rule suppresses it
        // first.
        return contentType.contains("text", ignoreCase = true) ||
                contentType.contains("json", ignoreCase = true) ||
                contentType.contains("xml", ignoreCase = true) ||
                contentType.contains("x-www-form-urlencoded", ignoreCase = true)
    }

    /**
     * 敏感信息脱敏：掩码显示Token
     */
    private fun maskToken(token: String): String {
        // Tokens longer than 20 characters keep their first 10 and last 5 characters. With a
        // "Bearer " header the scheme uses 7 of those 10. Tokens of 20 characters or fewer are
        // fully hidden as "***".
        return if (token.length > 20) {
            val prefix = token.substring(0, 10)
            val suffix = token.substring(token.length - 5)
            "$prefix...$suffix"
        } else {
            "***"
        }
    }

    /**
     * 获取最大日志大小限制
     * 
     * @param isFileRequest 是否是文件请求/响应
     * @return 最大日志大小（字节），文件请求返回0（不记录内容）
     */
    private fun getMaxBodyBytes(isFileRequest: Boolean): Long {
        // 文件请求/响应不记录内容
        if (isFileRequest) {
            // Returning 0 makes any known-length file body count as too large, though file traffic
            // is already excluded by the callers' isFile check.
            return 0L
        }
        // 普通请求/响应：限制100KB，避免OOM
        return MAX_LOG_BODY_BYTES_RELEASE.toLong()
    }
}
