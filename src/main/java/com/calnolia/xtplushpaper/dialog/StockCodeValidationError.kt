/*
 * Restores the save button, then shows the stock code validation error on the shared tilRssUrl
 * field and as a toast.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 处理股票代码验证错误
 */
internal fun AddSubscriptionSourceDialog.handleStockCodeValidationError(originalText: String) {
    btnSave.isEnabled = true
    btnSave.text = originalText
    
    tilRssUrl.error = getString(R.string.stock_code_validation_error)
    ToastUtils.showToast(requireContext(), getString(R.string.stock_code_validation_error))
}
