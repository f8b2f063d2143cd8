/*
 * Renders a chosen word card on the IO dispatcher with the fragment's shared generator, shares the
 * file as a content URI and starts an image import for it. Inside the service block the handler is
 * given the service before the import starts. A null file shows a failure toast; any exception,
 * including one from the URI lookup, is logged and shown with its message.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成指定的单词卡片
 */
internal suspend fun ImportFragment.generateSelectedWordCard(
    ctx: Context,
    wordCard: WordCardGenerator.WordCard
) {
    try {
        val imageFile = withContext(Dispatchers.IO) {
            // 生成单词卡片
            wordCardGenerator.generateWordCard(wordCard)
        }

        if (imageFile != null) {
            val imageUri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                imageFile
            )

            showToast(getString(R.string.word_card_generate_success))

            // 自动开始导入流程
            executeWithService { service ->
                // 将 Service 注入到 ImageImportHandlerV2
                imageImportHandlerV2.setBackgroundService(service)

                // 启动图片导入
                imageImportHandlerV2.startImageImport(imageUri)

                // The block yields true whatever startImageImport returns.
                true
            }


        } else {
            showToast(getString(R.string.word_card_generate_failed))
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "单词卡片生成失败", e)
        showToast(getString(R.string.word_card_generate_error, e.message))
    }
}
