/*
 * Renders the given quote text and author into an image file on Dispatchers.IO. It exposes the
 * file through FileProvider and hands the URI to CustomQuoteImportAction via the fragment's
 * executeWithService. If no file comes back, or any exception occurs, only an error toast is
 * shown.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context

import androidx.core.content.FileProvider

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成自定义一言任务
 */
class GenerateCustomQuoteJob(
    private val context: Context,
    private val fragment: ImportFragment,
    private val quoteText: String,
    private val quoteAuthor: String
) {

    suspend fun run() {
        try {
            // 生成一言文件
            val quoteFile = withContext(Dispatchers.IO) {
                QuoteFileCreator(fragment, quoteText, quoteAuthor).create()
            }

            if (quoteFile != null) {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    quoteFile
                )

                // This toast reports only that the file was generated; the import task has not
                // started yet.
                fragment.showToast(fragment.getString(R.string.custom_quote_generate_success))

                // 使用 UnifiedBackgroundService 处理
                fragment.executeWithService { service ->
                    CustomQuoteImportAction(fragment, uri).invoke(service)
                }
            } else {
                fragment.showToast(fragment.getString(R.string.custom_quote_generate_failed))
            }
        } catch (e: Exception) {
            Logger.e("ImportFragment", "自定义一言生成失败", e)
            fragment.showToast(fragment.getString(R.string.custom_quote_generate_error, e.message))
        }
    }
}
