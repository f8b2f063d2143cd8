/*
 * Removes one RSS link from a subscription. The removal call runs on the IO dispatcher, and its
 * Result is then handled on the main thread. There the fragment either goes back, when the whole
 * subscription is gone, or reloads its RSS list, with a toast in each case. Exceptions thrown
 * anywhere in run are logged and reported with the same failure toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.RssSubscriptionItem
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteRssSourceAction(
    private val item: RssSubscriptionItem,
    private val fragment: RssSubscriptionFragment,
    private val subscription: SubscriptionMy
) {
    suspend fun run() {
        try {
            // An item with no RSS URL ends run at once, with no toast and no log.
            val rssUrl = item.rssUrl ?: return
            val result = withContext(Dispatchers.IO) {
                fragment.subscriptionManager.removeItemFromSubscription(
                    subscription.id,
                    "rss_link",
                    rssUrl
                )
            }
            withContext(Dispatchers.Main) {
                val error = result.exceptionOrNull()
                if (error == null) {
                    // A null subscription means the whole subscription was removed
                    val updatedSubscription = result.getOrNull()
                    if (updatedSubscription == null) {
                        // Going back before the toast leaves the screen that was showing a
                        // subscription which no longer exists.
                        fragment.activity?.onBackPressed()
                        ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_deleted))
                        Logger.d("RssSubscriptionFragment", "✅ RSS订阅项删除成功，订阅已被完全删除")
                    } else {
                        fragment.loadRssSources()
                        ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_item_deleted))
                        Logger.d("RssSubscriptionFragment", "✅ RSS订阅项删除成功: $rssUrl")
                    }
                } else {
                    Logger.e("RssSubscriptionFragment", "❌ RSS订阅项删除失败: ${error.message}", error)
                    ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_delete_failed))
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown in either withContext block; the toast switches to Main
            // again because the catch runs on the caller's dispatcher.
            Logger.e("RssSubscriptionFragment", "删除RSS订阅项异常", e)
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_delete_failed))
            }
        }
    }
}
