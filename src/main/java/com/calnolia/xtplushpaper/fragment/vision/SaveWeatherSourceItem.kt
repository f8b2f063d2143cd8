/*
 * Adds one weather location to this source's subscription through subscriptionManager. On success
 * it stores the returned subscription, shows a toast and reloads the list. On failure it only
 * shows a toast. name and cityCode are used only in the log message.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

private const val TAG = "WeatherSubscriptionFragment"

internal suspend fun WeatherSubscriptionFragment.saveWeatherSourceItem(
    itemData: Map<String, Any>,
    name: String,
    cityCode: String
) {
    val selectedTemplate = templates.find { it.select }
    // The template code is the first selected template's code. It is null when no template is
    // selected.
    val addResult = subscriptionManager.addItemToSubscription(source.id, itemData, selectedTemplate?.templateCode)
    
    addResult.onSuccess { my ->
        subscriptionMy = my
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_weather_address_added))
        loadWeatherSources()
        Logger.d(TAG, "✅ 添加天气地址成功: $name ($cityCode)")
    }.onFailure { e ->
        Logger.e(TAG, "❌ 添加天气地址失败: ${e.message}")
        ToastUtils.showToast(requireContext(), getString(R.string.subscription_add_failed))
    }
}
