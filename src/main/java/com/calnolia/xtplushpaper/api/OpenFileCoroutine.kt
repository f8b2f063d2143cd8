/*
 * Asks the device to open a file by sending a GET to its /fileOpen endpoint with the encoded path
 * as a query parameter. It returns the response text, or a failure that carries a localized
 * message.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class OpenFileCoroutine(
    private val filePath: String,
    private val api: DeviceAPI
) : suspend (CoroutineScope) -> Result<String>{
    override suspend fun invoke(p1: CoroutineScope): Result<String> {
        return try {
            Logger.d("DeviceAPI", "📖 打开文件: $filePath")

            // 构建请求URL
            val url = "${api.getDeviceUrl("/fileOpen")}?path=${api.encodePath(filePath)}"

            val request = Request.Builder().url(url).get().build()

            val response = api.client.newCall(request).execute()

            if (response.isSuccessful) {
                // A missing body gives an empty string rather than a failure.
                val result = response.body?.string() ?: ""
                Logger.d("DeviceAPI", "✅ 文件打开成功")
                Result.success(result)
            } else {
                // Codes 400, 404 and 500 get fixed messages; any other code, such as 403, is
                // formatted into the generic open-file message.
                val errorMessage = when (response.code) {
                    400 -> api.context.getString(R.string.device_api_error_bad_request)
                    404 -> api.context.getString(R.string.device_api_error_file_not_found_404)
                    500 -> api.context.getString(R.string.device_api_error_internal_server)
                    else -> api.context.getString(
                        R.string.device_api_error_open_file_failed,
                        response.code
                    )
                }
                Logger.e("DeviceAPI", errorMessage)
                response.close()
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // Any thrown exception, including network errors from execute(), becomes a failure
            // instead of propagating.
            Logger.e("DeviceAPI", "打开文件异常", e)
            Result.failure(e)
        }
    }

}
