/*
 * Passes a precomputed success flag and message to the hotspot-switch callback unchanged, whatever
 * their values.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.CoroutineScope

/**
 * 热点切换结果回调
 */
internal class ConnectHotspotResult(
    private val callback: (success: Boolean, message: String?) -> Unit,
    private val success: Boolean,
    private val message: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        callback(success, message)
    }
}
