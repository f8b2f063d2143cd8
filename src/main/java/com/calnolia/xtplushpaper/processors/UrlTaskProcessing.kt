/*
 * Turns a URL task into a TaskResult, with `with(processor)` supplying appContext and taskType. It
 * first checks that the trimmed URL has an http or https scheme. In hotspot mode it has the server
 * convert the URL, then downloads the resulting file locally, reporting 0, 50, then 50–100.
 * Otherwise, with a device ID, one server call fetches the content and submits it to the device;
 * without one, it only returns the server's download link. Every failure and caught exception
 * becomes a TaskResult.Failure instead of propagating.
 */
package com.calnolia.xtplushpaper.processors

import android.content.Context
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.UrlPlainTextAndSubmitRequest
import com.calnolia.xtplushpaper.data.UrlRequest
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger

private const val TAG = "OtherTaskProcessors"

/**
 * URL任务处理（[OtherTaskProcessors.UrlTaskProcessor] 在 IO 线程上调用）
 */
internal suspend fun urlOnIo(
            sourceData: Any?,
            context: Context,
            processor: OtherTaskProcessors.UrlTaskProcessor,
            progressCallback: (Int, String) -> Unit,
            metadata: Map<String, Any>
        ): TaskResult = with(processor) {
            // Null, a non-String, or whitespace-only text fails here before any network work.
            val url = (sourceData as? String)?.takeIf { it.isNotBlank() } ?: return TaskResult.Failure("URL为空")
            // 清理URL字符串（去除首尾空格，特别是换行符）
            val cleanedUrl = url.trim()

            // 校验URL必须是http/https开头
            if (!cleanedUrl.startsWith("http://", ignoreCase = true) &&
                !cleanedUrl.startsWith("https://", ignoreCase = true)) {
                Logger.w(TAG, "❌ URL格式无效，缺少协议: $cleanedUrl")
                val errorMessage = context.getString(com.calnolia.xtplushpaper.R.string.import_fragment_url_parse_failed)
                return TaskResult.Failure(errorMessage)
            }

            // 热点模式下将URL进行云端处理转换为文件，再下载到本地
            val isHotspotMode = DeviceEndpointProvider.isHotspotMode(appContext)
            // Every path in this branch returns, so the normal-mode code below never runs in
            // hotspot mode.
            if (isHotspotMode) {
                Logger.d(TAG, "🔥 热点模式：URL需要移动网络进行云端处理")
                return try {
                    // This inner return leaves urlOnIo directly rather than yielding the try
                    // expression's value.
                    if (!NetworkManager.isInternetAvailable()) {
                        Logger.w(TAG, "❌ 热点模式下无移动网络，无法处理URL")
                        return TaskResult.Failure("热点模式下需要移动网络才能处理URL内容，请开启移动数据")
                    }

                    // 准备网络连接
                    NetworkManager.prepareNetworkForApiRequest()

                    // 调用 submit_url 接口进行云端处理
                    progressCallback(0, "")
                    val response = NetworkManager.apiService.submitUrl(UrlRequest(url = cleanedUrl))

                    // All three conditions must hold: HTTP success, a true success flag and a
                    // non-blank download_url; otherwise the else branch builds the error.
                    if (response.isSuccessful && response.body()?.success == true && !response.body()?.download_url.isNullOrBlank()) {
                        progressCallback(50, "")
                        val downloadUrl = response.body()?.download_url!!
                        // A missing or blank server filename falls back to "article.txt", which
                        // also names the local file and the device path.
                        val filename = response.body()?.filename?.takeIf { it.isNotBlank() } ?: "article.txt"
                        Logger.d(TAG, "🔥 热点模式：开始下载处理后的文件: $downloadUrl")

                        // 下载处理后的文件到本地
                        val downloader = FileDownloader(appContext)
                        // Download progress continues from the 50 already reported, so a download
                        // at 40 reports 70.
                        val downloadResult = downloader.downloadFile(
                            url = downloadUrl,
                            filename = filename,
                            onProgress = { progress ->
                                progressCallback(50 + progress / 2, "")
                            }
                        )

                        when (downloadResult) {
                            is com.calnolia.xtplushpaper.download.DownloadResult.Success -> {
                                Logger.d(TAG, "✅ 热点模式：URL处理后的文件已下载到本地: ${downloadResult.filePath}")
                                progressCallback(100, "")
                                val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, filename)
                                // resultUrl points at the local copy, while sourceUrl keeps the
                                // untrimmed input even though the request used cleanedUrl.
                                TaskResult.Success(
                                    resultUrl = "file://${downloadResult.filePath}",
                                    sourceUrl = url,
                                    metadata = mapOf("filename" to filename, "localFilePath" to downloadResult.filePath),
                                    savePath = devicePath
                                )
                            }
                            is com.calnolia.xtplushpaper.download.DownloadResult.Error -> {
                                Logger.e(TAG, "❌ 热点模式：下载处理后的文件失败: ${downloadResult.message}")
                                TaskResult.Failure("下载处理后的文件失败: ${downloadResult.message}")
                            }
                        }
                    } else {
                        // Prefers the server's error text and otherwise shows the status, e.g.
                        // "URL处理失败 (HTTP 500)".
                        val errorMsg = response.body()?.error?.takeIf { it.isNotBlank() } ?: "URL处理失败 (HTTP ${response.code()})"
                        Logger.w(TAG, "❌ URL处理失败: $errorMsg")
                        TaskResult.Failure(errorMsg)
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "URL处理异常", e)
                    // Exceptions from the network calls or the download are returned as a Failure
                    // with the cause attached.
                    TaskResult.Failure("处理异常", e)
                }
            }

            // 普通模式：有设备 ID 时使用 url_plain_text_and_submit（一次性完成抓取、处理、提交）；无设备 ID 时仅抓取内容
            return try {
                // A non-blank String under "deviceId" in metadata wins; otherwise the current
                // device is used, which may still be null or blank.
                val deviceId = (metadata["deviceId"] as? String)?.takeIf { it.isNotBlank() }
                    ?: DeviceManager.getInstance(appContext).getCurrentDeviceId()

                // This path uses the fixed name "article.txt" because it is sent to the server
                // before any filename is known.
                val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, "article.txt")

                if (!deviceId.isNullOrBlank()) {
                    progressCallback(0, "")
                    NetworkManager.prepareNetworkForApiRequest()

                    val submitResponse = NetworkManager.apiService.submitUrlPlainTextAndSubmit(
                        UrlPlainTextAndSubmitRequest(
                            url = cleanedUrl,
                            deviceId = deviceId,
                            deviceSavePath = devicePath
                        )
                    )
                    val submitBody = submitResponse.body()
                    // Unlike submitUrl, success here needs no download URL, because the server
                    // delivers the content itself.
                    if (submitResponse.isSuccessful && submitBody?.success == true) {
                        progressCallback(100, "")
                        Logger.d(TAG, "✅ url_plain_text_and_submit 成功，已提交到设备")
                        // The empty resultUrl and already_submitted=true mark the content as
                        // already on the device.
                        TaskResult.Success(
                            resultUrl = "",
                            sourceUrl = cleanedUrl,
                            metadata = mapOf("filename" to "article.txt", "already_submitted" to true),
                            savePath = devicePath
                        )
                    } else {
                        // Error text precedence is message, then error, then the HTTP status code.
                        val errorMsg = submitBody?.message?.takeIf { it.isNotBlank() }
                            ?: submitBody?.error?.takeIf { it.isNotBlank() }
                            ?: "URL 提交失败 (HTTP ${submitResponse.code()})"
                        Logger.w(TAG, "❌ url_plain_text_and_submit 失败: $errorMsg")
                        TaskResult.Failure(errorMsg)
                    }
                } else {
                    // 无设备 ID：仅抓取内容，返回下载链接
                    progressCallback(0, "")
                    NetworkManager.prepareNetworkForApiRequest()

                    // This is the same conversion call as in hotspot mode, but the file is not
                    // downloaded.
                    val response = NetworkManager.apiService.submitUrl(UrlRequest(url = cleanedUrl))
                    if (response.isSuccessful && response.body()?.success == true && !response.body()?.download_url.isNullOrBlank()) {
                        progressCallback(100, "")
                        val filename = response.body()?.filename?.takeIf { it.isNotBlank() } ?: "article.txt"
                        // Shadows the outer devicePath, recomputing it with the server's filename
                        // instead of "article.txt".
                        val devicePath = DevicePathManager.getDeviceSavePath(taskType, metadata, filename)
                        // Returns the remote link as resultUrl, so no local file exists in this
                        // case.
                        TaskResult.Success(
                            resultUrl = response.body()?.download_url!!,
                            sourceUrl = url,
                            metadata = mapOf("filename" to filename),
                            savePath = devicePath
                        )
                    } else {
                        val errorMsg = response.body()?.error?.takeIf { it.isNotBlank() }
                            ?: "URL处理失败 (HTTP ${response.code()})"
                        Logger.w(TAG, "❌ URL处理失败: $errorMsg")
                        TaskResult.Failure(errorMsg)
                    }
                }
            } catch (e: Exception) {
                // Any exception in either normal-mode path ends here as a Failure carrying the
                // cause.
                Logger.e(TAG, "URL处理异常", e)
                TaskResult.Failure("处理异常", e)
            }
        }
