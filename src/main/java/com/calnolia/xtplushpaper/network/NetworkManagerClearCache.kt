/*
 * Clears NetworkManager's network cache, logging rather than propagating any Exception it throws.
 */
package com.calnolia.xtplushpaper.network

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 清除NetworkManager缓存，异常时仅记录日志
 */
suspend fun clearCache() {
    try {
        NetworkManager.clearNetworkCache()
    } catch (e: Exception) {
        Logger.e("NetworkManager", "清除网络缓存异常", e)
    }
}
