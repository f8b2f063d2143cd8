/*
 * Downloads a URL into a "Downloads" subfolder of the app's external files directory, working on
 * the IO dispatcher. NetworkManager does the transfer and reports byte counts, which become a
 * whole percentage for the optional callback. Out-of-memory, I/O and other exceptions come back as
 * DownloadResult.Error rather than being thrown.
 */
package com.calnolia.xtplushpaper.download

import android.content.Context
import android.os.Environment
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileDownloader(private val context: Context) {
    private val tag = "FileDownloader"
    
    /**
     * A false return from NetworkManager also yields Error, with no exception involved.
     */
    suspend fun downloadFile(url: String, filename: String, onProgress: ((Int) -> Unit)? = null): DownloadResult = withContext(Dispatchers.IO) {
        var targetFile: File? = null
        try {
            Logger.d(tag, "开始下载文件: $url")
            Logger.d(tag, "文件名: $filename")
            
            // 获取应用私有外部存储目录
            val downloadDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Downloads")
            
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            
            val file = File(downloadDir, filename)
            // Set before the transfer starts so the OOM handler can reach the file; if memory runs
            // out earlier, it is still null and nothing is deleted.
            targetFile = file // 保存引用，用于OOM时删除
            Logger.d(tag, "保存到应用专属目录: ${file.absolutePath}")
            
            // 使用NetworkManager下载文件（支持进度回调）
            val success = NetworkManager.downloadFileToFile(url, file) { current, total, _ ->
                val progressValue = if (total > 0) (current * 100 / total).toInt() else 0
                // The percentage is current*100/total, so 512 of 2048 gives 25; an unknown or zero
                // total reports 0.
                Logger.d(tag, "下载进度: $progressValue% ($current / $total)")
                onProgress?.invoke(progressValue)
            }
            
            if (success) {
                Logger.d(tag, "文件下载成功: ${file.absolutePath}")
                DownloadResult.Success(file.absolutePath)
            } else {
                Logger.e(tag, "下载失败: NetworkManager返回false")
                DownloadResult.Error("下载失败")
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so the generic handler below would
            // never catch it.
            Logger.e(tag, "❌ 下载OOM异常（内存不足）", e)
            // OOM时删除不完整文件
            targetFile?.let { file ->
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (ex: Exception) {
                    Logger.w(tag, "OOM时删除不完整文件失败: ${ex.message}")
                }
            }
            // 触发GC，尝试释放内存
            System.gc()
            DownloadResult.Error("内存不足，无法下载大文件")
        } catch (e: IOException) {
            // This clause sits ahead of the general Exception clause so that I/O failures get
            // their own message prefix.
            Logger.e(tag, "下载异常", e)
            DownloadResult.Error("下载异常: ${e.message}")
        } catch (e: Exception) {
            Logger.e(tag, "未知异常", e)
            DownloadResult.Error("未知异常: ${e.message}")
        }
    }
}
