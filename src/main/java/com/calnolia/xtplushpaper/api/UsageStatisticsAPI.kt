/*
 * Sends usage statistics to a remote HTTP service and reads them back, using one shared OkHttp
 * client with fixed timeouts. Upload and sync each build a JSON body with a private helper, POST
 * it under a versioned path, and turn the reply into a typed response wrapped in APIResult.
 * Download sends a GET keyed by user id and returns the raw text. Each public call is a suspend
 * function that moves to the IO dispatcher, because execute() blocks the calling thread.
 * Exceptions are caught inside each call and become APIResult.Error messages, or false for the
 * health check.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 使用统计API服务
 * 负责与云端服务器进行通信
 */
class UsageStatisticsAPI {
    
    /**
     * Log tag passed to every Logger call in this class, so all of its messages can be filtered
     * together.
     */
    private val tag = "UsageStatisticsAPI"
    
    // API配置
    companion object {
        /**
         * Request URLs are built as base + "/" + version + endpoint, so each endpoint must start
         * with a slash; for example, upload resolves to the path v1/statistics/upload.
         */
        private const val BASE_URL = "https://api.paper-sync.example"
        private const val API_VERSION = "v1"
        private const val ENDPOINT_UPLOAD_STATS = "/statistics/upload"
        private const val ENDPOINT_DOWNLOAD_STATS = "/statistics/download"
        private const val ENDPOINT_SYNC_STATS = "/statistics/sync"
        
        // 连接超时和读取超时
        private const val CONNECT_TIMEOUT = 10L // 秒
        /**
         * Connect, read and write timeouts are in seconds and apply to every call made through the
         * shared client below.
         */
        private const val READ_TIMEOUT = 30L // 秒
        private const val WRITE_TIMEOUT = 30L // 秒
    }
    
    // OkHttp客户端
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build()
    
