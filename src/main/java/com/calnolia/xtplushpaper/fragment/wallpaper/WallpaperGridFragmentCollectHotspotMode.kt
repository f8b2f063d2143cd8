/*
 * Emits the device's hotspot-mode state every second without end. It stops only when the
 * collecting coroutine is cancelled during the delay.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.content.Context
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean>.collectHotspotMode(ctx: Context) {
    while (true) {
        emit(DeviceEndpointProvider.isHotspotMode(ctx))
        delay(1000)
    }
}
