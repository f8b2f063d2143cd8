/*
 * Turns a removal Result into UI feedback. A success holding null means the whole subscription is
 * gone, so the page is left. A success holding a subscription means only the item went, so the
 * list is reloaded. A failure is logged and shown as a toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

private const val TAG = "WeatherSubscriptionFragment"

internal fun WeatherSubscriptionFragment.handleDeleteResult(
    result: Result<SubscriptionMy?>,
    cityCode: String
) {
    result.fold(
        onSuccess = { updatedSubscription ->
            if (updatedSubscription == null) {
                // 订阅已被删除
                // 退出原页面并提示用户
                activity?.onBackPressed()
                ToastUtils.showToast(
                    requireContext(),
                    getString(R.string.subscription_deleted)
                )
                Logger.d(TAG, "✅ 天气订阅项删除成功，订阅已被完全删除")
            } else {
                // 订阅仍然存在，刷新列表并留在当前页面
                loadWeatherSources()
                ToastUtils.showToast(
                    requireContext(),
                    getString(R.string.subscription_item_deleted)
                )
                Logger.d(TAG, "✅ 天气订阅项删除成功: $cityCode")
            }
        },
        onFailure = { error ->
            Logger.e(TAG, "❌ 天气订阅项删除失败: ${error.message}", error)
            ToastUtils.showToast(
                requireContext(),
                getString(R.string.subscription_delete_failed)
            )
        }
    )
}
