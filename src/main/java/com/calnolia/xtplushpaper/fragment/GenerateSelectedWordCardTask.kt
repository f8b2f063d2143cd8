/*
 * Writes a card for the given word on the IO dispatcher and, if a file comes back, imports it as a
 * content URI through imageImportHandlerV2. Toasts, the FileProvider authority, and null and
 * exception handling match the random-card path.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImportFragment.generateSelectedWordCardTask(
    ctx: Context,
    wordCard: WordCardGenerator.WordCard
) {
    try {
        val file =
            withContext(Dispatchers.IO) {
                wordCardGenerator.generateWordCard(wordCard)
            }

        if (file != null) {
            val uri: Uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
            Toast.makeText(ctx, getString(R.string.word_card_generate_success), Toast.LENGTH_SHORT)
                .show()
            // The handler gets the service from executeWithService before startImageImport runs,
            // so the import starts with the service already set.
            executeWithService {
                imageImportHandlerV2.setBackgroundService(it)
                imageImportHandlerV2.startImageImport(uri)
                // The block yields true whatever startImageImport returns, including an empty task
                // id.
                true
            }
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
        ).show()
    }
}
