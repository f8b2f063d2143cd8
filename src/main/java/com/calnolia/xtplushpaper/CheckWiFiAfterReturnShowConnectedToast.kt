/*
 * Shows the given connected-network label as a toast, unchanged.
 */
package com.calnolia.xtplushpaper

internal suspend fun MainActivity.showConnectedWiFiToast(connectedLabel: String) {
    showToast(connectedLabel)
}
