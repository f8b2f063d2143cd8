/*
 * Saves one RSS source's selected flag through subscriptionManager, then syncs the fragment from
 * the result. Success replaces subscriptionMy and rebuilds the sources from the returned
 * subscription; failure shows a toast and calls loadRssSources.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.RssSubscriptionItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 更新 RSS 源选中状态，并同步本地订阅。
 */
internal suspend fun RssSubscriptionFragment.applyRssSourceSelection(
    item: RssSubscriptionItem,
    subscription: SubscriptionMy,
    newSelected: Boolean
) {
    // 以 rssUrl 作为 rss_link 条目的键
    val itemKey = item.rssUrl ?: return
    val result = subscriptionManager.updateItemSelected(
        subscription.id,
        itemKey,
        newSelected,
        "rss_link"
    )
    result.onSuccess { updatedSubscription ->
        subscriptionMy = updatedSubscription
        updateRssSourcesFromSubscription(updatedSubscription)
        Logger.d("RssSubscriptionFragment", "✅ RSS源选中状态更新成功")
    }.onFailure { error ->
        Logger.e("RssSubscriptionFragment", "❌ RSS源选中状态更新失败: ${error.message}")
        // The fragment may have been detached during the suspend call, and requireContext would
        // throw then, so the toast and reload are skipped.
        if (!isAdded) return@onFailure
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_update_failed))
        loadRssSources()
    }
}
