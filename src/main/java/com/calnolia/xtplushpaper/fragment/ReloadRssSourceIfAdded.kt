/*
 * Reloads the RSS news list, but only while the fragment is still attached.
 */
package com.calnolia.xtplushpaper.fragment

internal suspend fun HotNewsFragment.reloadRssSourceIfAdded() {
    if (!isAdded) {
        return
    }
    loadRssNews()
}
