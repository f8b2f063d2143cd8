/*
 * Uploads a file to object storage in three stages: it asks the backend for a signed upload policy
 * through ApiService, POSTs a multipart form to the returned host with OkHttp, and then, if asked
 * to, reports the upload back to the backend. Two entry points share this path. The byte-array one
 * builds the whole form in memory; the File one streams the file between a prebuilt header and
 * trailer and retries some interrupted transfers. When the signature response reports
 * instant_upload, both the transfer and the report are skipped. Progress goes to the optional
 * UploadOptions callbacks; signature and storage failures throw UploadError, while report failures
 * are only logged.
 */
package com.calnolia.xtplushpaper.upload

import android.os.SystemClock
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.FileMD5Utils
import com.calnolia.xtplushpaper.utils.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.SocketException
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * OSS 直传上传服务
 * 实现完整的上传流程：获取签名 → 上传到OSS → 上传回调
 */
class UploadService(
    private val apiService: ApiService,
    private val okHttpClient: OkHttpClient
) {
    /**
     * Decides whether a failed streaming attempt in uploadFileFromFile is worth repeating. It
     * accepts a socket abort with that exact message, any EOFException, or an IOException that
     * mentions an unexpected end of stream. Otherwise it recurses into the cause chain, so a
     * wrapped EOFException still counts. Anything else, and any matching exception whose message
     * is null, is not retryable.
     */
    private fun isRetryableUploadError(e: Throwable): Boolean {
        if (e is SocketException &&
            e.message?.contains("Software caused connection abort", ignoreCase = true) == true
        ) return true
        if (e is EOFException) return true
        if (e is IOException && e.message?.contains("unexpected end of stream", ignoreCase = true) == true) return true
        return e.cause?.let { isRetryableUploadError(it) } == true
    }

    /**
     * 直接从字节数据上传文件
     * @param fileData 文件数据
     * @param fileName 文件名
     * @param contentType 文件 MIME 类型
     * @param options 上传选项
     * @return 上传结果
     */
    suspend fun uploadFileDirect(
        fileData: ByteArray,
        fileName: String,
        contentType: String,
        options: UploadOptions = UploadOptions()
    ): UploadResult = withContext(Dispatchers.IO) {
        Logger.d(TAG, "📤 [OSS直传] 开始上传: $fileName (${fileData.size} bytes)")
        
        // 1. 计算MD5
        Logger.d(TAG, "📤 [OSS直传] 步骤1: 计算文件 MD5")
        // The MD5 and size of the whole array are sent with the signature request; the backend
        // answers instant_upload when it already holds the file.
        val fileMD5 = FileMD5Utils.calculateMD5(fileData)
        val fileSize = fileData.size.toLong()
        Logger.d(TAG, "📤 [OSS直传] 文件 MD5: $fileMD5, 大小: $fileSize bytes")

        // 2. 获取上传签名
        Logger.d(TAG, "📤 [OSS直传] 步骤2: 获取上传签名")
        // Throws UploadError.SignatureFailed on an HTTP error, an empty body or success=false, so
        // no bytes are sent to storage in those cases.
        val signatureResponse = getUploadSignature(
            filename = fileName,
            contentType = contentType,
            fileMD5 = fileMD5,
            fileSize = fileSize,
            prefix = options.prefix
        )

        // 3. 检查秒传
        if (signatureResponse.instant_upload == true) {
            Logger.d(TAG, "📤 [OSS直传] 文件已上传过，直接返回 download_url")
            // Completion is reported even though nothing was transferred: progress 1.0, sent
            // equals total, and speed 0, so a progress display still reaches its end.
            options.onProgress?.invoke(1.0)
            options.onUploadProgress?.invoke(fileSize, fileSize, 0L)
            // The key falls back to "" here. On the normal path it is passed as is, but
            // uploadToOSS has already thrown if it was null.
            return@withContext UploadResult(
                success = true,
                download_url = signatureResponse.download_url,
                oss_key = signatureResponse.key ?: "",
                size_mb = (fileSize / (1024.0 * 1024.0))
            )
        }

        // 4. 上传到OSS
        Logger.d(TAG, "📤 [OSS直传] 步骤3: 上传到OSS")
        Logger.d(TAG, "上传地址: ${signatureResponse.host}")
        Logger.d(TAG, "OSS Key: ${signatureResponse.key}")
        // This path has no retry loop: any exception from the transfer propagates to the caller.
        uploadToOSS(
            signRes = signatureResponse,
            fileData = fileData,
            fileName = fileName,
            options = options
        )
        // While streaming, onUploadProgress counted form bytes, but this final report uses the
        // file size. For example, a 1,000-byte file with 700 bytes of form overhead ends at (1700,
        // 1700), then reports (1000, 1000).
        options.onProgress?.invoke(1.0)
        options.onUploadProgress?.invoke(fileSize, fileSize, 0L)

        // 5. 上传回调（如果启用）
        if (options.recordUpload) {
            Logger.d(TAG, "📤 [OSS直传] 步骤4: 上传回调")
            // A report failure is logged and swallowed, so the result stays successful once the
            // storage POST has passed.
            try {
                uploadCallback(
                    UploadCallbackRequest(
                        key = signatureResponse.key ?: "",
                        filename = fileName,
                        file_size = fileSize,
                        file_md5 = fileMD5,
                        content_type = signatureResponse.content_type
                    )
                )
                Logger.d(TAG, "📤 [OSS直传] 上传回调成功")
            } catch (e: Exception) {
                Logger.w(TAG, "📤 [OSS直传] 上传回调失败（文件已上传成功）: ${e.message}")
                // 回调失败不影响上传结果
            }
        }

        // size_mb is the byte count divided by 1,048,576; for example, 5,242,880 bytes gives 5.0.
        val result = UploadResult(
            success = true,
            download_url = signatureResponse.download_url,
            oss_key = signatureResponse.key,
            size_mb = (fileSize / (1024.0 * 1024.0))
        )

        Logger.d(TAG, "📤 [OSS直传] 完成: $fileName")
        Logger.d(TAG, "最终结果: success=${result.success}, download_url=${result.download_url}, size_mb=${String.format("%.2f", result.size_mb)}")
        result
    }

    /**
     * 从 File 对象上传文件（流式计算 MD5、流式上传到 OSS，支持大文件与进度/速度）
     * @param file 要上传的文件
     * @param fileName 文件名（默认使用 file.name）
     * @param contentType MIME 类型（默认 application/octet-stream）
     * @param options 上传选项（含 onUploadProgress 回调传字节与速度）
     * @return 上传结果
     */
    suspend fun uploadFileFromFile(
        file: File,
        fileName: String? = null,
        contentType: String? = null,
        options: UploadOptions = UploadOptions()
    ): UploadResult = withContext(Dispatchers.IO) {
        // A missing name falls back to the file's own name, and a missing type falls back to the
        // generic binary type.
        val actualFileName = fileName ?: file.name
        val actualContentType = contentType ?: "application/octet-stream"
        // The length is read once here and used for the signature, the report and the result.
        // uploadToOSSFromFile reads it again on each attempt to size the request body.
        val fileSize = file.length()
        Logger.d(TAG, "📤 [OSS直传] 开始流式计算文件 MD5: $actualFileName (${fileSize} bytes)")
        val fileMD5 = FileMD5Utils.calculateMD5(file)
        Logger.d(TAG, "📤 [OSS直传] 文件 MD5: $fileMD5, 大小: $fileSize bytes")

        Logger.d(TAG, "📤 [OSS直传] 步骤2: 获取上传签名")
        val signatureResponse = getUploadSignature(
            filename = actualFileName,
            contentType = actualContentType,
            fileMD5 = fileMD5,
            fileSize = fileSize,
            prefix = options.prefix
        )

        if (signatureResponse.instant_upload == true) {
            Logger.d(TAG, "📤 [OSS直传] 文件已上传过，直接返回 download_url")
            options.onProgress?.invoke(1.0)
            options.onUploadProgress?.invoke(fileSize, fileSize, 0L)
            return@withContext UploadResult(
                success = true,
                download_url = signatureResponse.download_url,
                oss_key = signatureResponse.key ?: "",
                size_mb = (fileSize / (1024.0 * 1024.0))
            )
        }

        Logger.d(TAG, "📤 [OSS直传] 步骤3: 流式上传到OSS")
        Logger.d(TAG, "上传地址: ${signatureResponse.host}")
        Logger.d(TAG, "OSS Key: ${signatureResponse.key}")
        // Up to UPLOAD_RETRY_MAX_ATTEMPTS tries in total. Each try calls uploadToOSSFromFile
        // afresh with the same signature, a new boundary and a reopened file, so the upload and
        // its progress restart from zero. For example, two EOF failures followed by a success cost
        // two 2,000 ms waits.
        for (attempt in 1..UPLOAD_RETRY_MAX_ATTEMPTS) {
            try {
                uploadToOSSFromFile(
                    signRes = signatureResponse,
                    file = file,
                    fileName = actualFileName,
                    options = options
                )
                break
            } catch (e: Throwable) {
                // Non-retryable errors are rethrown at once. On the last attempt even a retryable
                // error is rethrown, so the caller sees the final failure's exception.
                if (!isRetryableUploadError(e)) throw e
                if (attempt == UPLOAD_RETRY_MAX_ATTEMPTS) throw e
                Logger.w(TAG, "📤 [OSS直传] 上传中断可重试: ${e.message}，第 $attempt/$UPLOAD_RETRY_MAX_ATTEMPTS 次，${UPLOAD_RETRY_DELAY_MS}ms 后重试")
                // The delay suspends rather than blocking the thread, so cancelling the coroutine
                // during the wait ends the loop.
                delay(UPLOAD_RETRY_DELAY_MS)
            }
        }
        options.onProgress?.invoke(1.0)
        options.onUploadProgress?.invoke(fileSize, fileSize, 0L)

        if (options.recordUpload) {
            Logger.d(TAG, "📤 [OSS直传] 步骤4: 上传回调")
            try {
                uploadCallback(
                    UploadCallbackRequest(
                        key = signatureResponse.key ?: "",
                        filename = actualFileName,
                        file_size = fileSize,
                        file_md5 = fileMD5,
                        content_type = signatureResponse.content_type
                    )
                )
                Logger.d(TAG, "📤 [OSS直传] 上传回调成功")
            } catch (e: Exception) {
                Logger.w(TAG, "📤 [OSS直传] 上传回调失败（文件已上传成功）: ${e.message}")
            }
        }

        val result = UploadResult(
            success = true,
            download_url = signatureResponse.download_url,
            oss_key = signatureResponse.key,
            size_mb = (fileSize / (1024.0 * 1024.0))
        )
        Logger.d(TAG, "📤 [OSS直传] 完成: $actualFileName")
        Logger.d(TAG, "最终结果: success=${result.success}, download_url=${result.download_url}, size_mb=${String.format("%.2f", result.size_mb)}")
        result
    }

    /**
     * 获取上传签名
     */
    private suspend fun getUploadSignature(
        filename: String,
        contentType: String,
        fileMD5: String,
        fileSize: Long,
        prefix: String?
    ): UploadSignatureResponse = withContext(Dispatchers.IO) {
        // 处理前缀
        val processedPrefix = prefix?.trim('/')?.takeIf { it.isNotEmpty() }
        
        // The prefix loses its leading and trailing slashes, and an empty result becomes null. For
        // example, "/a/b/" is sent as "a/b", while "/" or "" sends no prefix.
        val request = UploadSignatureRequest(
            filename = filename,
            content_type = contentType,
            file_md5 = fileMD5,
            file_size = fileSize,
            prefix = processedPrefix
        )
        
        Logger.d(TAG, "请求参数: filename=$filename, content_type=$contentType, file_md5=$fileMD5, file_size=$fileSize, prefix=$processedPrefix")

        val response = apiService.getUploadSignature(request)
        val body = response.body()
        // The first check covers transport-level failure, where a non-2xx status or a missing body
        // gives an error message built from the status code.
        if (!response.isSuccessful || body == null) {
            val errorMsg = "获取上传签名失败: HTTP ${response.code()} ${response.message()}"
            Logger.e(TAG, errorMsg)
            throw UploadError.SignatureFailed(errorMsg)
        }

        // A 2xx reply can still refuse the request. The server's error text is used when present,
        // otherwise a fixed message.
        if (!body.success) {
            val errorMsg = body.error ?: "获取上传签名失败"
            Logger.e(TAG, errorMsg)
            throw UploadError.SignatureFailed(errorMsg)
        }

        Logger.d(TAG, "签名响应: success=${body.success}, instant_upload=${body.instant_upload}, download_url=${body.download_url}")
        body
    }

    /**
     * 上传到OSS
     */
    private suspend fun uploadToOSS(
        signRes: UploadSignatureResponse,
        fileData: ByteArray,
        fileName: String,
        options: UploadOptions
    ) = withContext(Dispatchers.IO) {
        // The boundary embeds a random UUID, so it is practically never found inside the field
        // values or file bytes.
        val boundary = "Boundary-${UUID.randomUUID()}"
        // Key, policy, access key id and signature are mandatory, and a missing one throws
        // InvalidResponse before the form is built. content_type may be null: the form then omits
        // that field and the file part is typed as generic binary.
        val key = signRes.key ?: throw UploadError.InvalidResponse("缺少 key")
        val policy = signRes.policy ?: throw UploadError.InvalidResponse("缺少 policy")
        val accessKeyId = signRes.access_key_id ?: throw UploadError.InvalidResponse("缺少 access_key_id")
        val signature = signRes.signature ?: throw UploadError.InvalidResponse("缺少 signature")
        val contentType = signRes.content_type
        
        val formData = buildMultipartFormData(
            boundary = boundary,
            key = key,
            policy = policy,
            accessKeyId = accessKeyId,
            signature = signature,
            contentType = contentType,
            fileName = fileName,
            fileData = fileData
        )
        
        // The host is checked only after the form has been built, so a missing host discards that
        // work and throws InvalidURL.
        val ossUrl = signRes.host ?: throw UploadError.InvalidURL("缺少 OSS host")
        
        // 初始进度回调
        options.onProgress?.invoke(0.0)
        // The initial total is the full form size, field headers included, not the file size.
        options.onUploadProgress?.invoke(0L, formData.size.toLong(), 0L)
        
        val requestBody = createProgressRequestBody(
            formData = formData,
            boundary = boundary,
            options = options
        )
        
        val request = Request.Builder()
            .url(ossUrl)
            .post(requestBody)
            .build()
        
        // execute() blocks the calling thread, which is acceptable here because the call runs on
        // the IO dispatcher.
        val response = okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val errorBody = response.body?.string() ?: ""
            val errorMsg = "OSS上传失败: HTTP ${response.code} ${response.message} - $errorBody"
            Logger.e(TAG, errorMsg)
            throw UploadError.UploadFailed(errorMsg)
        }
        
        // 检查响应内容（OSS可能返回XML错误）
        val responseBody = response.body?.bytes() ?: byteArrayOf()
        // A 2xx reply whose body contains an "<Error>" element is still treated as a failure. An
        // empty body counts as success.
        val responseText = String(responseBody, Charset.forName("UTF-8")).trim()
        if (responseText.isNotEmpty() && responseText.contains("<Error>", ignoreCase = true)) {
            val errorMsg = "OSS上传失败: $responseText"
            Logger.e(TAG, errorMsg)
            throw UploadError.UploadFailed(errorMsg)
        }
        
        Logger.d(TAG, "📤 [OSS直传] OSS响应: ${responseText.ifEmpty { "(空)" }}")
    }

    /**
     * 从 File 流式上传到 OSS（不把整文件读入内存，复用 multipart 前缀 + 流式 file part + 后缀）
     */
    private suspend fun uploadToOSSFromFile(
        signRes: UploadSignatureResponse,
        file: File,
        fileName: String,
        options: UploadOptions
    ) = withContext(Dispatchers.IO) {
        // Called once per retry attempt, so every attempt gets its own boundary and rereads the
        // file length.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val key = signRes.key ?: throw UploadError.InvalidResponse("缺少 key")
        val policy = signRes.policy ?: throw UploadError.InvalidResponse("缺少 policy")
        val accessKeyId = signRes.access_key_id ?: throw UploadError.InvalidResponse("缺少 access_key_id")
        val signature = signRes.signature ?: throw UploadError.InvalidResponse("缺少 signature")
        val contentType = signRes.content_type
        val ossUrl = signRes.host ?: throw UploadError.InvalidURL("缺少 OSS host")
        val fileLength = file.length()

        val headerBytes = buildMultipartHeader(
            boundary = boundary,
            key = key,
            policy = policy,
            accessKeyId = accessKeyId,
            signature = signature,
            contentType = contentType,
            fileName = fileName
        )
        // The file part ends with a CRLF, and the closing boundary follows. Together with
        // headerBytes these reproduce the layout of buildMultipartFormData without holding the
        // file in memory.
        val fileEndBytes = "\r\n".toByteArray(Charset.forName("UTF-8"))
        val footerBytes = "--$boundary--\r\n".toByteArray(Charset.forName("UTF-8"))
        // contentLength must equal exactly what writeTo emits. For example, a 600-byte header, a
        // 10,000-byte file, 2 CRLF bytes and a 51-byte footer ("--", the 45-character boundary,
        // "--\r\n") give 10,653.
        val totalLength = headerBytes.size.toLong() + fileLength + fileEndBytes.size + footerBytes.size

        options.onProgress?.invoke(0.0)
        options.onUploadProgress?.invoke(0L, totalLength, 0L)

        val mediaType = "multipart/form-data; boundary=$boundary".toMediaTypeOrNull()
        val requestBody = object : RequestBody() {
            override fun contentType(): MediaType? = mediaType
            override fun contentLength(): Long = totalLength
            // Each call restarts the counters and reopens the file, so if the body is written
            // again, progress starts over.
            override fun writeTo(sink: BufferedSink) {
                val startMs = SystemClock.elapsedRealtime()
                var lastReportedAt = startMs
                var lastReportedSent = 0L
                var totalSent = 0L
                // The header bytes count as sent before the first file chunk, so the first report
                // already includes them.
                sink.write(headerBytes)
                totalSent += headerBytes.size
                FileInputStream(file).use { fis ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = fis.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        totalSent += n
                        val now = SystemClock.elapsedRealtime()
                        val elapsed = now - lastReportedAt
                        // Speed is the bytes sent since the last report, scaled to one second. For
                        // example, 409,600 bytes in 250 ms gives 1,638,400 B/s. A zero interval
                        // yields 0 rather than a division by zero.
                        val speedBps = if (elapsed > 0) (totalSent - lastReportedSent) * 1000L / elapsed else 0L
                        // Reports are throttled to one per 200 ms. While the file matches
                        // fileLength, totalSent stays below totalLength inside this loop, because
                        // the trailer bytes come later, so only the time test fires here.
                        if (elapsed >= 200 || totalSent == totalLength) {
                            val progress = totalSent.toDouble() / totalLength
                            options.onProgress?.invoke(progress)
                            options.onUploadProgress?.invoke(totalSent, totalLength, speedBps)
                            lastReportedAt = now
                            lastReportedSent = totalSent
                        }
                    }
                }
                sink.write(fileEndBytes)
                totalSent += fileEndBytes.size
                sink.write(footerBytes)
                totalSent += footerBytes.size
                // The final report comes after the trailer, with speed 0, so the last reported
                // sent count equals totalLength.
                options.onProgress?.invoke(1.0)
                options.onUploadProgress?.invoke(totalSent, totalLength, 0L)
            }
        }

        val request = Request.Builder().url(ossUrl).post(requestBody).build()
        val response = okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            val errorBody = response.body?.string() ?: ""
            val errorMsg = "OSS上传失败: HTTP ${response.code} ${response.message} - $errorBody"
            Logger.e(TAG, errorMsg)
            throw UploadError.UploadFailed(errorMsg)
        }

        val responseBody = response.body?.bytes() ?: byteArrayOf()
        val responseText = String(responseBody, Charset.forName("UTF-8")).trim()
        if (responseText.isNotEmpty() && responseText.contains("<Error>", ignoreCase = true)) {
            val errorMsg = "OSS上传失败: $responseText"
            Logger.e(TAG, errorMsg)
            throw UploadError.UploadFailed(errorMsg)
        }
        Logger.d(TAG, "📤 [OSS直传] OSS响应: ${responseText.ifEmpty { "(空)" }}")
    }

    /**
     * 构建 multipart 表单前缀（仅到 file 字段 header，末尾为 \r\n）
     */
    private fun buildMultipartHeader(
        boundary: String,
        key: String,
        policy: String,
        accessKeyId: String,
        signature: String,
        contentType: String?,
        fileName: String
    ): ByteArray {
        // The field order must match buildMultipartFormData so that both upload paths send the
        // same form: key, policy, OSSAccessKeyId, signature and Content-Type, followed by the file
        // part.
        val formData = ByteArrayOutputStream()
        appendFormField(formData, "key", key, boundary)
        appendFormField(formData, "policy", policy, boundary)
        appendFormField(formData, "OSSAccessKeyId", accessKeyId, boundary)
        appendFormField(formData, "signature", signature, boundary)
        appendFormField(formData, "Content-Type", contentType, boundary)
        formData.write("--$boundary\r\n".toByteArray(Charset.forName("UTF-8")))
        formData.write(
            "Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n"
                .toByteArray(Charset.forName("UTF-8"))
        )
        // Ends with a blank line, so the next bytes written to the sink are the file content
        // itself.
        formData.write("Content-Type: ${contentType ?: "application/octet-stream"}\r\n\r\n".toByteArray(Charset.forName("UTF-8")))
        return formData.toByteArray()
    }

    /**
     * 构建 multipart 表单数据
     */
    private fun buildMultipartFormData(
        boundary: String,
        key: String,
        policy: String,
        accessKeyId: String,
        signature: String,
        contentType: String?,
        fileName: String,
        fileData: ByteArray
    ): ByteArray {
        // Builds the complete request body in memory, so the byte array and the form each hold a
        // full copy of the file.
        val formData = ByteArrayOutputStream()
        
        // 添加表单字段
        appendFormField(formData, "key", key, boundary)
        appendFormField(formData, "policy", policy, boundary)
        appendFormField(formData, "OSSAccessKeyId", accessKeyId, boundary)
        appendFormField(formData, "signature", signature, boundary)
        appendFormField(formData, "Content-Type", contentType, boundary)
        
        // 添加文件字段
        appendFileData(formData, "file", fileName, contentType, fileData, boundary)
        
        // 结束边界
        formData.write("--$boundary--\r\n".toByteArray(Charset.forName("UTF-8")))
        
        return formData.toByteArray()
    }

    /**
     * 添加表单字段
     */
    private fun appendFormField(
        formData: ByteArrayOutputStream,
        name: String,
        value: String?,
        boundary: String
    ) {
        // A null value writes nothing, not even the boundary. This is how a missing content type
        // drops the Content-Type field.
        if (value == null) return
        formData.write("--$boundary\r\n".toByteArray(Charset.forName("UTF-8")))
        formData.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charset.forName("UTF-8")))
        // The value is written as UTF-8 text with a trailing CRLF. The next boundary line, or the
        // closing one, follows directly.
        formData.write("$value\r\n".toByteArray(Charset.forName("UTF-8")))
    }

    /**
     * 添加文件字段
     */
    private fun appendFileData(
        formData: ByteArrayOutputStream,
        name: String,
        fileName: String,
        contentType: String?,
        fileData: ByteArray,
        boundary: String
    ) {
        formData.write("--$boundary\r\n".toByteArray(Charset.forName("UTF-8")))
        formData.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n".toByteArray(Charset.forName("UTF-8")))
        // This part type uses the same fallback as buildMultipartHeader, so both paths label the
        // file the same way.
        formData.write("Content-Type: ${contentType ?: "application/octet-stream"}\r\n\r\n".toByteArray(Charset.forName("UTF-8")))
        formData.write(fileData)
        // The CRLF after the raw bytes separates the file content from the closing boundary
        // written by buildMultipartFormData.
        formData.write("\r\n".toByteArray(Charset.forName("UTF-8")))
    }

    /**
     * 创建带进度回调的 RequestBody
     */
    private fun createProgressRequestBody(
        formData: ByteArray,
        boundary: String,
        options: UploadOptions
    ): RequestBody {
        // The media type carries the same boundary used to build formData. A different boundary
        // would make the body unparseable.
        val mediaType = "multipart/form-data; boundary=$boundary".toMediaTypeOrNull()
        val totalBytes = formData.size.toLong()
        
        return object : RequestBody() {
            override fun contentType(): MediaType? = mediaType
            
            override fun contentLength(): Long = totalBytes

            override fun writeTo(sink: BufferedSink) {
                var totalSent = 0L
                var lastReportedAt = SystemClock.elapsedRealtime()
                var lastReportedSent = 0L
                // The data is already in memory. It is copied to the sink in 8 KB chunks only so
                // that progress and speed can be reported as the sink accepts them.
                ByteArrayInputStream(formData).use { inputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        sink.write(buffer, 0, bytesRead)
                        totalSent += bytesRead
                        val now = SystemClock.elapsedRealtime()
                        val elapsed = now - lastReportedAt
                        val speedBps = if (elapsed > 0) (totalSent - lastReportedSent) * 1000L / elapsed else 0L
                        // Here the last chunk ends exactly at totalBytes, so a final report of 1.0
                        // always fires even if less than 200 ms has passed.
                        if (elapsed >= 200 || totalSent == totalBytes) {
                            val progress = totalSent.toDouble() / totalBytes.toDouble()
                            options.onProgress?.invoke(progress)
                            options.onUploadProgress?.invoke(totalSent, totalBytes, speedBps)
                            lastReportedAt = now
                            lastReportedSent = totalSent
                        }
                    }
                }
            }
        }
    }

    /**
     * 上传回调
     */
    private suspend fun uploadCallback(params: UploadCallbackRequest): UploadCallbackResponse =
        withContext(Dispatchers.IO) {

        // An HTTP error or an empty body throws CallbackFailed. Both callers catch it and keep the
        // upload result.
        val response = apiService.uploadCallback(params)
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            val errorMsg = "上传回调失败: HTTP ${response.code()} ${response.message()}"
            Logger.e(TAG, errorMsg)
            throw UploadError.CallbackFailed(errorMsg)
        }

        // success=false is only logged as a warning, and the body is still returned. The callers
        // ignore the return value.
        if (!body.success) {
            val errorMsg = body.error ?: "上传回调失败"
            Logger.w(TAG, errorMsg)
            // 回调失败不影响上传结果，只记录警告
        }

        body
    }

    companion object {
        private const val TAG = "UploadService"
        /**
         * The count includes the first try, so 3 means one try plus at most two retries.
         */
        private const val UPLOAD_RETRY_MAX_ATTEMPTS = 3
        private const val UPLOAD_RETRY_DELAY_MS = 2000L

        /**
         * 创建 UploadService 实例（使用默认配置）
         * 使用 NetworkManager 的统一 OkHttpClient
         */
        fun create(): UploadService {
            // Both the signature API and the storage POST go through NetworkManager's shared
            // objects, so whatever interceptors that client carries also apply to the storage
            // upload.
            val apiService = NetworkManager.apiService
            val okHttpClient = NetworkManager.okHttpClient
            Logger.d(TAG, "✅ 使用 NetworkManager 配置的 OkHttpClient（包含所有 Interceptor）")
            return UploadService(apiService, okHttpClient)
        }
    }
}
