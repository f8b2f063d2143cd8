/*
 * Reports a failed hotspot switch by calling the callback with false and the stored error message.
 */
package com.calnolia.xtplushpaper.manager

import kotlinx.coroutines.CoroutineScope

/**
 * 热点切换异常回调
 */
internal class ConnectHotspotError(
    private val callback: (success: Boolean, message: String?) -> Unit,
    private val errorMessage: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        callback(false, errorMessage)
    }
}
