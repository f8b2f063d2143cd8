/*
 * Deletes a directory tree depth-first. It lists the entries, recurses into subdirectories,
 * removes files with deleteFile, and finally removes the directory itself. The first failure stops
 * the walk and is returned, so entries already removed stay deleted.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 递归删除目录及其所有内容
 * 用于删除非空目录
 * 
 * @param path 要删除的目录路径
 * @return 删除结果
 */
suspend fun DeviceAPI.deleteDirectory(path: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        Logger.d("DeviceAPI", "递归删除目录: $path")
        
        // 获取目录下的所有文件和子目录
        val listResult = listFiles(path)
        // The listing error is replaced by a generic message, and the original cause is dropped.
        if (listResult.isFailure) {
            return@withContext Result.failure(Exception("无法获取目录内容"))
        }
        
        // A null list is treated as empty, so only the directory itself is deleted.
        val files = listResult.getOrNull() ?: emptyList()
        
        // 逐项删除：子目录递归删除
        for (item in files) {
            if (item.isDirectory) {
                val result = deleteDirectory(item.path)
                if (result.isFailure) {
                    return@withContext result
                }
            } else {
                // 删除文件
                val result = deleteFile(item.path)
                if (result.isFailure) {
                    return@withContext result
                }
            }
        }
        
        // 删除当前目录
        val finalResult = deleteFile(path)
        if (finalResult.isFailure) {
            return@withContext finalResult
        }
        
        Logger.d("DeviceAPI", "目录删除成功: $path")
        Result.success("目录删除成功")
    } catch (e: Exception) {
        Logger.e("DeviceAPI", "递归删除目录异常", e)
        Result.failure(e)
    }
}
