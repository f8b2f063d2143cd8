/*
 * Generates a random word card file on the IO dispatcher, then, back on the caller's dispatcher,
 * shows a toast and passes a content URI for the file to uploadRandomWordCard through
 * executeWithService. A null file only shows the failure toast. Any exception is logged and shown
 * in a toast with its message.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImportFragment.generateRandomWordCardTask(ctx: Context) {
    try {
        val file =
                withContext(Dispatchers.IO) {
                    generateRandomWordCardFile()
                }

        if (file != null) {
            // getUriForFile throws for a file outside the provider's configured paths, and the
            // catch below handles that throw.
            val uri: Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
            Toast.makeText(ctx, getString(R.string.word_card_generate_success), Toast.LENGTH_SHORT)
                    .show()
            executeWithService { uploadRandomWordCard(uri) }
        } else {
            Toast.makeText(ctx, getString(R.string.word_card_generate_failed), Toast.LENGTH_SHORT)
                    .show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "单词卡片生成失败", e)
        Toast.makeText(
                        ctx,
                        getString(R.string.word_card_generate_error, e.message),
                        Toast.LENGTH_SHORT
                )
                .show()
    }
}
