/*
 * Re-enables the locate button and restores its label, skipping all UI work once the fragment is
 * no longer added.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

internal fun AddWeatherAddressDialog.resetLocateButton() {
    if (!isAdded) {
        Logger.w("AddWeatherAddressDialog", "Fragment未附加，跳过UI更新")
        return
    }
    btnLocate.isEnabled = true
    btnLocate.text = getStringSafe(R.string.weather_locate) ?: "定位"
}
