/*
 * Shows the found city in the address field, clears its error and enables saving.
 */
package com.calnolia.xtplushpaper.dialog

/**
 * 更新UI显示地点信息
 */
internal fun AddWeatherAddressDialog.updateLocationFound(cityName: String) {
    etAddress.setText(cityName)
    tilAddress.error = null
    btnSave.isEnabled = true
    btnSave.alpha = 1.0f
}
