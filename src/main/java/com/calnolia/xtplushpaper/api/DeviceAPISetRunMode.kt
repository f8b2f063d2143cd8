/*
 * Sets the device's run mode and sleep time by PUTting a small JSON object to the URL from
 * getDeviceUrl. It returns the reply body, or a failure that carries the status code and the body.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 设置设备运行模式
 * PUT /setRunMode
 * @param runMode 运行模式
 * @param sleepTimeSeconds 休眠时间（秒）
 * @return Result<String> 成功返回确认消息
 */
internal suspend fun DeviceAPI.setRunMode(runMode: Int, sleepTimeSeconds: Int): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "🛰️ 设置运行模式: mode=$runMode, sleep=${sleepTimeSeconds}s")
        // Both values are Ints placed without quotes, so they go out as JSON numbers; for example,
        // mode 2 with 600 seconds becomes {"runMode": 2, "sleepTime": 600} once trimIndent removes
        // the indentation.
        val json = """
                {
                    "runMode": $runMode,
                    "sleepTime": $sleepTimeSeconds
                }
            """.trimIndent()
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(getDeviceUrl("/setRunMode"))
            .put(body)
            .build()

        // use closes the response whether or not the call succeeds; exceptions from execute or
        // from reading the body are caught below and returned as a failure.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Logger.d("DeviceAPI", "✅ 运行模式设置成功: $responseBody")
                Result.success(responseBody)
            } else {
                val msg = "设置运行模式失败 (${response.code}): $responseBody"
                Logger.e("DeviceAPI", msg)
                Result.failure(Exception(msg))
            }
        }
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "设置运行模式异常", e)
        Result.failure(e)
    }
}
