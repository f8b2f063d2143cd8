/*
 * Removes one stock entry from a user subscription on the IO dispatcher, then reacts on the main
 * thread. A successful null result means the whole subscription is gone, so the screen is left. A
 * non-null result means the subscription remains, so the stock list is reloaded. A failed result
 * and a thrown exception both end in the same failure toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.StockItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StockSubscriptionFragment.deleteStockSubscriptionItem(
    stockItem: StockItem,
    existing: SubscriptionMy
) {
    try {
        // A stock item without a code is skipped silently, with no toast or log.
        val sourceId = stockItem.stockCode ?: return
        val deleteResult = withContext(Dispatchers.IO) {
            // The entry is matched by the "stock_code" key and its code, within the subscription
            // existing.id.
            subscriptionManager.removeItemFromSubscription(
                existing.id,
                "stock_code",
                sourceId
            )
        }

        // Toasts, navigation and reloading the list run on the main thread.
        withContext(Dispatchers.Main) {
            deleteResult.fold(
                onSuccess = { result ->
                    if (result == null) {
                        // 订阅被完全删除
                        activity?.onBackPressed()
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.subscription_deleted)
                        )
                        Logger.d("StockSubscriptionFragment", "✅ 股票订阅项删除成功，订阅已被完全删除")
                    } else {
                        // 订阅项已删除
                        loadStockSources()
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.subscription_item_deleted)
                        )
                        Logger.d("StockSubscriptionFragment", "✅ 股票订阅项删除成功: $sourceId")
                    }
                },
                onFailure = { error ->
                    Logger.e("StockSubscriptionFragment", "❌ 股票订阅项删除失败: ${error.message}", error)
                    ToastUtils.showToast(
                        requireContext(),
                        getString(R.string.subscription_delete_failed)
                    )
                }
            )
        }
    } catch (e: Exception) {
        // Exceptions thrown outright, rather than returned inside the Result, end here with the
        // same toast.
        Logger.e("StockSubscriptionFragment", "删除股票订阅项异常", e)
        withContext(Dispatchers.Main) {
            ToastUtils.showToast(
                requireContext(),
                getString(R.string.subscription_delete_failed)
            )
        }
    }
}
