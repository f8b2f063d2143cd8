/*
 * Emits whether the device is in hotspot mode to the collector once a second without end, and
 * stops only when the collecting coroutine is cancelled at the cancellable delay.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.content.Context
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class HotspotModePollBlock(
    private val ctx: Context
) {
    suspend operator fun invoke(collector: FlowCollector<Boolean>) {
        while (true) {
            collector.emit(DeviceEndpointProvider.isHotspotMode(ctx))
            delay(1_000)
        }
    }
}
