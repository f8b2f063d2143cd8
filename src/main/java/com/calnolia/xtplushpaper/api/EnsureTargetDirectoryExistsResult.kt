/*
 * Makes sure a directory exists on the device by creating it one level at a time through PUT
 * requests to the device's /edit endpoint. The directory is taken from the given path's parent, or
 * from DeviceConfig's push target path when the path is null. Each prefix is sent in order from
 * the root down, with pauses between calls. The first level the device rejects ends the walk with
 * a failed Result. Thrown exceptions are returned as failures rather than rethrown.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.utils.Logger
import java.net.SocketException
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun DeviceAPI.ensureTargetDirectoryExistsResult(targetPath: String?): Result<String> {
            try {
                // 未指定路径时直接使用推送目标路径，否则取其所在目录
                val targetDirPath = if (targetPath != null) {
                    // A path ending in a slash is already treated as a directory. Otherwise
                    // everything up to the last slash is kept, so "/books/a.txt" gives "/books/".
                    // "a.txt" (index -1) and "/a.txt" (index 0) both fall back to "/".
                    if (targetPath.endsWith("/")) {
                        targetPath
                    } else {
                        val lastSlashIndex = targetPath.lastIndexOf('/')
                        if (lastSlashIndex > 0) {
                            targetPath.substring(0, lastSlashIndex + 1)
                        } else {
                            "/"
                        }
                    }
                } else {
                    DeviceConfig.getPushTargetPath()
                }

                Logger.d("DeviceAPI", "$targetDirPath")

                delay(3000)

                // 逐级创建目录
                val pathSegments = targetDirPath.trim('/').split('/')
                var currentPath = "/"

                for (segment in pathSegments) {
                    if (segment.isEmpty()) continue

                    // currentPath always starts and ends with a slash and grows by one segment per
                    // pass, so each request names the full path from the root.
                    currentPath = currentPath + segment + "/"
                    Logger.d("DeviceAPI", "$currentPath")
                    Logger.d("DeviceAPI", "$currentPath")

                    val requestBody = FormBody.Builder()
                        .add("path", currentPath)
                        .build()

                    val request = Request.Builder()
                        .url(getDeviceUrl("/edit"))
                        .put(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    val responseBody = response.body?.string() ?: ""
                    // A non-success response whose body reports a same-named entry at that path is
                    // counted as the level already existing. This lets existing directories pass
                    // without stopping the walk.
                    if (response.isSuccessful || responseBody.contains("路径下有同名文件")) {
                        Logger.d("DeviceAPI", "✅ 目录创建成功: $currentPath")
                    } else {
                        val errorMsg = context.getString(R.string.device_api_create_directory_failed,
                            currentPath, response.code, responseBody)
                        Logger.e("DeviceAPI", errorMsg)
                        return Result.failure(Exception(errorMsg))
                    }

                    delay(200)
                }

                Logger.d("DeviceAPI", "✅ 所有目录层级已创建")
                return Result.success(context.getString(R.string.device_api_success_directory_created))
            } catch (e: SocketException) {
                // Socket errors whose message says the machine is off the network get their own
                // failure. Any other socket error is returned as the original exception.
                if (e.message?.contains("ENONET") == true || e.message?.contains("Machine is not on the network") == true) {
                    Logger.e("DeviceAPI", "")
                    return Result.failure(Exception(""))
                }
                Logger.e("DeviceAPI", "确保目录存在异常", e)
                return Result.failure(e)
            } catch (e: Exception) {
                Logger.e("DeviceAPI", "确保目录存在异常", e)
                return Result.failure(e)
            }
        }
