/*
 * Builds a weather card file on the IO dispatcher and turns it into a content URI through this
 * app's FileProvider authority. It then hands that URI to importWeatherImage inside
 * executeWithService, but only if the WEATHER_GENERATE network check passes. A null file shows a
 * failure toast, and any exception is logged and shown with its message.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成天气卡片文件并触发上传
 *
 * 在后台生成天气文件，生成成功后获取 FileProvider URI，
 * 然后在后台服务中调用 [uploadWeatherCard]。
 */
internal suspend fun ImportFragment.generateWeather(ctx: Context) {
    try {
        // 在IO线程生成天气文件，避免阻塞主线程
        val file = withContext(Dispatchers.IO) { buildWeatherFile() }
        if (file != null) {
            // The authority string must match the app's declared provider; getUriForFile throwing
            // here lands in the catch below.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            // The success toast runs before the network check, so it appears even when the upload
            // is then skipped.
            showToast(getString(R.string.weather_generate_success))
            // 前置网络状态检查
            if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.WEATHER_GENERATE)) return
            // 使用工具方法包装天气卡片上传业务逻辑
            executeWithService { service ->
                importWeatherImage(service, uri)
            }
        } else {
            showToast(getString(R.string.weather_generate_failed))
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "天气卡片生成失败", e)
        showToast(getString(R.string.weather_generate_error, e.message))
    }
}
