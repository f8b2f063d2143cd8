/*
 * Wraps the e-paper device's HTTP interface: file listing, upload, download, delete, move, copy
 * and directory creation, plus run-mode, sleep, Wi-Fi and system-settings commands. Each suspend
 * method switches to Dispatchers.IO, builds its URL from DeviceEndpointProvider's current base
 * URL, and sends through the client getter, which prefers the Wi-Fi manager's device-bound
 * OkHttpClient and otherwise uses a default one. Composite operations are built from the
 * primitives: pushFile ensures the parent directory and then uploads in chunks, the bookmark and
 * reading-progress readers list cache folders and download one text file per book, and moveFile
 * falls back to a directory move. Failures are mostly returned as Result values or false rather
 * than thrown, and one shared instance is kept in the companion object.
 */
package com.calnolia.xtplushpaper.api

import android.content.Context
import android.net.NetworkCapabilities
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.DeviceFileItem
import com.calnolia.xtplushpaper.model.DeviceSystemSettings
import com.calnolia.xtplushpaper.model.SystemInfo
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.FileTypeUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private so instances come only from getInstance, which passes the application
 * context; the context is used for string resources and to reach the Wi-Fi manager.
 */
class DeviceAPI private constructor(internal val context: Context) {

    /**
     * Resolved on first use, so the Wi-Fi manager is not looked up until a request or a network
     * check needs it.
     */
    private val wifiManager: WiFiManager by lazy { WiFiManager.getInstance(context) }

