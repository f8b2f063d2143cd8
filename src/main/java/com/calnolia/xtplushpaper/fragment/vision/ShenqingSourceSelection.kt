/*
 * Toggles one Shenqing item's selected flag inside a subscription, matching it by its shenqing_id
 * field; on success the returned subscription replaces subscriptionMy and the sources are
 * refreshed straight from it, while on failure a toast is shown and the sources are reloaded.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.ShenqingItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

internal suspend fun ShenqingSubscriptionFragment.updateShenqingSourceSelection(
    item: ShenqingItem,
    subscription: SubscriptionMy,
    newSelected: Boolean
) {
    // Items without a shenqingId are skipped silently, with no request, toast or log.
    val shenqingId = item.shenqingId ?: return
    val result = subscriptionManager.updateItemSelected(
        subscription.id,
        shenqingId,
        newSelected,
        "shenqing_id"
    )
    
    result.onSuccess { updatedSubscription: SubscriptionMy ->
        subscriptionMy = updatedSubscription
        updateShenqingSourcesFromSubscription(updatedSubscription)
        Logger.d("ShenqingSubscriptionFragment", "✅ 深擎源选中状态更新成功")
    }.onFailure { error ->
        Logger.e("ShenqingSubscriptionFragment", "❌ 深擎源选中状态更新失败: ${error.message}")
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_update_failed))
        // 失败时重新加载
        loadShenqingSources()
    }
}