    /**
     * 上传统计数据到云端
     * @param statisticsJson 统计数据JSON字符串
     * @param userId 用户ID
     * @return 上传结果
     */
    suspend fun uploadStatistics(statisticsJson: String, userId: String): APIResult<UploadResponse> = withContext(Dispatchers.IO) {
        // The value of the whole try/catch expression becomes the coroutine's result, so each
        // branch must end in an APIResult.
        return@withContext try {
            Logger.d(tag, "开始上传统计数据到云端")
            
            // 构建请求体
            val requestBody = createUploadRequestBody(statisticsJson, userId)
            
            // 构建请求
            val request = Request.Builder()
                .url("$BASE_URL/$API_VERSION$ENDPOINT_UPLOAD_STATS")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "XTPushPaper-Android")
                .build()
            
            // 执行请求
            val response = client.newCall(request).execute()
            
            // A non-2xx status takes the else branch without reading the body.
            if (response.isSuccessful) {
                // string() reads the whole body and closes it, which releases the connection on
                // this path. A missing body becomes "", and the JSON parse below rejects it, so
                // the caller gets a parse error rather than a success.
                val responseBody = response.body?.string() ?: ""
                Logger.d(tag, "统计数据上传成功")
                
                // 解析响应
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val message = jsonResponse.optString("message", "上传成功")
                    // When the server omits syncTime, the client clock at parse time is used
                    // instead. Callers cannot tell a server time from this fallback.
                    val syncTime = jsonResponse.optLong("syncTime", System.currentTimeMillis())
                    val serverVersion = jsonResponse.optString("serverVersion", "")
                    
                    APIResult.Success(
                        UploadResponse(
                            success = true,
                            message = message,
                            syncTime = syncTime,
                            serverVersion = serverVersion
                        )
                    )
                } catch (e: Exception) {
                    Logger.e(tag, "解析上传响应失败", e)
                    // Parse failures are reported as errors even though the HTTP call itself
                    // succeeded.
                    APIResult.Error("解析响应失败: ${e.message}")
                }
            } else {
                val errorMsg = "上传失败: HTTP ${response.code} - ${response.message}"
                // The body is never read on this branch, so it is closed explicitly to free the
                // pooled connection.
                response.close()
                Logger.e(tag, errorMsg)
                APIResult.Error(errorMsg)
            }
        } catch (e: IOException) {
            val errorMsg = "网络请求失败: ${e.message}"
            Logger.e(tag, errorMsg, e)
            APIResult.Error(errorMsg)
        } catch (e: Exception) {
            val errorMsg = "上传异常: ${e.message}"
            Logger.e(tag, errorMsg, e)
            APIResult.Error(errorMsg)
        }
    }
    
    /**
     * 从云端下载统计数据
     * @param userId 用户ID
     * @return 下载结果
     */
    suspend fun downloadStatistics(userId: String): APIResult<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            Logger.d(tag, "开始从云端下载统计数据")
            
            // 构建请求URL（用户ID需编码后作为查询参数）
            val url = "$BASE_URL/$API_VERSION$ENDPOINT_DOWNLOAD_STATS?userId=${URLEncoder.encode(userId, "UTF-8")}"
            
            // 构建请求
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("User-Agent", "XTPushPaper-Android")
                .build()
            
            // 执行请求
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                // Reading the body with string() also closes the response on the success path.
                val responseBody = response.body?.string() ?: ""
                Logger.d(tag, "统计数据下载成功")
                // The body is returned unparsed, so the caller must validate its format. An empty
                // body still counts as success.
                APIResult.Success(responseBody)
            } else {
                val errorMsg = "下载失败: HTTP ${response.code} - ${response.message}"
                response.close()
                Logger.e(tag, errorMsg)
                APIResult.Error(errorMsg)
            }
        } catch (e: IOException) {
            val errorMsg = "网络请求失败: ${e.message}"
            Logger.e(tag, errorMsg, e)
            APIResult.Error(errorMsg)
        } catch (e: Exception) {
            val errorMsg = "下载异常: ${e.message}"
            Logger.e(tag, errorMsg, e)
            APIResult.Error(errorMsg)
        }
    }
    
    /**
     * 双向同步统计数据（本地<->云端）
     * @param localStatisticsJson 本地统计数据
     * @param userId 用户ID
     * @return 同步结果
     */
    suspend fun syncStatistics(localStatisticsJson: String, userId: String): APIResult<SyncResponse> = withContext(Dispatchers.IO) {
        return@withContext try {
            Logger.d(tag, "开始双向同步统计数据")
            
            // 构建请求体
            val requestBody = createSyncRequestBody(localStatisticsJson, userId)
            
            // 构建请求
            val request = Request.Builder()
                .url("$BASE_URL/$API_VERSION$ENDPOINT_SYNC_STATS")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "XTPushPaper-Android")
                .build()
            
            // 执行请求
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                Logger.d(tag, "统计数据同步成功")
                
                // 解析响应
                try {
                    val jsonResponse = JSONObject(responseBody)
                    val message = jsonResponse.optString("message", "同步成功")
                    val syncTime = jsonResponse.optLong("syncTime", System.currentTimeMillis())
                    // Missing fields fall back to defaults: an empty merged payload, no conflict,
                    // and an empty resolution. A sparse reply therefore looks like a clean sync.
                    val mergedStatistics = jsonResponse.optString("mergedStatistics", "")
                    val hasConflict = jsonResponse.optBoolean("hasConflict", false)
                    val conflictResolution = jsonResponse.optString("conflictResolution", "")
                    
                    APIResult.Success(
                        SyncResponse(
                            success = true,
                            message = message,
                            syncTime = syncTime,
                            mergedStatistics = mergedStatistics,
                            hasConflict = hasConflict,
                            conflictResolution = conflictResolution
                        )
                    )
                } catch (e: Exception) {
                    Logger.e(tag, "解析同步响应失败", e)
                    APIResult.Error("解析响应失败: ${e.message}")
                }
            } else {
                val errorMsg = "同步失败: HTTP ${response.code} - ${response.message}"
                // The body is closed here because it is not consumed on the failure path.
                response.close()
                Logger.e(tag, errorMsg)
                APIResult.Error(errorMsg)
            }
        } catch (e: IOException) {
            val errorMsg = "网络请求失败: ${e.message}"
            Logger.e(tag, errorMsg, e)
            APIResult.Error(errorMsg)
        } catch (e: Exception) {
            val errorMsg = "同步异常: ${e.message}"
            Logger.e(tag, errorMsg, e)
            APIResult.Error(errorMsg)
        }
    }
    
    /**
     * 创建上传请求体
     */
    private fun createUploadRequestBody(statisticsJson: String, userId: String): RequestBody {
        // The statistics text is stored as a JSON string value, not as a nested object. For
        // example, {"a":1} is sent as "{\"a\":1}", so the server must parse it a second time.
        val json = JSONObject().apply {
            put("userId", userId)
            put("statistics", statisticsJson)
            // The timestamp is client wall-clock milliseconds taken when the body is built, not
            // when the request is sent.
            put("timestamp", System.currentTimeMillis())
            put("clientVersion", "2.0.4")
        }
        
        return json.toString().toRequestBody("application/json".toMediaType())
    }
    
    /**
     * 创建同步请求体
     */
    private fun createSyncRequestBody(localStatisticsJson: String, userId: String): RequestBody {
        // The field name here is localStatistics, which differs from the upload body's statistics
        // key. The rest of the structure matches the upload helper.
        val json = JSONObject().apply {
            put("userId", userId)
            put("localStatistics", localStatisticsJson)
            put("timestamp", System.currentTimeMillis())
            put("clientVersion", "2.0.4")
        }
        
        return json.toString().toRequestBody("application/json".toMediaType())
    }
    
    /**
     * 检查网络连接状态
     */
    suspend fun checkNetworkConnectivity(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // The health path sits directly under the base URL, without the version segment that
            // the other endpoints use.
            val request = Request.Builder()
                .url("$BASE_URL/health")
                .get()
                .addHeader("User-Agent", "XTPushPaper-Android")
                .build()
            
            val response = client.newCall(request).execute()
            // The body is not needed, so the response is closed at once. The status code that
            // isSuccessful reads is still available after the close.
            response.close()
            
            val isConnected = response.isSuccessful
            Logger.d(tag, "网络连接检查: $isConnected")
            isConnected
        } catch (e: Exception) {
            Logger.e(tag, "网络连接检查失败", e)
            false
        }
    }
}
