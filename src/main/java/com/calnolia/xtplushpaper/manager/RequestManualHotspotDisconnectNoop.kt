/*
 * Default callback for a manual hotspot disconnect; it ignores both of its arguments.
 */
package com.calnolia.xtplushpaper.manager

internal object RequestManualHotspotDisconnectNoop : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        // 默认空实现
    }
}
