/*
 * Reports a weather lookup result by toast, then greys out and disables the save button, unless
 * the fragment is detached.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.WeatherResponse
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import retrofit2.Response

internal fun AddWeatherAddressDialog.showWeatherResult(weatherResponse: Response<WeatherResponse>, context: Context) {
    if (!isAdded) {
        Logger.w("AddWeatherAddressDialog", "Fragment未附加，跳过UI更新")
        return
    }
    // The body's message wins; a missing body or message falls back to the resource string, then
    // to the fixed text.
    val message = weatherResponse.body()?.message ?: getStringSafe(R.string.weather_address_failed)
    ?: "获取地址失败"
    ToastUtils.showToast(context, message)
    btnSave.isEnabled = false
    btnSave.alpha = 0.5f
}
