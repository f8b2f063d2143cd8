/*
 * Emits the hotspot state from DeviceEndpointProvider once per second until the collecting
 * coroutine is cancelled. Unchanged values are emitted again.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.content.Context
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean>.watchHotspotMode(ctx: Context) {
    while (true) {
        emit(DeviceEndpointProvider.isHotspotMode(ctx))
        delay(1000L)
    }
}
