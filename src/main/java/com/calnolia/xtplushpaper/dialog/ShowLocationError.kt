/*
 * Shows a toast with the reason for a location failure, doing nothing if the fragment is detached.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

internal fun AddWeatherAddressDialog.showLocationError(e: Exception, context: Context) {
    if (!isAdded) {
        Logger.w("AddWeatherAddressDialog", "Fragment未附加，跳过UI更新")
        return
    }
    // A null exception message becomes empty in the resource text but '未知错误' in the fallback.
    val error =
        getStringSafe(R.string.weather_location_failed_error, e.message ?: "") ?: "定位失败: ${e.message ?: "未知错误"}"
    ToastUtils.showToast(context, error)
}
