/*
 * Creates a directory on the device by sending a PUT to /edit with a form field named path. On
 * success it returns the response text. On an HTTP error it matches the body against known server
 * messages to produce a short error, falling back to the status code plus the body.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * 创建目录
 * 通过 PUT /edit 提交以"/"结尾的 path 表单参数
 */
suspend fun DeviceAPI.createDirectory(path: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "创建目录: $path")
        // The path is normalised to end in "/", so "photos" becomes "photos/".
        val dirPath = if (path.endsWith("/")) path else "$path/"
        val requestBody = FormBody.Builder()
            .add("path", dirPath)
            .build()
        val request = Request.Builder()
            .url("${baseUrl()}/edit")
            .put(requestBody)
            .build()
        // execute() blocks the calling thread, which is why the body runs on Dispatchers.IO.
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseText = response.body?.string() ?: ""
            Logger.d("DeviceAPI", "✅ 创建目录成功: $responseText")
            Result.success(responseText)
        } else {
            val errorBody = response.body?.string() ?: ""
            // Checks run in order and the first match wins; a body matching none of them yields
            // "HTTP <code> - <body>".
            val errorMsg = when {
                errorBody.contains("路径下有同名文件") || errorBody.contains("already exists") -> "目录已存在"
                errorBody.contains("缺少路径参数") -> "路径参数错误"
                errorBody.contains("路径名无效") -> "路径名无效"
                else -> "创建目录失败: HTTP ${response.code} - $errorBody"
            }
            Logger.e("DeviceAPI", errorMsg)
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "创建目录异常", e)
        Result.failure(e)
    }
}
