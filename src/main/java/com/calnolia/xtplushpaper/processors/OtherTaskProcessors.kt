package com.calnolia.xtplushpaper.processors

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.calnolia.xtplushpaper.TaskResult
import com.calnolia.xtplushpaper.data.ConvertXtcAndSubmitRequest
import com.calnolia.xtplushpaper.data.ConvertXtcRequest
import com.calnolia.xtplushpaper.download.DownloadResult
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger

object OtherTaskProcessors {
    suspend fun processComic(
        sourceData: Any,
        metadata: Map<String, Any>,
        inputType: String,
        progressCallback: (progress: Int, message: String) -> Unit,
        appContext: Context,
        taskId: String
    ): TaskResult {
        try {
            val uri = sourceData as? Uri
            // sourceData must be a Uri or a String. Any other type leaves fileUrl null, which the
            // blank check below rejects.
            val existingUrl = sourceData as? String
            val filename = metadata["displayName"] as? String ?: "comic.$inputType"
            progressCallback(0, "")

            // 1. 上传文件 (0-10%)
            val fileUrl = if (uri != null) {
                // Upload progress is scaled into the 0–10 band, so 100 becomes 10. A null upload
                // result ends the task as a failure.
                val upload = uploadFile(appContext, uri, filename, taskId, "comic", { p -> progressCallback(p / 10, "") })
                    ?: return TaskResult.Failure("漫画上传失败")
                upload.download_url
            } else {
                existingUrl
            }
            if (fileUrl.isNullOrBlank()) return TaskResult.Failure("漫画源URL为空")

            // 2. 转换 XTC 并提交到设备 (10-100%)
            val deviceId = (metadata["deviceId"] as? String)?.takeIf { it.isNotBlank() }
                ?: DeviceManager.getInstance(appContext).getCurrentDeviceId()
                ?: run {
                    Logger.w("OtherTaskProcessors", "未选中设备，使用Android ID作为后备")
                    Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
                }
            // Only the last suffix after the final dot is forced to "xtc". For example, "vol1.cbz"
            // with inputType "cbz" becomes "vol1.xtc". A name without a dot is left unchanged.
            val outputFilename = filename.replace(".$inputType", ".xtc").replaceAfterLast('.', "xtc")
            val devicePath = DevicePathManager.getDeviceSavePath("comic_$inputType", metadata, outputFilename)

            progressCallback(10, "")
            NetworkManager.prepareNetworkForApiRequest()

            if (DeviceEndpointProvider.isHotspotMode(appContext)) {
                // 热点模式：只转换，然后下载到本地
                Logger.d("OtherTaskProcessors", "🔥 漫画任务=comic_$inputType：热点模式，接口=convert_xtc（不提交device/tasks，后续本地推送）")
                
                // 检查网络是否可用（需要移动网络）
                if (uri != null && !NetworkManager.isInternetAvailable()) {
                    Logger.w("OtherTaskProcessors", "❌ 热点模式下无移动网络，无法处理漫画")
                    return TaskResult.Failure("热点模式下需要移动网络才能处理漫画文件，请开启移动数据")
                }
                
                // 如果有URI，再次准备网络后再处理
                if (uri != null) {
                    NetworkManager.prepareNetworkForApiRequest()
                }
                
                // 热点模式：只调用convert_xtc转换
                val res = NetworkManager.apiService.convertXtc(ConvertXtcRequest(inputType, fileUrl))
                val body = res.body()
                // body.success is compared with true because it may be null. A success without a
                // usable download_url is also treated as a failure. The HTTP code appears in the
                // message only when the HTTP call itself failed.
                if (!res.isSuccessful || body == null || body.success != true || body.download_url.isNullOrBlank()) {
                    val msg = if (!res.isSuccessful) "漫画转换失败: HTTP ${res.code()}" else "漫画转换失败"
                    Logger.e("OtherTaskProcessors", "漫画转换失败: http=${res.code()}, msg=$msg")
                    return TaskResult.Failure(msg)
                }
                progressCallback(50, "")
                
                // 下载转换后的XTC文件到本地
                Logger.d("OtherTaskProcessors", "🔥 热点模式：开始下载转换后的XTC文件: ${body.download_url}")
                val downloader = FileDownloader(appContext)
                // Maps download progress 0–100 onto 50–100. For example, 40 becomes 70.
                when (val dres = downloader.downloadFile(
                    url = body.download_url ?: fileUrl,
                    filename = outputFilename,
                    onProgress = { progressCallback(it / 2 + 50, "") }
                )) {
                    is DownloadResult.Success -> {
                        Logger.d("OtherTaskProcessors", "✅ 热点模式：漫画转换后的XTC文件已下载到本地: ${dres.filePath}")
                        progressCallback(100, "")
                        // already_submitted is false because hotspot mode only converts. The
                        // downloaded local file still has to be pushed to the device.
                        return TaskResult.Success(
                            "file://${dres.filePath}", // 本地文件URL
                            fileUrl,
                            mapOf("result_filename" to outputFilename, "device_save_path" to devicePath, "localFilePath" to dres.filePath, "already_submitted" to false),
                            devicePath
                        )
                    }
                    is DownloadResult.Error -> {
                        Logger.e("OtherTaskProcessors", "❌ 热点模式：下载转换后的XTC文件失败: ${dres.message}")
                        return TaskResult.Failure("下载转换后的文件失败: ${dres.message}")
                    }
                }
            } else {
                // 外网模式：走云端convert_xtc_and_submit接口
                val res = NetworkManager.apiService.convertXtcAndSubmit(
                    ConvertXtcAndSubmitRequest(
                        type = inputType,
                        source_url = fileUrl,
                        device_id = deviceId,
                        device_save_path = devicePath
                    )
                )
                val body = res.body()
                if (res.isSuccessful && body != null && body.success) {
                    progressCallback(100, "")
                    // Checks each field the response may use for the task id. It falls back to the
                    // local taskId.
                    val tid = body.task_id ?: body.taskId ?: body.id ?: body.data?.task_id ?: body.data?.taskId ?: taskId
                    // If the response carries no result URL, the source URL is reported instead.
                    val resultUrl = body.download_url ?: body.result_url ?: body.file_url ?: body.data?.download_url ?: body.data?.result_url ?: body.data?.file_url ?: fileUrl
                    Logger.d("OtherTaskProcessors", "☁️ 漫画任务=comic_$inputType：云端模式，接口=convert_xtc_and_submit, http=${res.code()}, taskId=$tid, resultUrl=${resultUrl.take(120)}")
                    return TaskResult.Success(resultUrl, fileUrl, mapOf("result_filename" to outputFilename, "device_save_path" to devicePath, "already_submitted" to true, "task_id" to tid), devicePath)
                } else {
                    val msg = body?.message ?: "漫画转换提交失败"
                    Logger.e("OtherTaskProcessors", "漫画转换提交失败: http=${res.code()}, msg=$msg")
                    return TaskResult.Failure(msg)
                }
            }
        } catch (e: Exception) {
            // Any exception during upload, conversion or download becomes a Failure instead of
            // propagating.
            Logger.e("OtherTaskProcessors", "漫画处理异常", e)
            return TaskResult.Failure("处理异常", e)
        }
    }
}
