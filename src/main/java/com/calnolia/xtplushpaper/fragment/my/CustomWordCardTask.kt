/*
 * Builds a word-card image from the given word, Chinese and English text, then passes its content
 * URI to the fragment's image import handler, reporting success, a null result or any exception
 * through toasts.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImportFragment.generateCustomWordCardTask(
    ctx: Context,
    word: String,
    chinese: String,
    english: String
) {
    try {
        // Generation stays off the main thread; the toasts and import after it run on the caller's
        // dispatcher.
        val imageFile = withContext(Dispatchers.IO) {
            WordCardFileCreator(this@generateCustomWordCardTask, word, chinese, english).create()
        }
        if (imageFile != null) {
            // getUriForFile throws when no FileProvider with this authority covers the file's
            // path, and the catch below then logs the error and shows its message in a toast.
            val imageUri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", imageFile)
            showToast(getString(R.string.custom_word_card_generate_success))
            imageImportHandlerV2.startImageImport(imageUri)
        } else { showToast(getString(R.string.custom_word_card_generate_failed)) }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "自定义单词卡片生成失败", e)
        showToast(ctx.getString(R.string.custom_word_card_generate_error, e.message))
    }
}
