/*
 * Decides whether a path exists on the device by listing its parent directory through listFiles
 * and looking for an entry with the same path; a failed listing or any exception gives false.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 检查设备上是否存在指定路径的文件
 */
suspend fun DeviceAPI.checkFileExistsAt(path: String): Boolean {
    return try {
        val normalizedPath = path.trimEnd(*charArrayOf())

        // Get parent directory
        val parentDir = normalizedPath.substringBeforeLast("/")
        // A top-level path such as "/b.txt" leaves an empty parent, so "/" is listed; "/a/b.txt"
        // lists "/a/".
        val dirPath = if (parentDir.isNotEmpty()) "$parentDir/" else "/"

        // List files in the directory
        val result = listFiles(dirPath)
        if (result.isFailure) {
            return false
        }

        val files = result.getOrNull() ?: emptyList()

        // Check if file exists
        files.any { file ->
            file.path == path || file.path.trimEnd(*charArrayOf()) == normalizedPath
        }
    } catch (e: Exception) {
        com.calnolia.xtplushpaper.utils.Logger.e("DeviceAPI", "检查文件存在性异常", e)
        false
    }
}
