/*
 * Fetches a device directory listing with a GET to /list, passing the directory in the encoded dir
 * query parameter. A successful body goes to parseFileList together with the normalized path. A
 * non-success status or any thrown exception becomes a failed Result instead of propagating.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.DeviceFileItem
import com.calnolia.xtplushpaper.utils.Logger
import okhttp3.Request

internal suspend fun DeviceAPI.listFilesResult(path: String): Result<List<DeviceFileItem>> {
            return try {
                // A trailing slash is added so "/books" and "/books/" request the same directory.
                // This also means parseFileList always receives the slash-terminated form.
                val normalizedPath = if (path.endsWith("/")) path else "$path/"
                Logger.d("DeviceAPI", "📂 获取文件列表: $normalizedPath")

                // /list 通过 dir 参数指定目录
                val url = "${baseUrl()}/list?dir=${encodePath(normalizedPath)}"

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    val files = parseFileList(body, normalizedPath)
                    Logger.d("DeviceAPI", "${files.size}")
                    Result.success(files)
                } else {
                    // The failure message carries only the HTTP status code. The body is not read
                    // on this branch.
                    val errorMsg = context.getString(R.string.device_api_list_failed, response.code)
                    Logger.e("DeviceAPI", errorMsg)
                    response.close()
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Logger.e("DeviceAPI", "获取文件列表异常", e)
                Result.failure(e)
            }
        }
