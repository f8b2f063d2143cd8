/*
 * Calls loadRssSourcesFromLocal, but only while the fragment is still attached.
 */
package com.calnolia.xtplushpaper.fragment.vision

internal suspend fun RssSubscriptionFragment.reloadLocalRssSourcesIfAdded() {
    if (!isAdded) return
    loadRssSourcesFromLocal()
}
