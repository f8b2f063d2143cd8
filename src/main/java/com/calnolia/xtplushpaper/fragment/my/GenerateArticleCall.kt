/*
 * Asks the API service to generate an article for a question and turns a successful reply into an
 * AskReadResult. The result carries the download URL, plus a title and summary built from string
 * resources. Every failure path returns null instead of throwing: no service, an unsuccessful HTTP
 * response, a false success flag, a blank URL, or a caught exception.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.GenerateArticleRequest
import com.calnolia.xtplushpaper.utils.Logger

suspend fun AskReadFragment.generateArticleCall(question: String): AskReadResult? {
    return try {
        val request = GenerateArticleRequest(question)
        // If apiService is null, the function returns null before any request is built into a
        // call.
        val response = apiService?.generateArticle(request) ?: return null

        if (response.isSuccessful && response.body() != null) {
            val articleResponse = response.body()!!

            // A reply with success true but a blank download_url still counts as a failure.
            if (articleResponse.success && !articleResponse.download_url.isNullOrBlank()) {
                Logger.d(fragmentTag, "文章生成成功: ${articleResponse.download_url}")
                Logger.d(fragmentTag, "文章长度: ${articleResponse.article_length}, 生成时间: ${articleResponse.generation_time}秒")

                AskReadResult(
                    success = true,
                    txtUrl = articleResponse.download_url,
                    title = getString(R.string.ask_read_summary_title, question),
                    summary = getString(R.string.ask_read_summary_detail, articleResponse.article_length, articleResponse.generation_time)
                )
            } else {
                Logger.w(fragmentTag, "文章生成失败")
                null
            }
        } else {
            Logger.e(fragmentTag, "API请求失败: HTTP ${response.code()}")
            null
        }
    } catch (e: Exception) {
        Logger.e(fragmentTag, "文章生成API调用异常", e)
        null
    }
}
