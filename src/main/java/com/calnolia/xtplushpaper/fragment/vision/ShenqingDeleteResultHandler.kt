/*
 * Turns the Result of removing one shenqing item into UI feedback on the fragment. When nothing of
 * the subscription remains it leaves the screen, when some remains it reloads the list, and on
 * failure it toasts. It touches views and toasts, so it runs on the main dispatcher, as
 * ShenqingItemDeleter arranges.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 删除结果处理器
 */
class ShenqingDeleteResultHandler(
    private val fragment: ShenqingSubscriptionFragment,
    private val shenqingId: String
) {
    fun handle(result: Result<SubscriptionMy?>) {
        result.onSuccess { remainingSub ->
            if (remainingSub == null) {
                // A null value means the whole subscription is gone, so the screen is left by back
                // navigation; if the fragment has no activity, that step is skipped.
                fragment.activity?.onBackPressed()
                ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_deleted))
                Logger.d("ShenqingSubscriptionFragment", "✅ 深擎订阅项删除成功，订阅已被完全删除")
            } else {
                // The subscription still exists, so its sources are reloaded to drop the removed
                // item.
                fragment.loadShenqingSources()
                ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_item_deleted))
                Logger.d("ShenqingSubscriptionFragment", "✅ 深擎订阅项删除成功: $shenqingId")
            }
        }.onFailure { error ->
            Logger.e("ShenqingSubscriptionFragment", "❌ 深擎订阅项删除失败: ${error.message}", error)
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_delete_failed))
        }
    }
}
