/*
 * Reports a failed RSS source save as a toast holding the message NetworkManager builds from the
 * exception, shown only while the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment.vision

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.ToastUtils

internal class SaveRssSourceErrorAction(
    private val fragment: RssSubscriptionFragment,
    private val e: Exception
) {
    fun run() {
        if (fragment.isAdded) {
            ToastUtils.showToast(fragment.requireContext(), fragment.getString(R.string.subscription_save_failed_with_error,
                NetworkManager.getErrorMessage(e)
            ))
        }
    }
}
