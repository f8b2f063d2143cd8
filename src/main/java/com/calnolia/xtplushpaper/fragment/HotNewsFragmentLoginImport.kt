/*
 * Runs importHotNews with whatever service executeWithService passes to its block.
 */
package com.calnolia.xtplushpaper.fragment

internal suspend fun HotNewsFragment.importFromUrl(url: String, title: String) {
    executeWithService { service ->
        importHotNews(service, url, title)
    }
}
