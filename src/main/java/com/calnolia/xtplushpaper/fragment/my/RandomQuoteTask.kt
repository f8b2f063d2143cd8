/*
 * Renders a quote image on the IO dispatcher and turns it into a content URI. After a network
 * check for the quote task passes, it starts the import through the background service given by
 * executeWithService.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImportFragment.generateRandomQuoteTask(ctx: Context) {
    try {
        val imageFile = withContext(Dispatchers.IO) { quoteGenerator.generateQuoteImage() }
        if (imageFile != null) {
            val imageUri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", imageFile)
            showToast(getString(R.string.quote_generate_success))
            // The success toast comes before this check, so a failed check returns after the image
            // is already generated and announced.
            if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.QUOTE_GENERATE)) { return }
            executeWithService { service ->
                imageImportHandlerV2.setBackgroundService(service)
                imageImportHandlerV2.startImageImport(imageUri)
                true
            }
        } else { showToast(getString(R.string.quote_generate_failed)) }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "一言生成失败", e)
        showToast(getString(R.string.quote_generate_error, e.message))
    }
}
