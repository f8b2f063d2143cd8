/*
 * Moves or renames a file or directory on the device, as a suspend callable that returns a Result.
 * A source path ending in a slash goes straight to the API's moveDirectory. Any other path is sent
 * as a PUT form to the device's /edit endpoint, with the target as path and the source as src.
 * HTTP errors become failures with a readable message, except a rename failure reported in a 500
 * body, which is retried through moveDirectory.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import okhttp3.FormBody
import okhttp3.Request

internal class MoveFileCoroutine(
    private val sourcePath: String,
    private val targetPath: String,
    private val api: DeviceAPI
) : suspend (CoroutineScope) -> Result<String>{

    override suspend fun invoke(p1: CoroutineScope): Result<String> {
        /** Move 控制命令 - 移动文件或目录（支持重命名） */
        try {
            Logger.d("DeviceAPI", "移动文件/目录: $sourcePath -> $targetPath")

            // 检测是否为目录移动
            val isDirectory = sourcePath.endsWith("/")

            // Only the trailing slash decides: "/books/" takes the directory branch, while
            // "/books" is treated as a file.
            if (isDirectory) {
                Logger.d("DeviceAPI", "检测到目录移动，使用递归移动策略")
                // 对于目录移动，直接使用moveDirectory方法
                return api.moveDirectory(sourcePath, targetPath)
            } else {
                // 对于文件移动，尝试使用rename命令
                val formBody = FormBody.Builder()
                    .add("path", targetPath)
                    .add("src", sourcePath)
                    .build()

                val request =
                    Request.Builder().url("${api.baseUrl()}/edit").put(formBody).build()

                // execute() blocks the calling thread until the device answers; network errors
                // throw and land in the catch below.
                val response = api.client.newCall(request).execute()

                if (response.isSuccessful) {
                    val result = response.body?.string() ?: ""
                    Logger.d("DeviceAPI", "移动文件成功: $result")
                    return Result.success(result)
                } else {
                    val errorBody = response.body?.string() ?: ""
                    val errorMessage = when (response.code) {
                        400 -> "请求参数错误"
                        404 -> "源文件或目录不存在"
                        // For a 500, the body text is checked in order and the first match wins,
                        // so the more specific messages must stay above the broad rename check.
                        500 -> when {
                            errorBody.contains("目标位置已存在同名文件") || errorBody.contains(
                                "File already exists"
                            ) -> {
                                "目标位置已存在同名文件或目录"
                            }

                            errorBody.contains("源文件不存在") || errorBody.contains("Source file not found") -> {
                                "源文件或目录不存在"
                            }

                            errorBody.contains("无法移动到系统目录") -> "无法移动到系统保护目录"
                            errorBody.contains("权限不足") -> "权限不足，无法移动文件"
                            errorBody.contains("ARGS 错误") -> "请求参数错误"
                            errorBody.contains("PATH 错误") -> "路径错误"
                            errorBody.contains("重命名失败") || errorBody.contains("rename") -> {
                                // 如果设备端rename失败，尝试使用目录移动策略作为备用方案
                                Logger.w("DeviceAPI", "设备端rename失败，尝试递归移动")
                                // Appends a slash to the source, so "/a.txt" is retried as
                                // "/a.txt/", and that call's Result is returned as it is.
                                return api.moveDirectory("$sourcePath/", targetPath)
                            }
                            else -> "移动失败: $errorBody"
                        }

                        else -> "移动文件/目录失败: HTTP ${response.code}"
                    }
                    Logger.e(
                        "DeviceAPI",
                        "移动文件失败: HTTP ${response.code}, 响应: $errorBody"
                    )
                    // The caller sees the mapped message, while the log keeps the raw body.
                    return Result.failure(Exception(errorMessage))
                }
            }
        } catch (e: Exception) {
            Logger.e("DeviceAPI", "移动文件/目录异常", e)
            return Result.failure(e)
        }
    }


}
