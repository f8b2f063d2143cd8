/*
 * Adds a source item to the subscription through subscriptionManager with the selected template's
 * code; on success the returned subscription replaces subscriptionMy and the source list is
 * reloaded, while failure only logs and shows a toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

internal suspend fun ShenqingSubscriptionFragment.saveShenqingSource(
    itemData: Map<String, Any>,
    name: String,
    id: String
) {
    // Only the first template with select set counts; if none is selected, a null template code is
    // passed.
    val selectedTemplate = templates.firstOrNull { it.select }
    val result = subscriptionManager.addItemToSubscription(
        source.id,
        itemData,
        selectedTemplate?.templateCode
    )
    
    result.onSuccess { updatedSubscription: SubscriptionMy ->
        subscriptionMy = updatedSubscription
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_shenqing_added))
        loadShenqingSources()
        Logger.d("ShenqingSubscriptionFragment", "✅ 添加深擎源成功: $name ($id)")
    }.onFailure { error ->
        Logger.e("ShenqingSubscriptionFragment", "❌ 添加深擎源失败: ${error.message}")
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_add_failed))
    }
}
