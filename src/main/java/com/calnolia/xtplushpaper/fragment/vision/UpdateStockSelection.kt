/*
 * Changes one stock's selected flag in a subscription, matching the stock by its code under the
 * "stock_code" key, then adopts the returned subscription locally. On failure it reloads the stock
 * sources so the shown selection is reset.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.StockItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 更新股票选中状态
 */
internal suspend fun StockSubscriptionFragment.updateStockSelection(
    item: StockItem,
    subscription: SubscriptionMy,
    newSelected: Boolean
) {
    // Without a stock code, nothing is sent or shown.
    val stockCode = item.stockCode ?: return
    val result = subscriptionManager.updateItemSelected(subscription.id, stockCode, newSelected, "stock_code")
    
    result.onSuccess { updatedSubscription ->
        subscriptionMy = updatedSubscription
        updateStockSourcesFromSubscription(updatedSubscription)
        Logger.d("StockSubscriptionFragment", "✅ 股票源选中状态更新成功")
    }
    result.onFailure { error ->
        Logger.e("StockSubscriptionFragment", "❌ 股票源选中状态更新失败: ${error.message}")
        // Stop once the fragment is detached, since requireContext would then throw.
        if (!isAdded) return@onFailure
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_update_failed))
        loadStockSources()
    }
}
