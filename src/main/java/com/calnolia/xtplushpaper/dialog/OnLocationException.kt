/*
 * Resets the dialog when the address request throws: it clears the field, re-enables the button
 * and shows the error text that NetworkManager derives.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 处理地址获取异常
 */
internal fun AddSubscriptionSourceDialog.onLocationException(exception: Exception) {
    etRssUrl.setText("")
    btnLocation.isEnabled = true
    val errorMsg = NetworkManager.getErrorMessage(exception)
    ToastUtils.showToast(requireContext(), getString(R.string.weather_address_get_failed_with_error, errorMsg))
}
