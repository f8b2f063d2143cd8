/*
 * Builds a custom word card image on the IO dispatcher from a word and its Chinese and English
 * texts, then passes the image's content URI to the image import handler; a null file or any
 * exception only shows a toast.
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
 * ImportFragment 的自定义单词卡片生成扩展函数
 */
internal suspend fun ImportFragment.generateCustomWordCard(
    ctx: Context,
    word: String,
    chinese: String,
    english: String
) {
    try {
        // 在IO线程生成图片
        val file = withContext(Dispatchers.IO) {
            customWordCardGenerator.generateCustomWordCard(word, chinese, english)
        }

        if (file != null) {
            // The authority must match the app's declared FileProvider; a file outside its
            // configured paths throws here and lands in the catch.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            Toast.makeText(
                ctx,
                getString(R.string.custom_word_card_generate_success),
                Toast.LENGTH_SHORT
            ).show()

            // Imports directly, with no network check or background service setup.
            imageImportHandlerV2.startImageImport(uri)
        } else {
            Toast.makeText(ctx, getString(R.string.custom_word_card_generate_failed), Toast.LENGTH_SHORT)
                .show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "自定义单词卡片生成失败", e)
        Toast.makeText(ctx, ctx.getString(R.string.custom_word_card_generate_error, e.message), Toast.LENGTH_SHORT).show()
    }
}
