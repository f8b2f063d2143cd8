/*
 * Shows the subscription-delete-failed toast through the fragment's context, so it must run while
 * the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 删除失败处理器
 */
class ShenqingDeleteFailureHandler(
    private val fragment: ShenqingSubscriptionFragment
) {
    fun handle() {
        ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_delete_failed))
    }
}