    /**
     * Fallback client with a 10 s connect, 30 s read and 60 s write timeout and retry on
     * connection failure. It is built once, and only when no device-bound client is available.
     */
    private val defaultClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(createLoggingInterceptor())
            .build()
    }

    /**
     * Evaluated on every access rather than cached, so each request picks up whatever network the
     * Wi-Fi manager holds at that moment. Each access that finds a device client also resets the
     * auto-disconnect timer, so a method touching client several times resets it several times.
     */
    internal val client: OkHttpClient
        get() {
            val deviceClient = wifiManager.getDeviceOkHttpClient()
            if (deviceClient != null) {
                Logger.d(TAG, "✅ 使用WiFiManager的专用OkHttpClient（Network.socketFactory）")
                wifiManager.resetAutoDisconnectTimer()
                return deviceClient
            }

            Logger.w(TAG, "⚠️ WiFi未连接，使用默认OkHttpClient")
            return defaultClient
        }

    /**
     * Same value as getDeviceUrl with an empty endpoint, but without the log line.
     */
    internal fun baseUrl(): String {
        return DeviceEndpointProvider.getBaseUrl()
    }

    /**
     * The regex masks everything after PASSWORD= up to the next ampersand or whitespace. For
     * example, a logged line containing SSID=Home&PASSWORD=abc123 is written as
     * SSID=Home&PASSWORD=***.
     */
    private fun createLoggingInterceptor(): Interceptor {
        return HttpLoggingInterceptor { message ->
            Logger.d(TAG, "OkHttp: ${message.replace(Regex("PASSWORD=[^&\\s]*"), "PASSWORD=***")}")
        }.apply {
            // BASIC logs each request line (a Wi-Fi password masked) and response status, without
            // headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    /**
     * Plain string concatenation: the endpoint must be empty or start with a slash, and any query
     * text it carries must already be encoded, because nothing here escapes it.
     */
    internal fun getDeviceUrl(endpoint: String = ""): String {
        val url = "${DeviceEndpointProvider.getBaseUrl()}$endpoint"
        Logger.d(TAG, "🌐 构建设备URL: $url (模式: ${DeviceEndpointProvider.getConnectionMode()})")
        return url
    }

    /**
     * Sends /Set with name=HWEINK_MODE and val set to sleepTimeSeconds; runMode only appears in
     * the log. For sleepTimeSeconds = 300 the request is <base>/Set?name=HWEINK_MODE&val=300. Both
     * 200 and 201 count as success.
     */
    suspend fun setRunMode(runMode: Int, sleepTimeSeconds: Int): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The lock reports the operation before any network traffic, and both status outcomes
            // below schedule the post-send disconnect under their own label; an exception thrown
            // by the call skips that scheduling.
            val timerLock = AutoDisconnectTimerLock(wifiManager)
            timerLock.reportSetRunMode()

            val baseUrl = DeviceEndpointProvider.getBaseUrl()
            val encodedName = URLEncoder.encode("HWEINK_MODE", "UTF-8")
            val encodedValue = URLEncoder.encode(sleepTimeSeconds.toString(), "UTF-8")
            val params = mapOf(
                "name" to encodedName,
                "val" to encodedValue
            )
            // mapOf keeps insertion order, so name always comes before val in the joined query.
            val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            val url = "$baseUrl/Set?$queryString"

            Logger.d(TAG, "🔄 [${DeviceEndpointProvider.getConnectionMode()}] 设置设备运行模式")
            Logger.d(TAG, "   URL: $url")
            Logger.d(TAG, "   参数: runMode=$runMode, sleepTimeSeconds=$sleepTimeSeconds")

            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            // use closes the response on every path; return@withContext inside it leaves the whole
            // method, not just the lambda.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""

                if (response.code == 200 || response.code == 201) {
                    Logger.d(TAG, "✅ 设备运行模式设置成功: $sleepTimeSeconds 秒")
                    timerLock.schedulePostFileSendDisconnect("SetRunMode")
                    return@withContext Result.success(responseBody)
                } else {
                    val errorMsg = context.getString(R.string.device_api_set_run_mode_failed, response.code)
                    Logger.e(TAG, errorMsg)
                    timerLock.schedulePostFileSendDisconnect("SetRunModeFailed")
                    return@withContext Result.failure(Exception(errorMsg))
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "设置设备运行模式异常", e)
            Result.failure(e)
        }
    }

    /**
     * Sends /Set with name=sleep and val set to the countdown. For restartTimeSeconds = 60 the
     * request is <base>/Set?name=sleep&val=60.
     */
    suspend fun restartAPMode(restartTimeSeconds: Int): Result<String> = withContext(Dispatchers.IO) {
        try {
            val timerLock = AutoDisconnectTimerLock(wifiManager)
            timerLock.reportRestartAPMode()

            Logger.i(TAG, "⏰ 准备发送睡眠指令，确保设备在睡眠前处于唤醒状态...")
            // The Boolean only chooses the log message; the sleep command is sent whether or not
            // the device reported ready.
            val deviceReady = client.ensureDeviceOnline(
                timeoutMs = 10000L
            )

            if (!deviceReady) {
                Logger.w(TAG, "⚠️ 设备唤醒失败（可能已在睡眠状态），继续尝试发送睡眠指令")
            } else {
                Logger.i(TAG, "✅ 设备已准备好，可以安全发送睡眠指令")
            }

            val baseUrl = DeviceEndpointProvider.getBaseUrl()
            val encodedName = URLEncoder.encode("sleep", "UTF-8")
            val encodedValue = URLEncoder.encode(restartTimeSeconds.toString(), "UTF-8")
            val params = mapOf(
                "name" to encodedName,
                "val" to encodedValue
            )
            val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            val url = "$baseUrl/Set?$queryString"

            Logger.d(TAG, "🔄 [${DeviceEndpointProvider.getConnectionMode()}] 发送睡眠指令")
            Logger.d(TAG, "   URL: $url")
            Logger.d(TAG, "   参数: sleep=$restartTimeSeconds 秒")

            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            // Inner handler that tells a dropped connection apart from other errors. A
            // SocketException becomes a success carrying a localized message, since the log treats
            // it as the device going to sleep right after handling the command. Any other error is
            // a failure. Each branch schedules the disconnect with its own label.
            try {
                // The body is read before response.use opens, so the body string is already held
                // when the status is checked.
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string() ?: ""

                response.use {
                    if (it.code == 200 || it.code == 201) {
                        Logger.d(TAG, "✅ 睡眠指令发送成功，设备开始倒计时$restartTimeSeconds 秒后睡眠")
                        timerLock.schedulePostFileSendDisconnect("RestartAPMode")
                        Result.success(responseBody)
                    } else {
                        val errorMsg = context.getString(R.string.device_api_send_sleep_failed, it.code)
                        Logger.e(TAG, errorMsg)
                        timerLock.schedulePostFileSendDisconnect("RestartAPModeFailed")
                        Result.failure(Exception(errorMsg))
                    }
                }
            } catch (e: java.net.SocketException) {
                Logger.w(TAG, "⚠️ 发送睡眠指令时连接中断（可能设备在处理后立即重启睡眠）: ${e.message}")
                timerLock.schedulePostFileSendDisconnect("RestartAPModeSocketException")
                Result.success(context.getString(R.string.device_api_sleep_conn_lost))
            } catch (e: Exception) {
                Logger.e(TAG, "发送睡眠指令时发生异常: ${e.message}", e)
                timerLock.schedulePostFileSendDisconnect("RestartAPModeException")
                Result.failure(e)
            }

        } catch (e: Exception) {
            Logger.e(TAG, "重启AP模式异常", e)
            Result.failure(e)
        }
    }

    /**
     * Checks the local file exists and is readable, makes sure the target's parent directory
     * exists on the device, reads the whole file into memory and passes it to uploadFileToDevice,
     * returning that call's result unchanged.
     */
    suspend fun pushFile(
        file: File,
        fileName: String,
        targetDevicePath: String? = null,
        onProgress: ((Int) -> Unit)? = null,
        onProgressWithDetails: ((Long, Long, Long) -> Unit)? = null
    ): Result<String> =
        withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📤 开始推送文件到设备: $fileName")

            Logger.d(TAG, "🔍 WiFi状态检查:")
            Logger.d(TAG, "   WiFiManager.isConnectedToPushNetwork(): ${wifiManager.isConnectedToPushNetwork()}")
            Logger.d(TAG, "   WiFiManager.getCurrentWifiNetwork(): ${wifiManager.getCurrentWifiNetwork()}")

            if (!file.exists()) {
                return@withContext Result.failure(Exception("文件不存在: ${file.absolutePath}"))
            }
            if (!file.canRead()) {
                return@withContext Result.failure(Exception("文件不可读: ${file.absolutePath}"))
            }

            // A null target puts the file under its own name in the device root.
            val targetPath = targetDevicePath ?: "/$fileName"
            Logger.d(TAG, "📋 目标设备路径: $targetPath")

            // The parent directory is the text before the last slash plus a slash. "/books/a.txt"
            // gives "/books/", while "/a.txt" gives "/", which ensureTargetDirectoryExists treats
            // as the root and skips. A failure here is only logged and the upload is still
            // attempted.
            val dirResult = ensureTargetDirectoryExists(targetPath.substringBeforeLast('/') + "/")
            if (dirResult.isFailure) {
                Logger.e(TAG, "❌ 创建目标目录失败: ${dirResult.exceptionOrNull()?.message}")
            } else {
                Logger.d(TAG, "✅ 目标目录已确保存在")
            }

            // The full file is held in memory, so file size is bounded by the heap rather than by
            // the chunked upload.
            val fileData = file.inputStream().use { it.readBytes() }
            val fileSize = fileData.size.toLong()
            Logger.d(TAG, "📦 文件大小: ${fileSize} 字节")

            val result = uploadFileToDevice(fileData, targetPath)

            if (result.isSuccess) {
                Logger.d(TAG, "✅ 文件推送成功")
            } else {
                Logger.w(TAG, "⚠️ 文件推送失败")
            }

            return@withContext result

        } catch (e: Exception) {
            Logger.e(TAG, "推送文件异常", e)
            Result.failure(e)
        }
    }

    /**
     * Every path returns success: an existing directory, a created one, a failed creation and even
     * an exception each yield Result.success with a different message. Callers therefore can't use
     * isFailure to learn whether the directory exists. A null, empty or "/" path is treated as the
     * root and nothing is sent.
     */
    internal suspend fun ensureTargetDirectoryExists(targetPath: String? = null): Result<String> =
        withContext(Dispatchers.IO) {
        try {
            if (targetPath.isNullOrEmpty() || targetPath == "/") {
                Logger.d(TAG, "📁 目标路径为根目录，无需创建: $targetPath")
                return@withContext Result.success("根目录无需创建")
            }

            Logger.d(TAG, "📁 检查目标目录是否存在: $targetPath")

            // Checking first avoids a createDir call, and the verification listing it triggers,
            // when the directory is already there.
            val dirExists = checkDirectoryExists(targetPath)

            if (dirExists) {
                Logger.d(TAG, "✅ 目标目录已存在: $targetPath")
                return@withContext Result.success("目录已存在")
            } else {
                Logger.d(TAG, "📁 目标目录不存在，准备创建: $targetPath")

                // createDirectory itself lists the parent again to verify the result, so a missing
                // directory costs a list, a create and a second list.
                val createResult = createDirectory(targetPath)

                createResult
                    .onSuccess {
                        Logger.d(TAG, "✅ 目录创建成功")
                        return@withContext Result.success(it)
                    }
                    .onFailure {
                        Logger.w(TAG, "⚠️ 目录创建失败: ${it.message}")
                        return@withContext Result.success("目录创建失败但继续执行")
                    }
                return@withContext createResult
            }

        } catch (e: Exception) {
            Logger.e(TAG, "确保目标目录存在时异常", e)
            return@withContext Result.success("检查目录异常但继续执行")
        }
    }

    /**
     * Lists the parent directory and looks for the target's name in the raw response. In HOTSPOT
     * mode it first requires the push network; without it a SocketException is thrown and caught
     * below, yielding false. Timeouts and any other exception also give false, so false means "not
     * found or not checkable".
     */
    private suspend fun checkDirectoryExists(path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            if (DeviceEndpointProvider.getConnectionMode() == DeviceEndpointProvider.ConnectionMode.HOTSPOT) {
                if (!wifiManager.isConnectedToPushNetwork()) {
                    Logger.e(TAG, "❌ WiFi连接已断开（HOTSPOT模式需要连接E-Paper AP），无法检查目录")
                    throw SocketException("WiFi已断开连接")
                }
            } else {
                Logger.d(TAG, "✅ LAN模式，跳过E-Paper AP连接检查（通过局域网访问）")
            }

            // A HEAD probe whose outcome is only logged; the directory listing is sent either way.
            val connectionResult = testConnection()
            if (connectionResult.isFailure || connectionResult.getOrNull() != true) {
                Logger.w(TAG, "⚠️ 设备连接测试失败（setRunMode已禁用，不再唤醒设备）")
            }

            // Splits the path into parent and name. "/books/novels/" becomes "/books/novels" with
            // the last slash at index 6, so parent "/books/" and name "novels". "/books/" becomes
            // "/books" with the last slash at 0, so parent "/" and name "books".
            val pathWithoutTrailingSlash = if (path.endsWith("/")) path.dropLast(1) else path
            val lastSlashIndex = pathWithoutTrailingSlash.lastIndexOf("/")

            val parentDir = if (lastSlashIndex > 0) {
                pathWithoutTrailingSlash.substring(0, lastSlashIndex + 1)
            } else {
                "/"
            }
            val targetName = pathWithoutTrailingSlash.substring(lastSlashIndex + 1)

            Logger.d(TAG, "检查目录: $targetName 在父目录: $parentDir")

            val url = getDeviceUrl("/list")

            val fullUrl = "$url?dir=$parentDir"
            val request = Request.Builder()
                .url(fullUrl)
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                // A plain substring match on "name":"<target>" with no space after the colon, so
                // it depends on the device's compact JSON and also matches a file of the same
                // name.
                val exists = responseBody.contains("\"name\":\"$targetName\"")
                Logger.d(TAG, "目录检查结果: $exists")
                exists
            } else {
                response.close()
                false
            }
        } catch (e: SocketTimeoutException) {
            Logger.e(TAG, "❌ 检查目录超时，设备可能处于休眠状态: ${e.message}")
            false
        } catch (e: Exception) {
            Logger.e(TAG, "检查目录存在异常", e)
            false
        }
    }

    /**
     * Asks the device to open a file, passing the URL-encoded path as filename, and returns the
     * raw response body on any 2xx status.
     */
    suspend fun openFile(filePath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📖 打开设备文件: $filePath")

            val url = getDeviceUrl("/openFile")
            val encodedPath = encodePath(filePath)
            val params = mapOf("filename" to encodedPath)
            val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            val requestUrl = "$url?$queryString"

            val request = Request.Builder()
                .url(requestUrl)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val jsonString = response.body?.string() ?: ""
                    Logger.d(TAG, "✅ 文件响应: $jsonString")
                    Result.success(jsonString)
                } else {
                    val error = "打开文件失败: ${response.code}"
                    Logger.e(TAG, error)
                    Result.failure(Exception(error))
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "打开设备文件异常", e)
            Result.failure(e)
        }
    }

    /**
     * Lists a device directory and converts the JSON array into DeviceFileItem objects. The
     * unencoded path is used as the prefix for child paths, so directory paths other than the root
     * should end with a slash: "/books/" plus "a.txt" gives "/books/a.txt", while "/books" would
     * give "/booksa.txt".
     */
    suspend fun listFiles(path: String = "/"): Result<List<DeviceFileItem>> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📁 获取设备文件列表: $path")

            val url = getDeviceUrl("/list")

            val encodedDir = encodePath(path)

            val fullUrl = "$url?dir=$encodedDir"
            val request = Request.Builder()
                .url(fullUrl)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val jsonString = response.body?.string() ?: ""
                    // parseFileList returns an empty list for a malformed body, so an unparsable
                    // 2xx reply looks like an empty directory rather than a failure.
                    val fileList = parseFileList(jsonString, path)
                    Logger.d(TAG, "✅ 获取到 ${fileList.size} 个文件/目录")
                    Result.success(fileList)
                } else {
                    val error = "获取文件列表失败: ${response.code}"
                    Logger.e(TAG, error)
                    Result.failure(Exception(error))
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "获取设备文件列表异常", e)
            Result.failure(e)
        }
    }

    /**
     * Deletes through /delFile. Only exactly 200 counts as success, unlike the methods that use
     * isSuccessful; every other status is turned into a readable message by parseDeleteError.
     */
    suspend fun deleteFile(path: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "🗑️ 删除设备文件: $path")
            Logger.d(TAG, "   当前设备模式: ${DeviceEndpointProvider.getConnectionMode()}")
            Logger.d(TAG, "   当前设备URL: ${DeviceEndpointProvider.getBaseUrl()}")

            val encodedPath = encodePath(path)
            val url = getDeviceUrl("/delFile")
            val params = mapOf("filename" to encodedPath)
            val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            val fullUrl = "$url?$queryString"

            Logger.d(TAG, "   完整请求URL: $fullUrl")

            val request = Request.Builder()
                .url(fullUrl)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                Logger.d(TAG, "   响应码: ${response.code}, 响应体: $responseBody")

                if (response.code == 200) {
                    Logger.d(TAG, "✅ 文件删除成功: $path")
                    Result.success(responseBody)
                } else {
                    val error = parseDeleteError(response.code, responseBody)
                    Logger.e(TAG, "❌ 删除失败: $error (URL: $fullUrl)")
                    Result.failure(Exception(error))
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "删除设备文件异常", e)
            Result.failure(e)
        }
    }

    /**
     * Downloads a file fully into memory. The device-online check may take up to 20 s, so callers
     * that download many files, such as the bookmark and reading-progress readers, pay that check
     * once per file.
     */
    suspend fun downloadFile(
        filePath: String,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Result<ByteArray> =
        withContext(Dispatchers.IO) {
        // This URL only feeds the log lines; the request below rebuilds an equal URL from the same
        // encoded path.
        val downloadUrl = getDeviceUrl("/downloadFile?filename=${encodePath(filePath)}")
        Logger.d(TAG, "📥 从设备下载文件: $filePath")
        Logger.d(TAG, "   当前设备模式: ${DeviceEndpointProvider.getConnectionMode()}")
        Logger.d(TAG, "   当前设备URL: ${DeviceEndpointProvider.getBaseUrl()}")
        Logger.d(TAG, "   实际请求URL: $downloadUrl")

        try {
            Logger.d(TAG, "⏰ 准备下载文件，确保设备在线...")
            val deviceReady = client.ensureDeviceOnline(
                timeoutMs = 20000L
            )
            if (!deviceReady) {
                Logger.w(TAG, "⚠️ 设备唤醒失败（可能已在睡眠状态），继续尝试下载")
            } else {
                Logger.i(TAG, "✅ 设备已准备好，可以安全下载文件")
            }

            val url = getDeviceUrl("/downloadFile")
            val encodedPath = encodePath(filePath)
            val params = mapOf("filename" to encodedPath)
            val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            val fullUrl = "$url?$queryString"

            Logger.d(TAG, "   完整请求URL: $fullUrl")

            val request = Request.Builder()
                .url(fullUrl)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // OkHttp reports -1 when the length is unknown, and that -1 is passed to
                    // onProgress unchanged, so progress callbacks must handle an unknown total.
                    val contentLength = response.body?.contentLength() ?: -1L
                    Logger.d(TAG, "📥 开始下载文件，Content-Length: $contentLength 字节")

                    val inputStream = response.body!!.byteStream()
                    val outputStream = ByteArrayOutputStream()
                    // Reads in 8 KB blocks and reports the running total after each block. For a
                    // 20,000-byte file with a known length the callbacks receive 8192, 16384 and
                    // 20000 against 20000.
                    val buffer = ByteArray(8192)
                    var totalBytesRead = 0L
                    var bytesRead: Int

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead

                        onProgress?.invoke(totalBytesRead, contentLength)
                    }

                    inputStream.close()

                    val bytes = outputStream.toByteArray()
                    outputStream.close()

                    Logger.d(TAG, "✅ 文件下载成功: $filePath, 大小: ${bytes.size} 字节")

                    Result.success(bytes)
                } else {
                    val error = "下载文件失败: ${response.code}"
                    Logger.e(TAG, error)
                    Result.failure(Exception(error))
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "从设备下载文件异常", e)
            Result.failure(e)
        }
    }

    /**
     * Scans the txt and epub bookmark cache folders, treats each subdirectory as a book, downloads
     * its bookmark.txt and splits it into non-blank trimmed lines. A failed folder listing or
     * download skips that folder or book, so the result is whatever could be read.
     */
    suspend fun getBookmarks(): Result<List<BookmarkItem>> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📑 获取书签记录")

            val bookmarks = mutableListOf<BookmarkItem>()

            val bookmarkDirs = listOf(
                "/XTcache/bookmark/txt/",
                "/XTcache/bookmark/epub/"
            )

            for (dir in bookmarkDirs) {
                val dirListResult = listFiles(dir)
                if (dirListResult.isFailure) {
                    Logger.w(TAG, "获取书签目录失败: $dir")
                    continue
                }

                dirListResult.getOrNull()?.filter { it.isDirectory }?.forEach { bookFolder ->
                    try {
                        // Directory paths from parseFileList end with a slash, so this forms e.g.
                        // "/XTcache/bookmark/txt/MyBook/bookmark.txt".
                        val bookmarkFilePath = "${bookFolder.path}bookmark.txt"

                        val downloadResult = downloadFile(bookmarkFilePath)
                        if (downloadResult.isSuccess) {
                            val bytes = downloadResult.getOrNull() ?: return@forEach
                            val jsonString = String(bytes, Charsets.UTF_8).trim()

                            // An empty file still yields an item with an empty list, so the book
                            // appears with no bookmarks.
                            val chapters = if (jsonString.isEmpty()) {
                                emptyList()
                            } else {
                                jsonString.split("\n")
                                    .map { it.trim() }
                                    .filter { it.isNotEmpty() }
                            }

                            bookmarks.add(BookmarkItem(
                                bookName = bookFolder.name,
                                bookmarks = chapters
                            ))
                        }
                    } catch (e: Exception) {
                        Logger.w(TAG, "处理书签异常: ${bookFolder.name} - ${e.message}")
                    }
                }
            }

            // Sorts by book name in descending order because o2 is compared with o1: names "B",
            // "A", "C" come out as "C", "B", "A".
            if (bookmarks.size > 1) {
                bookmarks.sortWith({ o1, o2 -> o2.bookName.compareTo(o1.bookName)})
            }

            Logger.d(TAG, "✅ 获取到 ${bookmarks.size} 条书签记录")
            Result.success(bookmarks)

        } catch (e: Exception) {
            Logger.e(TAG, "获取书签异常", e)
            Result.failure(e)
        }
    }

    /**
     * Same folder walk as getBookmarks but over the readTime cache, reading one millisecond count
     * per book. ensureActive runs before each folder and each book, so a cancelled caller stops
     * between downloads instead of finishing the scan.
     */
    suspend fun getReadingProgress(): Result<List<ReadingProgressItem>> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📊 获取阅读进度记录")

            val progressList = mutableListOf<ReadingProgressItem>()

            val progressDirs = listOf(
                "/XTcache/readTime/txt/",
                "/XTcache/readTime/epub/"
            )

            for (dir in progressDirs) {

                ensureActive()

                val dirListResult = listFiles(dir)
                if (dirListResult.isFailure) {
                    Logger.w(TAG, "获取阅读时间目录失败: $dir")
                    continue
                }

                // Each book costs a separate download, including its own device-online check.
                dirListResult.getOrNull()?.filter { it.isDirectory }?.forEach { bookFolder ->

                    ensureActive()

                    try {
                        val readTimeFilePath = "${bookFolder.path}readTime.txt"

                        val downloadResult = downloadFile(readTimeFilePath)
                        val bytes = downloadResult.getOrNull()
                        if (bytes != null) {
                            val timeMsStr = String(bytes, Charsets.UTF_8).trim()

                            Logger.d(TAG, "========== readTime.txt 原始内容 ==========")
                            Logger.d(TAG, "书名: ${bookFolder.name}")
                            Logger.d(TAG, "文件路径: $readTimeFilePath")
                            Logger.d(TAG, "原始内容: [$timeMsStr]")
                            Logger.d(TAG, "内容长度: ${timeMsStr.length} 字符")
                            Logger.d(TAG, "文件夹lastModified: ${bookFolder.lastModified}")
                            Logger.d(TAG, "==========================================")

                            // The file holds milliseconds; non-numeric text becomes 0. "95500"
                            // becomes 95 seconds through integer division, and 999 becomes 0.
                            val timeMs = timeMsStr.toLongOrNull() ?: 0L

                            // lastReadTime comes from the folder's listing timestamp, which
                            // parseFileList sets to the current time when the device sends no time
                            // field.
                            progressList.add(ReadingProgressItem.create(
                                context = context,
                                bookName = bookFolder.name,
                                readTimeSeconds = timeMs / 1000,
                                lastReadTime = bookFolder.lastModified
                            ))
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Logger.w(TAG, "处理阅读进度异常: ${bookFolder.name} - ${e.message}")
                    }
                }
            }

            if (progressList.size > 1) {
                progressList.sortWith({ o1, o2 -> o2.bookName.compareTo(o1.bookName)})
            }

            Logger.d(TAG, "✅ 获取到 ${progressList.size} 条阅读进度记录")
            Result.success(progressList)

        } catch (e: CancellationException) {
            Logger.w(TAG, "获取阅读进度被取消")
            Result.failure(e)
        } catch (e: Exception) {
            Logger.e(TAG, "获取阅读进度异常", e)
            Result.failure(e)
        }
    }

    /**
     * Combines the filesystem status and free-space queries, each limited to 5 s by
     * withTimeoutOrNull, with a timeout turned into a failed Result. Missing values fall back to a
     * localized "unknown" text or zero, and an exception yields the default info, so this method
     * always returns success.
     */
    suspend fun getSystemInfo(): Result<SystemInfo> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "ℹ️ 获取系统信息")

            val statusResult = withTimeoutOrNull(5000L) {
                getFileSystemStatus()
            } ?: Result.failure(Exception("获取文件系统状态超时"))
            val freeSpaceResult = withTimeoutOrNull(5000L) {
                getFreeSpace()
            } ?: Result.failure(Exception("获取剩余空间超时"))

            // SD card, long-press time, language and Wi-Fi are not queried; they always carry fixed
            // placeholder values.
            val systemInfo = SystemInfo(
                fileSystemType = statusResult.getOrNull()?.type ?: context.getString(R.string.device_api_unknown_language),
                fileSystemOk = statusResult.getOrNull()?.isOk ?: false,
                totalBytes = statusResult.getOrNull()?.totalBytes ?: 0L,
                usedBytes = statusResult.getOrNull()?.usedBytes ?: 0L,
                freeBytes = freeSpaceResult.getOrNull() ?: 0L,
                deviceId = statusResult.getOrNull()?.id ?: context.getString(R.string.device_api_unknown_language),
                sdCardEnabled = false,
                sdCardFrequency = 0,
                longPressTime = 0,
                language = context.getString(R.string.device_api_unknown_language),
                wifiSSID = context.getString(R.string.device_api_value_unavailable),
                wifiIP = context.getString(R.string.device_api_value_unavailable),
                lastUpdateTime = System.currentTimeMillis()
            )

            Logger.d(TAG, "✅ 系统信息获取成功")
            Result.success(systemInfo)

        } catch (e: Exception) {
            Logger.e(TAG, "获取系统信息异常", e)
            Result.success(createDefaultSystemInfo())
        }
    }

    /**
     * Logs diagnostics about the current Wi-Fi Network object, then GETs /systemSet and parses it
     * with DeviceSystemSettings.fromJsonString. A blank body and an unparsable body are separate
     * failures; a non-2xx status gives the localized settings error with the code.
     */
    suspend fun getSystemSettings(): Result<DeviceSystemSettings> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "⚙️ 获取系统设置")
            Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.d(TAG, "🔍 HTTP请求前的Network对象诊断:")
            Logger.d(TAG, "   WiFiManager.isConnectedToPushNetwork(): ${wifiManager.isConnectedToPushNetwork()}")
            Logger.d(TAG, "   WiFiManager.getCurrentWifiNetwork(): ${wifiManager.getCurrentWifiNetwork()}")

            // The diagnostic block is wrapped in its own try so that a failure here is logged and
            // the settings request still goes ahead.
            wifiManager.getCurrentWifiNetwork()?.let { network ->
                try {
                    val cm = wifiManager.getConnectivityManager()
                    val capabilities = cm.getNetworkCapabilities(network)
                    val linkProps = cm.getLinkProperties(network)

                    Logger.d(TAG, "   Network对象有效性:")
                    Logger.d(TAG, "      capabilities != null: ${capabilities != null}")
                    Logger.d(TAG, "      linkProps != null: ${linkProps != null}")

                    capabilities?.let {
                        Logger.d(TAG, "   Network能力:")
                        Logger.d(TAG, "      TRANSPORT_WIFI: ${it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
                        Logger.d(TAG, "      NET_CAPABILITY_VALIDATED: ${it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                        Logger.d(TAG, "      NET_CAPABILITY_NOT_SUSPENDED: ${it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)}")
                    }

                    linkProps?.let {
                        Logger.d(TAG, "   链路属性:")
                        Logger.d(TAG, "      Interface: ${it.interfaceName}")
                        Logger.d(TAG, "      IP地址: ${it.linkAddresses.joinToString { addr -> addr.address.hostAddress }}")
                    }

                    try {
                        // Binds a throwaway socket to the network and closes it at once; it only
                        // checks that binding succeeds and sends no data.
                        Socket().use { testSocket ->
                            network.bindSocket(testSocket)
                        }
                        Logger.d(TAG, "   ✅ Network.bindSocket()测试成功")
                    } catch (e: Exception) {
                        Logger.e(TAG, "   ❌ Network.bindSocket()测试失败: ${e.message}")
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "   ❌ Network对象诊断异常: ${e.message}")
                }
            } ?: run {
                Logger.w(TAG, "   ⚠️ currentWifiNetwork为null")
            }

            Logger.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

            val url = baseUrl() + "/systemSet"
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                if (responseBody.isNotBlank()) {
                    val settings = DeviceSystemSettings.fromJsonString(responseBody)
                    if (settings != null) {
                        Logger.d(TAG, "✅ 系统设置获取成功")
                        Result.success(settings)
                    } else {
                        Result.failure(Exception("解析系统设置失败"))
                    }
                } else {
                    Result.failure(Exception("服务器返回空响应"))
                }
            } else {
                val errorMsg = context.getString(R.string.device_api_get_settings_failed, response.code)
                Logger.e(TAG, errorMsg)
                response.close()
                Result.failure(Exception(errorMsg))
            }

        } catch (e: Exception) {
            Logger.e(TAG, "获取系统设置异常", e)
            Result.failure(e)
        }
    }

    /**
     * Sends the settings as a JSON body with PUT to the same /systemSet endpoint that
     * getSystemSettings reads, returning the response text on a 2xx status.
     */
    suspend fun saveSystemSettings(settings: DeviceSystemSettings): Result<String> =
        withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "💾 保存系统设置")

            val url = baseUrl() + "/systemSet"
            val jsonString = settings.toJsonString()
            val requestBody = jsonString.toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url(url)
                .put(requestBody)
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                Logger.d(TAG, "✅ 系统设置保存成功")
                Result.success(responseBody)
            } else {
                val errorMsg = context.getString(R.string.device_api_save_settings_failed, response.code)
                Logger.e(TAG, errorMsg)
                response.close()
                Result.failure(Exception(errorMsg))
            }

        } catch (e: Exception) {
            Logger.e(TAG, "保存系统设置异常", e)
            Result.failure(e)
        }
    }
    /**
     * Sends HEAD to the bare base URL. A non-2xx status gives success(false); only a thrown
     * exception, such as no route or a timeout, gives a failure.
     */
    suspend fun testConnection(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "🔗 测试设备连接")

            val url = getDeviceUrl()
            val request = Request.Builder()
                .url(url)
                .head()
                .build()

            val isSuccess = client.newCall(request).execute().use { it.isSuccessful }
            Logger.d(TAG, if (isSuccess) "✅ 连接成功" else "❌ 连接失败")
            Result.success(isSuccess)

        } catch (e: Exception) {
            Logger.e(TAG, "测试连接异常", e)
            Result.failure(e)
        }
    }


    /**
     * Expects a JSON array of objects with name, type and size. Type "dir" marks a directory and a
     * missing type counts as a file. Any parse error returns an empty list. With currentPath
     * "/books/", {"name":"x","type":"dir"} becomes a directory with path "/books/x/".
     */
    internal fun parseFileList(jsonString: String, currentPath: String): List<DeviceFileItem> {
        return try {
            val jsonArray = JSONArray(jsonString)
            val fileList = mutableListOf<DeviceFileItem>()

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val name = jsonObject.optString("name", "")
                val type = jsonObject.optString("type", "file")
                val size = jsonObject.optLong("size", 0L)

                if (i == 0) {
                    Logger.d(TAG, "========== 设备API返回的JSON示例 ==========")
                    Logger.d(TAG, "路径: $currentPath")
                    Logger.d(TAG, "JSON项: $jsonObject")
                    Logger.d(TAG, "==========================================")
                }

                // The first time field present wins, in the order lastModified, mtime, time,
                // timestamp; with none present the current time is used, so such items always look
                // freshly modified.
                val lastModified = when {
                    jsonObject.has("lastModified") -> jsonObject.optLong("lastModified", 0L)
                    jsonObject.has("mtime") -> jsonObject.optLong("mtime", 0L)
                    jsonObject.has("time") -> jsonObject.optLong("time", 0L)
                    jsonObject.has("timestamp") -> jsonObject.optLong("timestamp", 0L)
                    else -> System.currentTimeMillis()
                }

                // The root is special-cased so its children get a single leading slash; other
                // paths are joined directly, relying on a trailing slash.
                val fullPath = if (currentPath == "/") "/$name"
                               else "$currentPath$name"

                val isDirectory = type == "dir"

                // Directory paths always end with a slash, which the bookmark readers and moveFile
                // rely on when building child paths and matching entries.
                val correctedPath = if (isDirectory && !fullPath.endsWith("/")) {
                    "$fullPath/"
                } else {
                    fullPath
                }

                fileList.add(
                    DeviceFileItem(
                        name = name,
                        path = correctedPath,
                        size = size,
                        isDirectory = isDirectory,
                        lastModified = lastModified
                    )
                )
            }

            fileList
        } catch (e: Exception) {
            Logger.e(TAG, "解析文件列表失败", e)
            emptyList()
        }
    }

    /**
     * Maps delete status codes to readable messages. For 500 the device body is searched for known
     * error phrases in order and the first match wins; an unmatched body is appended to a generic
     * message.
     */
    private fun parseDeleteError(code: Int, responseBody: String): String {
        return when (code) {
            400 -> "请求参数错误"
            404 -> "文件或目录不存在"
            500 -> {
                when {
                    responseBody.contains("系统文件无法删除") -> "无法删除系统文件"
                    responseBody.contains("文件内有文件") -> "目录不为空，无法删除"
                    responseBody.contains("ARGS 错误") -> "请求参数错误"
                    responseBody.contains("PATH 错误") -> "路径错误"
                    responseBody.contains("文件不存在") -> "文件或目录不存在"
                    else -> "删除失败: $responseBody"
                }
            }
            else -> {
                "删除失败: HTTP $code"
            }
        }
    }

    /**
     * Reads /status as a JSON object. isOk is compared as text, so a JSON boolean true and the
     * string "true" both give true. Missing fields default to "未知" or zero.
     */
    internal suspend fun getFileSystemStatus(): Result<FileSystemStatus> = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl() + "/status"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                val jsonObject = JSONObject(responseBody)

                val status = FileSystemStatus(
                    type = jsonObject.optString("type", "未知"),
                    isOk = jsonObject.optString("isOk", "false") == "true",
                    totalBytes = jsonObject.optLong("totalBytes", 0L),
                    usedBytes = jsonObject.optLong("usedBytes", 0L),
                    id = jsonObject.optString("id", "未知")
                )

                Result.success(status)
            } else {
                response.close()
                Result.failure(Exception("获取文件系统状态失败"))
            }

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The free-space endpoint answers with plain text holding a number; a blank or non-numeric
     * body becomes 0 with success, so 0 can mean either no space or an unreadable reply.
     */
    internal suspend fun getFreeSpace(): Result<Long> = withContext(Dispatchers.IO) {
        try {
            val url = baseUrl() + "/Read_fileSync"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string()?.trim() ?: "0"
                val freeBytes = responseBody.toLongOrNull() ?: 0L
                Result.success(freeBytes)
            } else {
                response.close()
                Result.failure(Exception(context.getString(R.string.calendar_free_space_failed)))
            }

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fallback used when getSystemInfo throws: every text field is the localized "unavailable"
     * string, every number is zero and the timestamp is the current time.
     */
    private fun createDefaultSystemInfo(): SystemInfo {
        return SystemInfo(
            fileSystemType = context.getString(R.string.device_api_value_unavailable),
            fileSystemOk = false,
            totalBytes = 0L,
            usedBytes = 0L,
            freeBytes = 0L,
            deviceId = context.getString(R.string.device_api_value_unavailable),
            sdCardEnabled = false,
            sdCardFrequency = 0,
            longPressTime = 0,
            language = context.getString(R.string.device_api_value_unavailable),
            wifiSSID = context.getString(R.string.device_api_value_unavailable),
            wifiIP = context.getString(R.string.device_api_value_unavailable),
            lastUpdateTime = System.currentTimeMillis()
        )
    }

    /**
     * Form-style URL encoding, so slashes are escaped and spaces become plus signs: "/My Book.txt"
     * becomes "%2FMy+Book.txt". Every path parameter sent through this helper goes out in that
     * form.
     */
    internal fun encodePath(path: String): String {
        return URLEncoder.encode(path, "UTF-8")
    }

    /**
     * Sends the SSID and password as query parameters of /Set. A non-2xx status gives
     * success(false); only an exception gives a failure.
     */
    suspend fun sendWiFiConfig(ssid: String, password: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "🌐 发送WiFi配置: SSID=$ssid")

            Logger.d(TAG, "📤 尝试精简模式: /Set?SSID=...&PASSWORD=...")

            val params = mapOf(
                "SSID" to ssid.encodeURL(),
                "PASSWORD" to password.encodeURL()
            )
            val queryString = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            // Query is appended after getDeviceUrl, and the logging interceptor masks the password
            val url = "${getDeviceUrl("/Set")}?$queryString"

            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(request).execute().use {
                if (it.isSuccessful) {
                    Logger.d(TAG, "✅ WiFi配置命令发送成功")
                    Result.success(true)
                } else {
                    Logger.e(TAG, "WiFi配置命令失败: ${it.code}")
                    Result.success(false)
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "发送WiFi配置异常", e)
            Result.failure(e)
        }
    }

    /**
     * Same encoding as encodePath, applied to the Wi-Fi SSID and password.
     */
    private fun String.encodeURL(): String {
        return java.net.URLEncoder.encode(this, "UTF-8")
    }

    /**
     * A rename is a move to the new path, so it shares moveFile's fallback to a directory move.
     */
    suspend fun renameFile(oldPath: String, newPath: String): Result<String> = withContext(Dispatchers.IO) {
        moveFile(oldPath, newPath)
    }

    /**
     * First tries a move with trailing slashes removed. If that fails and the source has a slash,
     * it lists the parent and, when the source shows up there as a directory, retries with
     * trailing slashes on both paths. Otherwise the first failure is returned.
     */
    suspend fun moveFile(sourcePath: String, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📁 移动/重命名文件...")
            Logger.d(TAG, "  源: $sourcePath")
            Logger.d(TAG, "  目标: $targetPath")

            val cleanSourcePath = sourcePath.removeSuffix("/")
            val cleanTargetPath = targetPath.removeSuffix("/")

            val result = moveFileDirect(cleanSourcePath, cleanTargetPath)
            if (result.isSuccess) {
                Logger.d(TAG, "✅ 移动/重命名成功")
                return@withContext result
            }

            Logger.w(TAG, "⚠️ 文件移动失败，尝试目录操作...")
            val allResult = if (cleanSourcePath.contains("/")) {
                // For "/books/old/" the cleaned path is "/books/old", the parent is "/books/" and
                // the lookup matches an entry whose path is "/books/old/". A path like "/a" has
                // its slash at index 0 and uses "/" as the parent.
                val parentPath = cleanSourcePath.substring(0, cleanSourcePath.lastIndexOf("/") + 1)
                val listResult = listFiles(parentPath)
                val files = listResult.getOrNull()
                val isDirectory = files?.any { it.path == "$cleanSourcePath/" && it.isDirectory } == true

                if (isDirectory) {
                    // After removeSuffix the cleaned paths never end with a slash, so a slash is
                    // always appended here.
                    val sourceDirPath = if (cleanSourcePath.endsWith("/")) cleanSourcePath else "$cleanSourcePath/"
                    val targetDirPath = if (cleanTargetPath.endsWith("/")) cleanTargetPath else "$cleanTargetPath/"

                    Logger.d(TAG, "  🔄 检测到源路径是目录，尝试目录操作")
                    Logger.d(TAG, "  源目录: $sourceDirPath")
                    Logger.d(TAG, "  目标目录: $targetDirPath")

                    moveDirectory(sourceDirPath, targetDirPath)
                } else {
                    Logger.d(TAG, "  🔄 源路径是文件，保持失败状态")
                    result
                }
            } else {
                Logger.d(TAG, "  🔄 源路径是根目录，保持失败状态")
                result
            }
            return@withContext allResult

        } catch (e: Exception) {
            Logger.e(TAG, "移动/重命名异常: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Uses the same /moveDir endpoint as moveFileDirect with slash-terminated paths. On failure
     * the device's error text is logged but left out of the returned exception.
     */
    private suspend fun moveDirectory(sourcePath: String, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📁 移动目录: $sourcePath -> $targetPath")

            val encodedSourcePath = encodePath(sourcePath)
            val encodedTargetPath = encodePath(targetPath)

            val url = getDeviceUrl("/moveDir?path=$encodedSourcePath&path2=$encodedTargetPath")
            val moveRequest = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(moveRequest).execute().use { response ->
                if (response.isSuccessful) {
                    Logger.d(TAG, "✅ 目录已移动: $sourcePath -> $targetPath")
                    Result.success(targetPath)
                } else {
                    val errorBody = response.body?.string() ?: "未知错误"
                    Logger.e(TAG, "移动目录失败: HTTP ${response.code}, $errorBody")
                    Result.failure(Exception("移动目录失败: HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "移动目录异常: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Issues /moveDir with both paths encoded as path and path2; on failure the device's error
     * text is appended to the exception message.
     */
    internal suspend fun moveFileDirect(sourcePath: String, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val encodedSourcePath = encodePath(sourcePath)
            val encodedTargetPath = encodePath(targetPath)

            val url = getDeviceUrl("/moveDir?path=$encodedSourcePath&path2=$encodedTargetPath")

            val moveRequest = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(moveRequest).execute().use { response ->
                if (response.isSuccessful) {
                    Logger.d(TAG, "✅ 文件已移动: $sourcePath -> $targetPath")
                    Result.success(targetPath)
                } else {
                    val errorBody = response.body?.string() ?: "未知错误"
                    Logger.e(TAG, "移动文件失败: HTTP ${response.code}, $errorBody")
                    Result.failure(Exception("移动文件失败: HTTP ${response.code}: $errorBody"))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "移动文件异常: ${e.message}")
            Result.failure(e)
        }
    }


    /**
     * Uses the same /delFile endpoint as deleteFile but accepts any 2xx status and returns the
     * path, with no mapping of the device's error text.
     */
    suspend fun deleteDirectory(path: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "🗑️ 删除目录: $path")

            val url = getDeviceUrl("/delFile?filename=${encodePath(path)}")
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Logger.d(TAG, "✅ 目录删除成功: $path")
                    Result.success(path)
                } else {
                    val error = "删除目录失败: ${response.code}"
                    Logger.e(TAG, error)
                    Result.failure(Exception(error))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "删除目录异常: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Asks the device to copy one file via /copyFile with encoded path and path2, returning the
     * target path on any 2xx status.
     */
    suspend fun copyFile(sourcePath: String, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📋 [复制] 开始复制文件")
            Logger.d(TAG, "  源: $sourcePath")
            Logger.d(TAG, "  目标: $targetPath")

            val encodedSourcePath = encodePath(sourcePath)
            val encodedTargetPath = encodePath(targetPath)

            val url = getDeviceUrl("/copyFile?path=$encodedSourcePath&path2=$encodedTargetPath")
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val response = client.newCall(request).execute()

            response.use {
                if (it.isSuccessful) {
                    Logger.d(TAG, "✅ [复制] 文件复制成功: $targetPath")
                    Result.success(targetPath)
                } else {
                    val error = "复制文件失败: ${it.code}"
                    Logger.e(TAG, "❌ [复制] $error")
                    Result.failure(Exception(error))
                }
            }

        } catch (e: Exception) {
            Logger.e(TAG, "❌ [复制] 文件复制异常: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Same parent-listing lookup as checkDirectoryExists, but the parent is encoded, there is no
     * HEAD probe and the response is closed through use. The match is on the name only, so a
     * directory of that name also counts as existing.
     */
    internal suspend fun checkFileExists(path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            if (DeviceEndpointProvider.getConnectionMode() == DeviceEndpointProvider.ConnectionMode.HOTSPOT) {
                if (!wifiManager.isConnectedToPushNetwork()) {
                    Logger.e(TAG, "❌ WiFi连接已断开（HOTSPOT模式需要连接E-Paper AP），无法检查文件")
                    throw SocketException("WiFi已断开连接")
                }
            } else {
                Logger.d(TAG, "✅ LAN模式，跳过E-Paper AP连接检查（通过局域网访问）")
            }

            val pathWithoutTrailingSlash = if (path.endsWith("/")) path.dropLast(1) else path
            val lastSlashIndex = pathWithoutTrailingSlash.lastIndexOf("/")

            val parentDir = if (lastSlashIndex > 0) {
                pathWithoutTrailingSlash.substring(0, lastSlashIndex + 1)
            } else {
                "/"
            }
            val targetName = pathWithoutTrailingSlash.substring(lastSlashIndex + 1)

            Logger.d(TAG, "检查文件: $targetName 在父目录: $parentDir")

            val url = getDeviceUrl("/list")
            val encodedDir = encodePath(parentDir)

            val fullUrl = "$url?dir=$encodedDir"
            val request = Request.Builder()
                .url(fullUrl)
                .get()
                .build()

            val response = client.newCall(request).execute()

            response.use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    val exists = responseBody.contains("\"name\":\"$targetName\"")
                    Logger.d(TAG, "文件检查结果: $exists")
                    exists
                } else {
                    false
                }
            }
        } catch (e: SocketTimeoutException) {
            Logger.e(TAG, "❌ 检查文件超时，设备可能处于休眠状态: ${e.message}")
            false
        } catch (e: Exception) {
            Logger.e(TAG, "检查文件存在异常", e)
            false
        }
    }

    /**
     * Splits the data into 500 KiB (512,000-byte) chunks and posts each one as the multipart
     * "file" part named by the target path. A 1,200,000-byte file is sent as 512,000, 512,000 and
     * 176,000 bytes. Any non-2xx chunk stops the loop with a failure; success is returned only
     * after the final chunk.
     */
    internal suspend fun uploadFileToDevice(fileData: ByteArray, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val uploadUrl = getDeviceUrl("/upload")
            Logger.d(TAG, "📤 上传文件到设备: $targetPath → $uploadUrl")
            Logger.d(TAG, "   当前设备模式: ${DeviceEndpointProvider.getConnectionMode()}")
            Logger.d(TAG, "   当前设备URL: ${DeviceEndpointProvider.getBaseUrl()}")
            Logger.d(TAG, "   实际请求URL: $uploadUrl")
            Logger.d(TAG, "   文件大小: ${fileData.size} 字节")

                // The lock is created per upload, and each exit that comes from a response
                // schedules the disconnect.
                val timerLock = AutoDisconnectTimerLock(wifiManager)
                timerLock.reportFileUpload()

                val chunkSize = 500 * 1024
                val totalBytes = fileData.size
                var offset = 0

                while (offset < totalBytes) {
                    val currentChunkSize = minOf(chunkSize, totalBytes - offset)
                    val chunkData = fileData.copyOfRange(offset, offset + currentChunkSize)

                    // The MIME type comes from the target path alone, so it is the same for every
                    // chunk.
                    val fileType = FileTypeUtils.getFileMimeType(targetPath)

                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", targetPath, chunkData.toRequestBody(fileType))
                        .build()

                    val request = Request.Builder()
                        .url(uploadUrl)
                        .post(requestBody)
                        .addHeader("User-Agent", "XTPlusPaper/1.0 (Android; OkHttp3)")
                        .addHeader("Accept", "application/javascript, text/javascript, */*; q=0.01")
                        .addHeader("Connection", "keep-alive")
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val responseBody = response.body?.string() ?: ""
                            // return@use leaves only the response lambda, so the response is
                            // closed and the loop goes on to advance the offset for the next
                            // chunk.
                            if (offset + currentChunkSize < totalBytes) return@use
                            Logger.d(TAG, "✅ 文件上传成功: $targetPath")

                            // Success after the last chunk and failure each schedule the
                            // post-send disconnect with their own label.
                            timerLock.schedulePostFileSendDisconnect("FileUpload")

                            return@withContext Result.success(responseBody)
                        } else {
                            val errorBody = response.body?.string() ?: ""
                            val error = "上传文件失败: ${response.code}"
                            Logger.e(TAG, error)

                            // This when only picks the log line; the one below picks the localized
                            // message returned to the caller, with the device body appended.
                            when (response.code) {
                                413 -> Logger.e(TAG, "❌ 文件大小超过限制（500KB），当前文件: ${chunkData.size} 字节")
                                400 -> Logger.e(TAG, "❌ 请求参数错误，错误信息: $errorBody")
                                500 -> Logger.e(TAG, "❌ 服务器内部错误，可能是磁盘空间不足")
                                405 -> Logger.e(TAG, "❌ 请求方法不支持，应该使用POST")
                                else -> Logger.e(TAG, "❌ 上传失败，HTTP错误码: ${response.code}")
                            }
                            Logger.e(TAG, "错误详情: $errorBody")

                            val detailedError = when (response.code) {
                                413 -> context.getString(R.string.device_api_file_too_large)
                                400 -> context.getString(R.string.device_api_bad_request)
                                405 -> context.getString(R.string.device_api_method_not_allowed)
                                500 -> context.getString(R.string.device_api_server_error)
                                else -> context.getString(R.string.device_api_upload_failed_generic, response.code)
                            }
                            timerLock.schedulePostFileSendDisconnect("FileUploadFailed")

                            return@withContext Result.failure(Exception("$detailedError - $errorBody"))
                        }
                    }

                    offset += currentChunkSize
                    if (totalBytes > chunkSize) {
                        Logger.d(TAG, "🔄 分块进度: $offset / $totalBytes 字节")
                    }
                }
                // Reached only when the loop never runs, which happens for empty data, so nothing
                // is sent and no disconnect is scheduled.
                Result.success("")
        } catch (e: Exception) {
            Logger.e(TAG, "上传文件异常", e)
            Result.failure(e)
        }
    }

    /**
     * Copies a folder recursively: verifies the source exists, creates the target without checking
     * the result, then copies each entry, recursing into subdirectories. A failed item is only
     * logged, so the method reports success even when some entries were not copied.
     */
    private suspend fun copyDirectory(sourcePath: String, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📋 [复制目录] 开始复制文件夹")
            Logger.d(TAG, "  源: $sourcePath")
            Logger.d(TAG, "  目标: $targetPath")

            val cleanSourcePath = if (sourcePath.endsWith("/")) sourcePath else "$sourcePath/"
            val cleanTargetPath = if (targetPath.endsWith("/")) targetPath else "$targetPath/"

            Logger.d(TAG, "🔍 [复制目录] 验证源路径是否存在...")
            val sourceExists = checkFileExists(cleanSourcePath)
            if (!sourceExists) {
                val error = "源文件夹不存在: $cleanSourcePath"
                Logger.e(TAG, "❌ [复制目录] $error")
                return@withContext Result.failure(Exception(error))
            }
            Logger.d(TAG, "✅ [复制目录] 源路径验证通过")

            createDirectory(cleanTargetPath)

            val files = listFiles(cleanSourcePath).getOrNull() ?: emptyList()
            for (file in files) {
                // Child target paths keep the part below the source: source "/a/", item "/a/x.txt"
                // and target "/b/" give "/b/x.txt".
                val targetItemPath = cleanTargetPath + file.path.removePrefix(cleanSourcePath)

                val result = if (file.isDirectory) {
                    copyDirectory(file.path, targetItemPath)
                } else {
                    copyFile(file.path, targetItemPath)
                }

                if (result.isFailure) {
                    Logger.w(TAG, "    ⚠️ 复制失败: ${file.name} - ${result.exceptionOrNull()?.message}")
                }
            }

            Logger.d(TAG, "✅ 文件夹复制成功: $cleanTargetPath")
            Result.success(cleanTargetPath)

        } catch (e: Exception) {
            Logger.e(TAG, "❌ [复制目录] 文件夹复制异常: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Ensures a trailing slash, sends /createDir with the encoded path, and on a 2xx status
     * confirms the result by listing the parent. If the new directory is not found in that listing
     * the call fails even though the device accepted the request.
     */
    suspend fun createDirectory(path: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📁 创建目录: $path")

            val cleanPath = if (path.endsWith("/")) path else "$path/"
            val encodedPath = encodePath(cleanPath)

            val url = getDeviceUrl("/createDir?path=$encodedPath")
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Accept", "application/json")
                .build()

            val response = client.newCall(request).execute()

            response.use {
                if (it.isSuccessful) {
                    Logger.d(TAG, "✅ 目录创建成功: $cleanPath")

                    Logger.d(TAG, "🔍 [目录验证] 验证目录是否创建成功...")
                    val dirExists = checkDirectoryExists(cleanPath)
                    if (dirExists) {
                        Logger.d(TAG, "✅ [目录验证] 目录验证成功: $cleanPath")
                        Result.success(cleanPath)
                    } else {
                        val errorMsg = "目录创建验证失败: $cleanPath"
                        Logger.e(TAG, "❌ [目录验证] $errorMsg")
                        Result.failure(Exception(errorMsg))
                    }
                } else {
                    val errorMsg = context.getString(R.string.device_api_create_dir_failed, it.code, it.message)
                    Logger.e(TAG, errorMsg)
                    Result.failure(Exception(errorMsg))
                }
            }
        } catch (e: java.net.SocketException) {
            Logger.e(TAG, "❌ Socket异常（设备可能正在休眠）: ${e.message}")
            Result.failure(e)
        } catch (e: java.net.SocketTimeoutException) {
            Logger.e(TAG, "❌ Socket超时（设备可能正在休眠）: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 创建目录异常: ${e.message}", e)
            Result.failure(e)
        }
    }


    /**
     * Holds the single shared instance, keyed to the application context so no activity is held.
     */
    companion object {
        private const val TAG = "DeviceAPI"

        /**
         * Volatile makes a newly published instance visible to other threads, which the unlocked
         * first read in getInstance relies on.
         */
        @Volatile
        private var instance: DeviceAPI? = null

        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside synchronized stops two threads from each creating one.
         */
        fun getInstance(context: Context): DeviceAPI {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val appContext = context.applicationContext
                    DeviceAPI(appContext).also { instance = it }
                }
            }
        }
    }

}
