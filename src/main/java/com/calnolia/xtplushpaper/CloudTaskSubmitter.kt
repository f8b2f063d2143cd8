/*
 * Posts one finished task result to the cloud API. submitTask moves to the IO dispatcher, prepares
 * the network through NetworkManager, maps the request fields onto the snake_case API body and
 * sends it with apiService.submitCloudTask. The outcome is a plain Boolean, and any Exception
 * inside is logged and returned as false, so callers such as processCloudMode set progress state
 * from that value alone.
 */
package com.calnolia.xtplushpaper

import android.content.Context
import com.calnolia.xtplushpaper.data.CloudTaskSubmitApiRequest
import com.calnolia.xtplushpaper.data.CloudTaskSubmitApiResponse
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 云端任务提交器
 * 负责将结果文件 URL 提交到云端 API
 */
class CloudTaskSubmitter(private val context: Context) {
    
    companion object {
        private const val TAG = "CloudTaskSubmitter"
    }
    
    /**
     * 提交云端任务
     * @param request 提交请求参数
     * @return 是否提交成功
     */
    suspend fun submitTask(request: CloudTaskSubmitRequest): Boolean {
        // Switching to IO inside means callers may call this from any coroutine context.
        return withContext(Dispatchers.IO) {
            try {
                Logger.i(TAG, "提交云端任务: taskId=${request.taskId}, type=${request.taskType}, result=${request.resultUrl}, autoPush=${request.autoPush}, deviceId=${request.deviceId}")

                // 1. 确保网络已就绪
                NetworkManager.prepareNetworkForApiRequest()

                // 2. 调用云端 API
                val apiRequest = CloudTaskSubmitApiRequest(
                    task_id = request.taskId,
                    type = request.taskType,
                    status = "succeeded",
                    file_url = request.resultUrl,
                    source_url = request.sourceUrl,
                    save_path = request.savePath,
                    metadata = request.metadata,
                    auto_push = request.autoPush,
                    result_url = request.resultUrl,
                    device_id = request.deviceId
                )

                // The request always reports status succeeded and sends resultUrl as both file_url
                // and result_url.
                val response = NetworkManager.apiService.submitCloudTask(apiRequest)
                
                // Success needs both a 2xx HTTP status and a body whose success flag is true; a
                // 200 with success false or with no body counts as failure.
                if (response.isSuccessful && response.body()?.success == true) {
                    true
                } else {
                    // The server's body message is preferred, falling back to the HTTP status
                    // message when the body or its message is null.
                    val message = response.body()?.message ?: response.message()
                    Logger.e(TAG, "提交云端任务失败: http=${response.code()}, msg=$message")
                    false
                }
            } catch (e: Exception) {
                // An exception from network preparation or from the call becomes false instead of
                // propagating to the caller.
                Logger.e(TAG, "提交云端任务异常", e)
                false
            }
        }
    }
}
