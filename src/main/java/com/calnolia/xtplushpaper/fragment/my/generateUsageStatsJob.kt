/*
 * Generates a usage-stats image on the IO dispatcher and shows a toast with the outcome. It then
 * imports the image through executeWithService, binding the service to imageImportHandlerV2 before
 * starting the import from a FileProvider URI. Unlike the calendar job, it runs no network check.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 📊 使用时长统计生成任务（协程避免阻塞UI）
 */
internal suspend fun ImportFragment.generateUsageStatsJob(ctx: Context) {
    try {
        val file = withContext(Dispatchers.IO) { usageStatsGenerator.generateUsageStatsImage() }
        if (file == null) {
            showToast(getString(R.string.usage_stats_generate_failed))
            return
        }

        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        showToast(getString(R.string.usage_stats_generate_success))

        // 使用统一后台服务导入
        executeWithService { service ->
            imageImportHandlerV2.setBackgroundService(service)
            // The lambda returns true whatever startImageImport returns.
            imageImportHandlerV2.startImageImport(uri)
            true
        }
    } catch (e: Exception) {
        // Exceptions from generation or URI creation are logged and shown in a toast with their
        // message.
        Logger.e("ImportFragment", "使用时长统计生成失败", e)
        showToast(getString(R.string.usage_stats_generate_error, e.message))
    }
}
