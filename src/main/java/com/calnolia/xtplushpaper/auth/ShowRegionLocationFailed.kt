/*
 * Hides loading and shows the region location failure message as a toast.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.R

internal fun LoginActivity.showRegionLocationFailed() {
    showLoading(false)
    showToast(getString(R.string.login_region_location_failed))
}
