/*
 * Copies a device directory tree. It creates the target, lists the source with listFiles, and then
 * handles each entry in listing order. Subdirectories go back through copyDirectoryTo, and files
 * are moved by downloadFile followed by uploadFileToDevice. The first failure stops the whole copy
 * with a failure result, except that some download failures are only logged and skipped. Entries
 * copied before a failure stay at the target.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 复制目录（递归复制所有文件和子目录到指定路径）
 */
suspend fun DeviceAPI.copyDirectoryTo(
    sourcePath: String,
    targetPath: String
): Result<String> {
    return try {
        Logger.d("DeviceAPI", "$sourcePath -> $targetPath")

        // 1. Create target directory
        val createResult = createDirectory(targetPath)
        if (createResult.isFailure) {
            val exception = createResult.exceptionOrNull()
            Logger.e("DeviceAPI", "${exception?.message}")
            return Result.failure(exception ?: Exception())
        }

        // 2. List source directory contents
        val listResult = listFiles(sourcePath)
        if (listResult.isFailure) {
            val exception = listResult.exceptionOrNull()
            Logger.e("DeviceAPI", "${exception?.message}")
            return Result.failure(Exception(""))
        }

        val files = listResult.getOrNull() ?: emptyList()
        Logger.d("DeviceAPI", "${files.size} 个文件/子目录")

        // 3. Copy each file or directory
        var currentIndex = 0
        for (file in files) {
            currentIndex++
            Logger.d("DeviceAPI", "${currentIndex}/${files.size} - ${file.name}")

            val sourceFilePath = file.path
            // Child targets are built by plain concatenation, so targetPath must already end with
            // "/". Directories get a trailing slash so the recursive call receives a target in the
            // same form; for example, target "/b/" and subdirectory "x" give "/b/x/".
            val targetFilePath = if (file.isDirectory) {
                "$targetPath${file.name}/"
            } else {
                "$targetPath${file.name}"
            }

            if (file.isDirectory) {
                // Recursively copy subdirectory
                Logger.d("DeviceAPI", file.name)
                // Recursion goes as deep as the tree, and a failing subdirectory fails each
                // enclosing call in turn.
                val recursiveResult = copyDirectoryTo(sourceFilePath, targetFilePath)
                if (recursiveResult.isFailure) {
                    val exception = recursiveResult.exceptionOrNull()
                    Logger.e("DeviceAPI", "复制子目录失败: ${file.name}${exception?.message}")
                    return Result.failure(exception ?: Exception())
                }
            } else {
                // Copy file
                Logger.d("DeviceAPI", file.name)

                // Download file content
                val downloadResult = downloadFile(sourceFilePath)
                if (downloadResult.isFailure) {
                    val exception = downloadResult.exceptionOrNull()
                    val errorMessage = exception?.message ?: "下载文件失败"

                    // Matching download errors are skipped with a warning instead of aborting the copy
                    if (errorMessage.contains("") ||
                        errorMessage.contains("")) {
                        Logger.w("DeviceAPI", "⚠️ 跳过过大文件: ${file.name} ($errorMessage)")
                        // The skipped file is never uploaded, and the copy still reports success
                        // if nothing else fails.
                        continue // Skip this file
                    }

                    Logger.e("DeviceAPI", "下载文件失败: ${file.name}$errorMessage")
                    return Result.failure(Exception("下载文件失败: ${file.name}"))
                }

                val fileData = downloadResult.getOrNull()
                // A successful download with no data counts as an error rather than being uploaded
                // as an empty file.
                if (fileData == null) {
                    Logger.e("DeviceAPI", "文件数据为空: ${file.name}")
                    return Result.failure(Exception("文件数据为空: ${file.name}"))
                }

                // Upload to target location
                val uploadResult = uploadFileToDevice(fileData, targetFilePath)
                if (uploadResult.isFailure) {
                    val exception = uploadResult.exceptionOrNull()
                    Logger.e("DeviceAPI", "上传文件失败: ${file.name}${exception?.message}")
                    return Result.failure(Exception("上传文件失败: ${file.name}"))
                }
            }
        }

        Logger.d("DeviceAPI", "目录复制成功: $sourcePath -> $targetPath")
        // Reached only after every entry was copied or skipped.
        Result.success("目录复制成功")
    } catch (e: Exception) {
        // Any exception thrown inside the try is returned as a failure instead of propagating to
        // the caller.
        Logger.e("DeviceAPI", "", e)
        Result.failure(e)
    }
}
