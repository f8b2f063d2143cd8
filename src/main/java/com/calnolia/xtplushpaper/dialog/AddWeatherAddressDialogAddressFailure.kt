/*
 * Reports an address lookup failure on an attached fragment with a toast, then disables and dims
 * the save button.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

private const val TAG = "AddWeatherAddressDialog"

/**
 * 更新获取地址失败状态
 */
internal fun AddWeatherAddressDialog.updateAddressFailure(context: Context) {
    // Fragment未附加时跳过UI更新
    if (!isAdded()) {
        Logger.w(TAG, "Fragment未附加，跳过UI更新")
        return
    }
    
    // The literal text is used when getStringSafe yields null.
    val failureMessage = getStringSafe(R.string.weather_address_failed) ?: "获取地址失败"
    ToastUtils.showToast(context, failureMessage)
    btnSave.isEnabled = false
    btnSave.alpha = 0.5f
}
