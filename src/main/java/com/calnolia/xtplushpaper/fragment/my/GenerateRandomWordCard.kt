/*
 * Builds a random word card image on the IO dispatcher, turns the file into a content URI through
 * the app's file provider, then hands that URI to the background service to set as the background.
 * A null file shows a failure toast, while any exception is logged and shown with its message.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成随机单词卡片
 */
internal suspend fun ImportFragment.generateRandomWordCard(ctx: Context) {
    try {
        val imageFile = withContext(Dispatchers.IO) {
            // 生成随机单词卡片
            val wordCardGenerator =
                com.calnolia.xtplushpaper.wordcard.WordCardGenerator(requireContext())
            wordCardGenerator.generateWordCard()
        }

        if (imageFile != null) {
            // The authority is the package name plus ".fileprovider"; a file outside that
            // provider's configured paths makes this call throw, which the catch reports.
            val imageUri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                imageFile
            )

            showToast(getString(R.string.word_card_generate_success))

            // 自动开始导入流程
            executeWithService { service ->
                setRandomWordCardBackground(service, imageUri)
            }
        } else {
            showToast(getString(R.string.word_card_generate_failed))
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "单词卡片生成失败", e)
        showToast(getString(R.string.word_card_generate_error, e.message))
    }
}
