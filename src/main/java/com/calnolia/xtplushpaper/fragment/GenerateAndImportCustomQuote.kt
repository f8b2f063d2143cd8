/*
 * Builds a quote image from the given text and author on the IO dispatcher, then imports it
 * through the bound background service. The generated file is wrapped in a content URI before
 * being handed to the import handler. A null file and any thrown exception each end in their own
 * short toast.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.widget.Toast
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成并导入自定义一言图片
 */
private suspend fun ImportFragment.generateCustomQuote(ctx: Context, text: String, author: String) {
    try {
        // 在IO线程生成一言图片
        val quoteFile = withContext(Dispatchers.IO) { quoteGenerator.generateQuoteImageWithText(text, author) }

        if (quoteFile != null) {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", and the file must lie under its configured paths; otherwise
            // getUriForFile throws and the catch below reports it.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", quoteFile)
            val msg = getString(R.string.custom_quote_generate_success)
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()

            // 导入到目标位置
            executeWithService {
                // The service is set on the handler before startImageImport runs, so the import
                // can use it.
                imageImportHandlerV2.setBackgroundService(it)
                imageImportHandlerV2.startImageImport(uri)
                true
            }
        } else {
            Toast.makeText(ctx, getString(R.string.custom_quote_generate_failed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "自定义一言生成失败", e)
        // If e.message is null, the string resource is formatted with null.
        Toast.makeText(ctx, getString(R.string.custom_quote_generate_error, e.message), Toast.LENGTH_SHORT).show()
    }
}
