/*
 * Reports that the chosen location already exists. If the fragment is attached, it shows a toast,
 * clears the address field and disables the save button.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

private const val TAG = "AddWeatherAddressDialog"

/**
 * 更新UI显示该位置已存在
 */
internal fun AddWeatherAddressDialog.updateLocationExists(context: Context) {
    // Fragment未附加时跳过UI更新
    if (!isAdded()) {
        Logger.w(TAG, "Fragment未附加，跳过UI更新")
        return
    }
    
    val existsMessage = getStringSafe(R.string.subscription_location_exists) ?: "该位置已存在"
    ToastUtils.showToast(context, existsMessage)
    // Clearing the field removes the duplicate entry from the input.
    etAddress.setText("")
    btnSave.isEnabled = false
    btnSave.alpha = 0.5f
}
