/*
 * Generates the usage-statistics image on the IO dispatcher, wraps it in a content URI and starts
 * an image import through the background service. A null image or any exception ends in an error
 * toast, with no import.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ImportFragment.generateUsageStatsTask(context: Context) {
    try {
        val imageFile = withContext(Dispatchers.IO) { usageStatsGenerator.generateUsageStatsImage() }
        if (imageFile != null) {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imageFile
            )
            android.widget.Toast.makeText(context, getString(R.string.usage_stats_generate_success), android.widget.Toast.LENGTH_SHORT).show()
            // Unlike the calendar path, no network check runs before this import.
            executeWithService { service ->
                imageImportHandlerV2.setBackgroundService(service)
                imageImportHandlerV2.startImageImport(uri)
                true
            }
        } else {
            android.widget.Toast.makeText(context, getString(R.string.usage_stats_generate_failed), android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "使用时长统计生成失败", e)
        android.widget.Toast.makeText(context, getString(R.string.usage_stats_generate_error, e.message), android.widget.Toast.LENGTH_SHORT).show()
    }
}
