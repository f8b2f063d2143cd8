/*
 * Generates a quote image on the IO dispatcher and turns the file into a content URI. If the
 * network check for a quote task passes, it imports the image through the background service that
 * executeWithService supplies. A failure at any step shows a toast.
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

internal suspend fun ImportFragment.generateRandomQuote(ctx: Context) {
    try {
        // 在IO线程生成图片
        val file = withContext(Dispatchers.IO) {
            quoteGenerator.generateQuoteImage()
        }

        if (file != null) {
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            Toast.makeText(ctx, getString(R.string.quote_generate_success), Toast.LENGTH_SHORT)
                .show()

            // The success toast has already appeared, so a failed check returns here without
            // importing the generated image.
            if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.QUOTE_GENERATE)) return

            executeWithService { service ->
                imageImportHandlerV2.setBackgroundService(service)
                imageImportHandlerV2.startImageImport(uri)
                true
            }
        } else {
            Toast.makeText(ctx, getString(R.string.quote_generate_failed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "一言生成失败", e)
        Toast.makeText(
            ctx,
            getString(R.string.quote_generate_error, e.message),
            Toast.LENGTH_SHORT
        ).show()
    }
}
