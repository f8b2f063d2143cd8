/*
 * Shows a failure message built from the exception's text and stops the refresh spinner.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.NetworkManager

internal fun HotNewsFragment.showLoadFailure(error: Exception) {
    // getString needs an attached fragment, so leave early once detached.
    if (!isAdded) return
    
    val errorMessage = NetworkManager.getErrorMessage(error)
    showErrorState(getString(R.string.hot_news_error_load_failed_with_message, errorMessage))
    swipeRefreshLayout.isRefreshing = false
}
