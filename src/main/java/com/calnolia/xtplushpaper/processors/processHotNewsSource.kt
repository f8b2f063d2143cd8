/*
 * Submits a URL to the API service and, on a successful reply that carries a download URL, returns
 * it as a TaskResult with a file name and device save path. Any exception, including a network
 * error, becomes a Failure.
 */
package com.calnolia.xtplushpaper.processors

import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun processHotNewsSource(sourceData: Any?, progressCallback: (Int, String) -> Unit, processor: BookTaskProcessors.HotNewsTaskProcessor, metadata: Map<String, Any>): TaskResult {
        val url = sourceData as? String
        // Null, non-String or blank source data fails without touching the network.
        if (url.isNullOrBlank()) return TaskResult.Failure("URL为空")
        return try {
            progressCallback(0, "")
            com.calnolia.xtplushpaper.network.NetworkManager.prepareNetworkForApiRequest()
            val response = com.calnolia.xtplushpaper.network.NetworkManager.apiService.submitUrl(
                com.calnolia.xtplushpaper.data.UrlRequest(url = url)
            )
            // Both the HTTP status and the body's success flag must hold; otherwise the task
            // fails.
            if (response.isSuccessful && response.body()?.success == true) {
                val uploadResponse = response.body()!!
                val downloadUrl = uploadResponse.download_url
                if (downloadUrl.isNullOrBlank()) return TaskResult.Failure("AI分析失败")
                progressCallback(100, "")
                // A null or blank server filename falls back to article.txt, which also names the
                // save path.
                val filename = if (uploadResponse.filename.isNullOrBlank()) "article.txt" else uploadResponse.filename

                // 获取设备保存路径
                val deviceSavePath = com.calnolia.xtplushpaper.utils.DevicePathManager.getDeviceSavePath(processor.taskType, metadata, filename)

                TaskResult.Success(resultUrl = uploadResponse.download_url, sourceUrl = url, metadata = mapOf("filename" to filename), savePath = deviceSavePath)
            } else TaskResult.Failure("AI分析失败")
        } catch (e: Exception) {
            Logger.e("BookTaskProcessors", "HotNews处理异常", e)
            TaskResult.Failure("处理异常", e)
        }
    }
