/*
 * Both extensions delegate to getCurrentLocation; one supplies requireContext(), the other passes
 * the caller's context.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import android.location.Location

/**
 * 请求获取当前位置
 */
internal suspend fun AddSubscriptionSourceDialog.fetchCurrentLocation(): Location? {
    return getCurrentLocation(requireContext())
}

internal suspend fun AddWeatherAddressDialog.fetchCurrentLocation(context: Context): Location? {
    return getCurrentLocation(context)
}
