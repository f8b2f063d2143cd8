/*
 * Handles a failed location attempt on an attached fragment by showing a toast, re-enabling the
 * locate button with its default label, and disabling save.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

private const val TAG = "AddWeatherAddressDialog"

/**
 * 更新定位失败状态
 */
internal fun AddWeatherAddressDialog.updateLocationFailure(context: Context) {
    // Fragment未附加时跳过UI更新
    if (!isAdded()) {
        Logger.w(TAG, "Fragment未附加，跳过UI更新")
        return
    }
    
    val failureMessage = getStringSafe(R.string.weather_location_failed_gps) ?: "定位失败，请稍后重试"
    ToastUtils.showToast(context, failureMessage)
    // The locate button is restored so the user can retry, while save stays dimmed at 0.5 alpha.
    btnLocate.isEnabled = true
    val locateText = getStringSafe(R.string.weather_locate) ?: "定位"
    btnLocate.text = locateText
    btnSave.isEnabled = false
    btnSave.alpha = 0.5f
}
