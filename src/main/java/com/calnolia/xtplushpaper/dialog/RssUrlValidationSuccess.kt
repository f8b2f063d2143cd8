/*
 * Resolves an RSS parse response into one outcome: HTTP failure, empty feed, duplicate URL, or a
 * save through onSaveListener followed by dismissal. Each error shows on the URL field and as a
 * toast.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.RssParseResponse
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import retrofit2.Response

/**
 * 处理RSS URL验证请求的响应
 */
internal fun AddSubscriptionSourceDialog.handleRssUrlValidationSuccess(
    originalText: String,
    response: Response<RssParseResponse>,
    rssUrl: String,
    sourceName: String?,
    description: String
) {
    // The button is restored before branching, so every outcome, including those that keep the
    // dialog open, leaves it usable again.
    btnSave.isEnabled = true
    btnSave.text = originalText
    
    if (response.isSuccessful) {
        val body = response.body()
        // A successful response with a null body or zero articles counts as an invalid feed, not a
        // success.
        if (body != null && body.articles.isNotEmpty()) {
            Logger.d("AddSubscriptionSourceDialog", "✅ RSS URL验证成功，获取到 ${body.articles.size} 篇文章")
            
            // 验证成功，检查是否已存在
            if (existingRssUrls.contains(rssUrl)) {
                Logger.w("AddSubscriptionSourceDialog", "❌ RSS URL已存在: $rssUrl")
                tilRssUrl.error = getString(R.string.subscription_rss_url_exists)
                ToastUtils.showToast(requireContext(), getString(R.string.subscription_rss_url_exists))
            } else {
                // 验证成功，保存数据
                onSaveListener?.onSave(sourceName ?: "", rssUrl, description, null)
                // The dialog closes even when onSaveListener is null, so nothing is delivered in
                // that case.
                dismiss()
            }
        } else {
            Logger.w("AddSubscriptionSourceDialog", "❌ RSS URL验证失败：响应中没有articles或articles为空")
            tilRssUrl.error = getString(R.string.rss_url_invalid)
            ToastUtils.showToast(requireContext(), getString(R.string.rss_url_invalid))
        }
    } else {
        // For a non-2xx status, the code and message go only to the log; the user sees a generic
        // failure text.
        val errorMsg = "HTTP ${response.code()} - ${response.message()}"
        Logger.e("AddSubscriptionSourceDialog", "❌ RSS URL验证失败: $errorMsg")
        tilRssUrl.error = getString(R.string.rss_url_validation_failed)
        ToastUtils.showToast(requireContext(), getString(R.string.rss_url_validation_failed))
    }
}
