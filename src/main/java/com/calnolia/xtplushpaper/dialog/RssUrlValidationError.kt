/*
 * Restores the save button's enabled state and label, then shows the RSS validation error on the
 * URL field and as a toast.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 处理RSS URL验证错误
 */
internal fun AddSubscriptionSourceDialog.handleRssUrlValidationError(originalText: String) {
    btnSave.isEnabled = true
    btnSave.text = originalText
    
    tilRssUrl.error = getString(R.string.rss_url_validation_error)
    ToastUtils.showToast(requireContext(), getString(R.string.rss_url_validation_error))
}
