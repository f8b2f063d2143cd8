/*
 * Uploads raw bytes to the device as a multipart form POST to /edit, with the target path as the
 * part's filename, and returns the reply body on success. On a non-2xx status the message comes
 * from a string resource formatted with the HTTP code; exceptions are logged and returned as
 * failures.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 上传文件到设备
 * POST /edit (multipart/form-data)
 * @param targetPath 目标路径，缺少前导 "/" 时自动补上
 * @param fileData 文件数据
 * @return Result<String> 成功返回响应内容
 */
suspend fun DeviceAPI.uploadFileToDevice(targetPath: String, fileData: ByteArray): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "上传文件到设备: $targetPath")

        // Makes the path absolute: "img/a.bin" becomes "/img/a.bin", while "/a.bin" stays as it
        // is.
        val fullPath = if (targetPath.startsWith("/")) targetPath else "/$targetPath"

        // The "file" part's filename slot carries the whole device path, not just a base name, and
        // the bytes are sent as application/octet-stream.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fullPath,
                fileData.toRequestBody("application/octet-stream".toMediaType())
            )
            .build()

        val request = Request.Builder()
            .url("${baseUrl()}/edit")
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            Logger.d("DeviceAPI", "上传文件成功: $responseBody")
            Result.success(responseBody)
        } else {
            // This branch never reads the body, so the response is closed explicitly on the next
            // line.
            val errorMessage = context.getString(R.string.device_api_upload_file_failed, response.code)
            response.close()
            Logger.e("DeviceAPI", errorMessage)
            Result.failure(Exception(errorMessage))
        }
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "上传文件异常", e)
        Result.failure(e)
    }
}
