/*
 * Gives the import handler the service first, then starts importing one article under an id taken
 * from its URL.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

internal fun HotNewsFragment.importHotNews(
    service: UnifiedBackgroundService,
    url: String,
    title: String
): Boolean {
    hotNewsImportHandler?.setBackgroundService(service)
    // 使用URL的哈希作为唯一标识符
    val hotNewsId = url.hashCode().toString()
    hotNewsImportHandler?.startHotNewsImport(url, title, hotNewsId)
    // Returns true even when the handler is null and nothing starts.
    return true
}
