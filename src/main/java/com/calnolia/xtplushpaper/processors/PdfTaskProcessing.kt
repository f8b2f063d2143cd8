/*
 * Turns a PDF into text through a remote API and returns a TaskResult that tells the caller where
 * the text can be found. Both branches first upload the PDF with BookTaskProcessors.uploadFile.
 * They then send the uploaded file's URL to processPdf and take the converted file's download_url
 * from the reply. In hotspot mode the converted TXT is then downloaded onto the phone, and the
 * result points at that local file. In regular mode the result points at the remote URL instead.
 * Progress moves through fixed points (0, 10, then 50 and 50–80 in hotspot mode, then 100), and
 * any thrown exception becomes a Failure.
 */
package com.calnolia.xtplushpaper.processors

import android.net.Uri

import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.PdfRequest
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger

// ==================== PDF任务处理方法 ====================

internal suspend fun BookTaskProcessors.PdfTaskProcessor.processPdfTask(
    sourceData: Any?,
    metadata: Map<String, Any>,
    progressCallback: (Int, String) -> Unit,
    taskId: String
): TaskResult {
    // A source that is not a Uri fails before any network work is done; a missing or non-String
    // fileName falls back to "file.pdf".
    val pdfUri = sourceData as? Uri ?: return TaskResult.Failure("无效的PDF源数据")
    val fileName = metadata["fileName"] as? String ?: "file.pdf"

    // This decides whether the converted text must be stored on the phone before the task can
    // finish.
    val isHotspotMode = DeviceEndpointProvider.isHotspotMode(appContext)

    try {
        if (isHotspotMode) {
            Logger.d(
                "BookTaskProcessors",
                "\uD83D\uDD25 热点模式：PDF需要移动网络进行上传和AI转换"
            )
            // In hotspot mode the phone needs its own internet route, so without one the task
            // fails before anything is uploaded.
            if (!NetworkManager.isInternetAvailable()) {
                Logger.w("BookTaskProcessors", "❌ 热点模式下无移动网络，无法处理PDF")
                return TaskResult.Failure("热点模式下需要移动网络才能处理PDF文件，请开启移动数据")
            }
            NetworkManager.prepareNetworkForApiRequest()

            // 1. 上传PDF文件
            progressCallback(0, "")
            // Upload progress is scaled onto 0–10, so 60% uploaded reports 6.
            val uploadResponse = BookTaskProcessors.uploadFile(appContext, pdfUri, fileName, taskId, "book") { progress -> progressCallback(progress / 10, "") }
            if (uploadResponse == null) return TaskResult.Failure("PDF上传失败")

            // 2. 调用处理API
            progressCallback(10, "")
            // A null download_url from the upload is sent as an empty string, so it fails at the
            // server rather than here.
            val processResponse = NetworkManager.apiService.processPdf(
                PdfRequest(uploadResponse.download_url ?: "")
            )
            val responseBody = processResponse.body()
            val downloadUrl = responseBody?.download_url
            // Conversion fails unless the HTTP call succeeded, a body was parsed, success is
            // exactly true (null counts as false) and download_url is not blank.
            if (!processResponse.isSuccessful || responseBody == null || responseBody.success != true || downloadUrl.isNullOrBlank()) {
                return TaskResult.Failure("PDF转换失败")
            }

            // 2. 转换后的TXT文件必须下载到本地（手机存储）
            progressCallback(50, "")
            // The fallback name replaces every case-sensitive ".pdf" with ".txt", so "a.pdf"
            // becomes "a.txt" but "a.PDF" stays "a.PDF".
            val txtFilename = responseBody.txt_filename ?: fileName.replace(".pdf", ".txt")

            Logger.d("BookTaskProcessors", "\uD83D\uDD25 热点模式：开始下载转换后的TXT文件: $downloadUrl")

            // 使用FileDownloader下载转换后的TXT文件到本地
            val downloader = FileDownloader(appContext)
            // Download progress is scaled onto 50–80, so 50% downloaded reports 50 + 15 = 65.
            val downloadResult = downloader.downloadFile(
                url = downloadUrl,
                filename = txtFilename,
                onProgress = { progress ->
                    // 下载进度占总任务的30%（50-80%）
                    progressCallback(50 + (progress * 0.3).toInt(), "")
                }
            )

            when (downloadResult) {
                is DownloadResult.Success -> {
                    Logger.d("BookTaskProcessors", "✅ 热点模式：PDF转换后的TXT文件已下载到本地: ${downloadResult.filePath}")
                    progressCallback(100, "")
                    // 下载成功后，立即计算文件路径并返回，不再执行后续代码
                    val devicePath = DevicePathManager.getDeviceSavePath(
                        taskType = taskType,
                        metadata = metadata,
                        fileName = txtFilename
                    )

                    return TaskResult.Success(
                        resultUrl = "file://${downloadResult.filePath}",
                        metadata = mapOf(
                            "txt_filename" to txtFilename,
                            "localFilePath" to downloadResult.filePath
                        ),
                        savePath = devicePath,
                        sourceUrl = uploadResponse.download_url
                    )
                }
                is DownloadResult.Error -> {
                    Logger.e("BookTaskProcessors", "❌ 热点模式：下载转换后的TXT文件失败: ${downloadResult.message}")
                    // The downloader's message is passed on in the failure text.
                    return TaskResult.Failure("下载转换后的文件失败: ${downloadResult.message}")
                }
            }
        } else {
            // 常规模式
            progressCallback(0, "")
            // As in hotspot mode, upload progress is scaled onto 0–10.
            val uploadResponse =
                BookTaskProcessors.uploadFile(appContext, pdfUri, fileName, taskId, "book") { progress -> progressCallback(progress / 10, "") }
            if (uploadResponse == null) return TaskResult.Failure("PDF上传失败")

            // 2. 调用处理API
            progressCallback(10, "")
            val processResponse = NetworkManager.apiService.processPdf(
                PdfRequest(uploadResponse.download_url ?: "")
            )
            val responseBody = processResponse.body()
            val downloadUrl = responseBody?.download_url
            if (!processResponse.isSuccessful || responseBody == null || responseBody.success != true || downloadUrl.isNullOrBlank()) {
                return TaskResult.Failure("PDF转换失败")
            }

            // Regular mode goes straight from 10 to 100, because nothing is downloaded and the
            // caller gets the remote URL.
            progressCallback(100, "")
            // 3. 处理成功，返回结果
            val txtFilename = responseBody.txt_filename ?: fileName.replace(".pdf", ".txt")
            val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, txtFilename)
            return TaskResult.Success(
                resultUrl = downloadUrl,
                metadata = mapOf("txt_filename" to txtFilename),
                savePath = devicePath,
                sourceUrl = uploadResponse.download_url
            )
        }

    } catch (e: Exception) {
        Logger.e("BookTaskProcessors", "PDF处理异常", e)
        // Errors from the upload, the API call or the download all end here as a Failure that
        // carries the exception.
        return TaskResult.Failure("处理异常", e)
    }
}
