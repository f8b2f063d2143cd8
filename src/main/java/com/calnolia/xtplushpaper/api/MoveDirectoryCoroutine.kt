/*
 * Moves a directory tree on the device. It creates the target directory, lists the source, moves
 * each plain file with moveFileDirect and recurses into each subdirectory, then deletes the
 * source. The first failure ends the walk and is returned, so entries already moved stay at the
 * target. A failed delete of the source is the only failure still reported as success. Target
 * paths are built by plain concatenation, so targetPath must already end with a separator.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.utils.Logger

private const val TAG = "DeviceAPI"

/**
 * 协程扩展函数 - 移动目录
 * 
 * 先创建目标目录，然后循环内逐个移动文件并递归移动子目录，
 * 最后删除已为空的源目录，完成迁移。
 */
suspend fun DeviceAPI.moveDirectory(
    sourcePath: String,
    targetPath: String
): Result<String> {
    return try {
        Logger.d(TAG, "🔄 递归移动目录: $sourcePath -> $targetPath")
        
        Logger.d(TAG, "📁 创建目标目录: $targetPath")
        val createResult = createDirectory(targetPath)
        if (createResult.isFailure) {
            Logger.e(TAG, "❌ 创建目标目录失败: ${createResult.exceptionOrNull()?.message}")
            // A failed create is returned unchanged, before any entry has been touched.
            return createResult
        }
        
        val listResult = listFiles(sourcePath)
        if (listResult.isFailure) {
            Logger.e(TAG, "❌ 获取源目录内容失败: ${listResult.exceptionOrNull()?.message}")
            return Result.failure(Exception("无法获取源目录内容"))
        }
        
        // A null success value is treated as an empty directory, so only the target is created and
        // the source deleted.
        val files = listResult.getOrNull() ?: emptyList()
        Logger.d(TAG, "📊 源目录包含 ${files.size} 个文件/子目录")
        
        var successCount = 0
        var failCount = 0
        
        files.forEachIndexed { index, file ->
            val progress = "${index + 1}/${files.size}"
            val fileSourcePath = file.path
            // Example: targetPath "/b/" with a directory "c" gives "/b/c/", keeping the trailing
            // slash the recursive call needs for its own children; a file "x.txt" gives
            // "/b/x.txt".
            val fileTargetPath = "$targetPath${file.name}${if (file.isDirectory) "/" else ""}"
            
            try {
                if (file.isDirectory) {
                    Logger.d(TAG, "📂 [$progress] 移动子目录: ${file.name}")
                    val subResult = moveDirectory(fileSourcePath, fileTargetPath)
                    if (subResult.isFailure) {
                        Logger.e(TAG, "❌ [$progress] 子目录移动失败: ${file.name}")
                        // Because forEachIndexed is inline, this return exits moveDirectory
                        // itself, skipping the remaining entries and the source delete.
                        return subResult
                    }
                    successCount++
                    Logger.d(TAG, "✅ [$progress] 子目录移动成功: ${file.name}")
                } else {
                    Logger.d(TAG, "📄 [$progress] 移动文件: ${file.name}")
                    val moveResult = moveFileDirect(fileSourcePath, fileTargetPath)
                    if (moveResult.isSuccess) {
                        successCount++
                        Logger.d(TAG, "✅ [$progress] 文件移动成功: ${file.name}")
                    } else {
                        Logger.e(TAG, "❌ [$progress] 文件移动失败: ${file.name}, 错误: ${moveResult.exceptionOrNull()?.message}")
                        return moveResult
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "❌ [$progress] 移动异常: ${file.name}", e)
                return Result.failure(Exception("移动 ${file.name} 失败: ${e.message}"))
            }
        }
        
        Logger.d(TAG, "📊 移动统计: 成功 $successCount, 失败 $failCount")
        
        Logger.d(TAG, "🗑️ 删除源目录（已为空）: $sourcePath")
        // Reached only after every entry moved successfully; a failure here is logged as a warning
        // and turned into a success message.
        val deleteResult = deleteFile(sourcePath)
        if (deleteResult.isFailure) {
            Logger.w(TAG, "⚠️ 删除源目录失败（但所有文件已移动）: ${deleteResult.exceptionOrNull()?.message}")
            return Result.success("目录移动成功（源空目录删除失败，可忽略）")
        }
        
        Logger.d(TAG, "✅ 目录移动完成: $sourcePath -> $targetPath")
        Result.success("目录移动成功")
        
    } catch (e: Exception) {
        Logger.e(TAG, "❌ 递归移动目录异常", e)
        Result.failure(e)
    }
}
