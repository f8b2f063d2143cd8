/*
 * Generates a weather card file off the main thread, exposes it through the app's FileProvider,
 * toasts success and, if the WEATHER_GENERATE network check passes, hands the content Uri to
 * GenerateWeatherServiceBlock via the service.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.widget.Toast
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 天气卡片生成回调
 */
class GenerateWeatherBlock(
    private val ctx:Context, private val fragment: ImportFragment
) {
    suspend fun execute() {
        try {
            // Only the file generation runs on IO; a null file skips the let block and shows the
            // failure toast instead.
            withContext(Dispatchers.IO) { GenerateWeatherFileBlock(fragment).execute() }?.let { file ->
                val uri = FileProvider.getUriForFile(ctx,  ctx.packageName + ".fileprovider", file)
                Toast.makeText(ctx, fragment.getString(R.string.weather_generate_success), Toast.LENGTH_SHORT).show()
                if(fragment.checkNetworkBeforeTask(GlobalProgressManager.TaskType.WEATHER_GENERATE)) {
                    fragment.executeWithService { service -> GenerateWeatherServiceBlock(fragment, uri).execute(service) }
                }
            } ?: Toast.makeText(ctx, fragment.getString(R.string.weather_generate_failed), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.e("ImportFragment", "天气卡片生成失败", e)
            Toast.makeText(ctx, fragment.getString(R.string.weather_generate_error, e.message), Toast.LENGTH_SHORT).show()
        }
    }
}
