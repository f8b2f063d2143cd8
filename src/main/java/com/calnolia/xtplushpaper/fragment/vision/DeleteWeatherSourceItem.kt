/*
 * Deletes one weather city from a subscription. The removal runs on the IO dispatcher, and its
 * Result then goes to handleDeleteResult on Main. Any thrown exception is logged instead and shows
 * the delete-failed toast on Main.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.WeatherItem
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "WeatherSubscriptionFragment"

/**
 * 删除天气订阅源项（调用API）
 */
internal suspend fun WeatherSubscriptionFragment.deleteWeatherSourceItem(
    item: WeatherItem,
    subscription: SubscriptionMy
) {
    try {
        // 从订阅中删除该天气项（通过cityCode标识）
        val cityCode = item.cityCode ?: return

        // 使用订阅管理器删除订阅项
        val result = withContext(Dispatchers.IO) {
            removeSubscriptionItem(subscription, cityCode)
        }

        withContext(Dispatchers.Main) {
            handleDeleteResult(result, cityCode)
        }

    } catch (e: Exception) {
        Logger.e(TAG, "删除天气订阅项异常", e)
        withContext(Dispatchers.Main) {
            showDeleteFailed()
        }
    }
}
