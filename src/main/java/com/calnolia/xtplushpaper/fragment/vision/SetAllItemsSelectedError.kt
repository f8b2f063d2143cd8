/*
 * Shows a toast for a failed subscription update, including the exception's error message, but
 * only while the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.ToastUtils

class SetAllItemsSelectedError(
    private val fragment: ShenqingSubscriptionFragment,
    private val e: Exception
) {
    fun run() {
        // Skipped when detached, since requireContext would throw.
        if (fragment.isAdded) {
            val errorMsg = NetworkManager.getErrorMessage(e)
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(com.calnolia.xtplushpaper.R.string.subscription_update_failed_with_error, errorMsg))
        }
    }
}
