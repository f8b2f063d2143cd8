/*
 * Reloads RSS news after a source is added, only while the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment

internal suspend fun HotNewsFragment.reloadRssAfterAdd() {
    if (!isAdded) return
    loadRssNews()
}
