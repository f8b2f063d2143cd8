/*
 * Asks the device to restart its AP mode after a delay. It sends the delay in seconds as a form
 * field in a PUT to the URL from getDeviceUrl, and returns the reply body or a failure.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * 发送重启 AP 模式命令
 * @param restartTimeSeconds 重启延迟时间（秒）
 * @return Result<String> 成功返回确认消息
 */
internal suspend fun DeviceAPI.restartAPMode(restartTimeSeconds: Int): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "🔄 重启AP模式: 延迟${restartTimeSeconds}秒后重启")

        val body = FormBody.Builder()
            .add("restartTime", restartTimeSeconds.toString())
            .build()

        val request = Request.Builder()
            .url(getDeviceUrl("/restartAPMode"))
            .put(body)
            .build()

        // use closes the response on both branches, and the body is read before the status check
        // so that a failure can quote it; for example, a 500 with body X gives "重启AP模式失败 (500):
        // X".
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            if (response.isSuccessful) {
                Logger.d("DeviceAPI", "✅ AP模式重启命令已发送: $responseBody")
                Logger.d("DeviceAPI", "💡 设备将在${restartTimeSeconds}秒后自动重启AP模式")
                Result.success(responseBody)
            } else {
                val msg = "重启AP模式失败 (${response.code}): $responseBody"
                Logger.e("DeviceAPI", msg)
                Result.failure(Exception(msg))
            }
        }
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "重启AP模式异常", e)
        Result.failure(e)
    }
}
