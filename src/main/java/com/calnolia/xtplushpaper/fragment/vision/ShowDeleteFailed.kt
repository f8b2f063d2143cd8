/*
 * Shows the generic delete-failed toast, used when deleting a weather item throws.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.ToastUtils

internal fun WeatherSubscriptionFragment.showDeleteFailed() {
    ToastUtils.showToast(
        requireContext(),
        getString(R.string.subscription_delete_failed)
    )
}
