/*
 * Resets the dialog when no location fix is found: it clears the field, re-enables the button and
 * shows a GPS failure message.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 处理定位获取失败
 */
internal fun AddSubscriptionSourceDialog.onLocationLookupFailed() {
    etRssUrl.setText("")
    btnLocation.isEnabled = true
    ToastUtils.showToast(requireContext(), getString(R.string.weather_location_failed_gps))
}
