/*
 * Deletes a file on the device: sends an HTTP DELETE to baseUrl()/edit carrying the path as a form
 * field, and wraps the reply or any error in a Result.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun DeviceAPI.deleteFileRequest(path: String): Result<String> {
    return try {
        Logger.d("DeviceAPI", "${path}")

        // The path travels in a form-encoded request body rather than in the URL.
        val formBody = FormBody.Builder()
            .add("path", path)
            .build()
        val request = Request.Builder()
            .url(baseUrl() + "/edit")
            .delete(formBody)
            .build()

        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            Logger.d("DeviceAPI", "")
            Result.success(responseBody)
        } else {
            val errorBody = response.body?.string() ?: ""
            val errorMessage = parseDeleteError(response.code, errorBody)
            Logger.e("DeviceAPI", errorMessage)
            Result.failure(Exception(errorMessage))
        }
    } catch (e: Exception) {
        // Exceptions from building or executing the call are returned as failures rather than
        // propagated.
        Logger.e("DeviceAPI", "删除文件异常", e)
        Result.failure(e)
    }
}
