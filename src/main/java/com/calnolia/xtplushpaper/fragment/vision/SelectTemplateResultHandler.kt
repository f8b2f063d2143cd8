/*
 * Applies the result of creating a subscription to the fragment. On success, it stores the
 * subscription, updates the templates when present, reloads the sources and then calls
 * setAllShenqingItemsSelected(true). On failure, it logs and shows a toast.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

class SelectTemplateResultHandler(
    private val fragment: ShenqingSubscriptionFragment,
    private val result: kotlin.Result<com.calnolia.xtplushpaper.data.SubscriptionMy>
) {
    fun run() {
        // Returns early once the fragment is detached, because requireContext below would throw.
        if (!fragment.isAdded) return
        
        result.onSuccess { subscription ->
            fragment.subscriptionMy = subscription
            // Templates and the template UI stay unchanged when the source or its template list is
            // null.
            subscription.source?.availableTemplates?.let { templates ->
                fragment.templates = templates
                fragment.updateTemplateUI()
            }
            Logger.d("ShenqingSubscriptionFragment", "✅ 订阅创建成功并设置模板")
            fragment.loadShenqingSources()
            // Deferred by 500 ms on the fragment's view; if the view is null, nothing is
            // scheduled.
            fragment.view?.postDelayed({
                fragment.setAllShenqingItemsSelected(true)
            }, 500)
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(com.calnolia.xtplushpaper.R.string.subscription_created))
        }
        
        result.onFailure { error ->
            Logger.e("ShenqingSubscriptionFragment", "❌ 创建订阅失败: ${error.message}")
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(com.calnolia.xtplushpaper.R.string.subscription_create_failed))
        }
    }
}
