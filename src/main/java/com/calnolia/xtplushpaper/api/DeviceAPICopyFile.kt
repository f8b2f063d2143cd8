/*
 * Copies a file or directory on the device, returning the outcome as a Result on the IO
 * dispatcher. It refuses when the source is missing or the target already exists. A source path
 * with a trailing slash goes to copyDirectory. Otherwise the whole file is downloaded into memory
 * and then uploaded to the target path.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 复制文件或目录（以"/"结尾的源路径按目录复制）
 * @param sourcePath 源路径
 * @param targetPath 目标路径
 */
suspend fun DeviceAPI.copyFile(sourcePath: String, targetPath: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "复制文件/目录: $sourcePath -> $targetPath")
        if (!checkFileExists(sourcePath)) {
            return@withContext Result.failure(Exception("源文件或目录不存在"))
        }
        if (checkFileExists(targetPath)) {
            return@withContext Result.failure(Exception("目标位置已存在同名文件或目录"))
        }
        // The trailing slash alone picks the mode: "docs/" is copied as a directory, while "docs"
        // is treated as a single file.
        if (sourcePath.endsWith("/")) {
            return@withContext copyDirectory(sourcePath, targetPath)
        }
        val downloadResult = downloadFile(sourcePath)
        if (downloadResult.isFailure) {
            val error = downloadResult.exceptionOrNull()?.message ?: "下载源文件失败"
            // A download error mentioning size or memory is replaced by a message suggesting a
            // move or batching instead of a copy.
            return@withContext if (error.contains("文件过大") || error.contains("内存不足")) {
                Result.failure(Exception("文件过大，无法复制。请使用移动功能或分批处理。"))
            } else {
                Result.failure(Exception(error))
            }
        }
        val fileData = downloadResult.getOrNull() ?: return@withContext Result.failure(Exception("下载文件数据为空"))
        // The upload's Result is returned as the copy's result.
        uploadFileToDevice(fileData, targetPath)
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "复制文件/目录异常", e)
        Result.failure(e)
    }
}
