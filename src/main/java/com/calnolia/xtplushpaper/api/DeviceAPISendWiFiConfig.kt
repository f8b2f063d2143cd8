/*
 * Posts an SSID and password as one JSON object to /wifi/config and reports only whether the
 * device accepted it: any 2xx status yields true, while a non-2xx status or an exception yields a
 * failure.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 发送 WiFi 配置到设备
 * @param ssid WiFi 名称
 * @param password WiFi 密码
 * @return Result<Boolean> 成功返回 true，失败返回错误信息
 */
internal suspend fun DeviceAPI.sendWiFiConfig(ssid: String, password: String): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        // Only the SSID is written to the log; the password is not.
        Logger.d("DeviceAPI", "发送WiFi配置: SSID=$ssid")
        
        // JSONObject escapes quotes and other special characters in both values, so an SSID such
        // as a"b still produces valid JSON.
        val jsonBody = JSONObject()
            .put("ssid", ssid)
            .put("password", password)
            .toString()
        
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        val request = Request.Builder()
            .url("${baseUrl()}/wifi/config")
            .post(requestBody)
            .build()
        
        // The reply body is never read, and use closes the response; a non-2xx status such as 503
        // yields the failure "配置失败: 503".
        client.newCall(request).execute().use { response ->
        
        if (response.isSuccessful) {
            Logger.d("DeviceAPI", "WiFi配置发送成功")
            Result.success(true)
        } else {
            Logger.e("DeviceAPI", "WiFi配置发送失败: ${response.code}")
            Result.failure(Exception("配置失败: ${response.code}"))
        }
        }
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "发送WiFi配置异常", e)
        Result.failure(e)
    }
}
