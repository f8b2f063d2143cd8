/*
 * Hides loading and shows the region network error message as a toast.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.R

internal fun LoginActivity.showRegionNetworkError() {
    showLoading(false)
    showToast(getString(R.string.login_region_network_error))
}
