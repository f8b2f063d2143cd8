package com.calnolia.xtplushpaper.dialog

import android.location.Location

/**
 * 请求获取当前位置
 */
internal suspend fun AddSubscriptionSourceDialog.fetchCurrentLocation(): Location? {
    // The result may be null, so callers must handle a missing location.
    return getCurrentLocation(requireContext())
}
