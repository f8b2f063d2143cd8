/*
 * Adds a stock item to the current source's subscription, tagged with the selected template's code
 * if there is one. On success it swaps in the returned subscription and reloads the stock list; on
 * failure it only logs and shows a toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 保存股票源到订阅中
 */
internal suspend fun StockSubscriptionFragment.saveStockSource(
    itemData: Map<String, Any>,
    validatedStockCode: String,
    stockName: String,
    stockMarket: String
) {
    // The first template marked select wins; with none selected, null is sent as the template
    // code.
    val selectedTemplate = templates.find { it.select }
    val result = subscriptionManager.addItemToSubscription(source.id, itemData, selectedTemplate?.templateCode)
    
    result.onSuccess { updatedSubscription ->
        subscriptionMy = updatedSubscription
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_stock_added))
        loadStockSources()
        Logger.d("StockSubscriptionFragment", "✅ 添加股票成功: code=$validatedStockCode, name=$stockName, 市场: $stockMarket")
    }
    result.onFailure { error ->
        Logger.e("StockSubscriptionFragment", "❌ 添加股票失败: ${error.message}")
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_add_failed))
    }
}
