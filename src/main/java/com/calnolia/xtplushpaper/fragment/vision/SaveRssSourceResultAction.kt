/*
 * Applies the result of saving an RSS source. On success it stores the returned subscription in
 * the fragment, confirms with a toast and reloads the RSS list. On failure it logs the error and
 * shows a generic save-failed toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

internal class SaveRssSourceResultAction(
    private val fragment: RssSubscriptionFragment,
    private val result: Result<SubscriptionMy>
) {
    fun run() {
        // When the fragment is detached, nothing is stored, logged or shown.
        if (!fragment.isAdded) return
        result.onSuccess { updated ->
            fragment.subscriptionMy = updated
            Logger.d("RssSubscriptionFragment", "✅ RSS源已保存到云端")
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_rss_added))
            fragment.loadRssSources()
        }.onFailure { e ->
            Logger.e("RssSubscriptionFragment", "❌ 保存RSS源失败: ${e.message}")
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_save_failed))
        }
    }
}
