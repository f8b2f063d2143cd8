/*
 * Callback that passes each hotspot-connection status string straight to showStatus.
 */
package com.calnolia.xtplushpaper

internal class ConnectToWiFiHotspotStatusCallback(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(status: String) {
        activity.showStatus(status)
    }
}
