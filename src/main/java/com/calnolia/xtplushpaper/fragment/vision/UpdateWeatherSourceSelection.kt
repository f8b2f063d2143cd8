/*
 * Flips one weather item's selected flag in the subscription, identifying the item by its cityCode
 * under the "city_code" key. On success the returned subscription is stored and the list is
 * rebuilt from it without another fetch. On failure a toast is shown and loadWeatherSources is
 * called to reload the list.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.WeatherItem
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

private const val TAG = "WeatherSubscriptionFragment"

internal suspend fun WeatherSubscriptionFragment.updateWeatherSourceSelection(
    item: WeatherItem,
    subscription: SubscriptionMy,
    newSelected: Boolean
) {
    // Items without a cityCode cannot be identified, so the function returns without calling the
    // manager.
    val itemId = item.cityCode ?: return
    val updateResult = subscriptionManager.updateItemSelected(
        subscription.id,
        itemId,
        newSelected,
        "city_code"
    )
    
    updateResult.onSuccess { updatedSubscription ->
        subscriptionMy = updatedSubscription
        updateWeatherSourcesFromSubscription(updatedSubscription)
        Logger.d(TAG, "✅ 天气源选中状态更新成功")
    }.onFailure { e ->
        Logger.e(TAG, "❌ 天气源选中状态更新失败: ${e.message}")
        // requireContext throws when the fragment is detached, so the toast and reload are skipped
        // in that case.
        if (!isAdded) return@onFailure
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_update_failed))
        loadWeatherSources()
    }
}
