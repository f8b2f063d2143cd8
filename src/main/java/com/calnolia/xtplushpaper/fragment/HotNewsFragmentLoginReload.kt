/*
 * Reloads the RSS list by calling loadRssNews with its default arguments.
 */
package com.calnolia.xtplushpaper.fragment

internal suspend fun HotNewsFragment.reloadRssAfterLogin() {
    loadRssNews()
}
