/*
 * Renames a file on the device with a form PUT to /edit on the IO dispatcher, and wraps the
 * outcome in a Result. A non-2xx reply becomes a readable message chosen by status code and, for
 * 500, by text found in the body; any thrown exception also becomes a failure.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * 重命名文件
 * PUT /edit（表单参数 path=新路径, src=原路径）
 * @param oldPath 原文件路径
 * @param newPath 新文件路径
 * @return Result<String> 成功返回响应内容
 */
internal suspend fun DeviceAPI.renameFile(oldPath: String, newPath: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "重命名文件: $oldPath -> $newPath")

        // The destination goes in the "path" field and the original in "src", as the KDoc above
        // describes.
        val requestBody = FormBody.Builder()
            .add("path", newPath)
            .add("src", oldPath)
            .build()

        val request = Request.Builder()
            .url("${baseUrl()}/edit")
            .put(requestBody)
            .build()

        // execute() blocks, which is why the whole function runs under
        // withContext(Dispatchers.IO); network errors thrown here are caught below.
        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            Logger.d("DeviceAPI", "重命名文件成功: $responseBody")
            Result.success(responseBody)
        } else {
            val errorBody = response.body?.string() ?: ""
            // Status 400 and 404 get fixed messages, 500 is narrowed by matching substrings, and
            // any other code reports its number; for example, 403 gives "重命名文件失败: HTTP 403".
            val errorMessage = when (response.code) {
                400 -> "请求参数错误"
                404 -> "源文件不存在"
                500 -> {
                    when {
                        // The checks run top to bottom, so a body that matches both the
                        // duplicate-name and the missing-source text is reported as a duplicate;
                        // an unmatched 500 falls through with the raw body appended.
                        errorBody.contains("目标位置已存在同名文件") || errorBody.contains("File already exists") -> "目标位置已存在同名文件"
                        errorBody.contains("源文件不存在") || errorBody.contains("Source file not found") -> "源文件不存在"
                        errorBody.contains("ARGS 错误") -> "请求参数错误"
                        errorBody.contains("PATH 错误") -> "路径错误"
                        else -> "重命名失败: $errorBody"
                    }
                }
                else -> "重命名文件失败: HTTP ${response.code}"
            }
            Logger.e("DeviceAPI", "重命名文件失败: HTTP ${response.code}, 响应: $errorBody")
            Result.failure(Exception(errorMessage))
        }
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "重命名文件异常", e)
        Result.failure(e)
    }
}
