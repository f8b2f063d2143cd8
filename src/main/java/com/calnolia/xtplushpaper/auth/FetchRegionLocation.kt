/*
 * Exposes the activity's region-check location lookup; the result may be null.
 */
package com.calnolia.xtplushpaper.auth

import android.location.Location

internal suspend fun LoginActivity.fetchRegionLocation(): Location? {
    return getCurrentLocationForRegionCheck()
}
