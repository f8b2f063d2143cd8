package com.calnolia.xtplushpaper.dialog

import android.content.Context
import android.location.Location

/**
 * May return null, so callers must handle a missing location.
 */
private suspend fun AddWeatherAddressDialog.fetchCurrentLocation(context: Context): Location? {
    return getCurrentLocation(context)
}
