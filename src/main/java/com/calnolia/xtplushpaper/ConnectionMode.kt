/*
 * Declares three connection modes: NONE, QR_SCAN and WIFI_DIRECT.
 */
package com.calnolia.xtplushpaper

enum class ConnectionMode {
    NONE,
    QR_SCAN,
    WIFI_DIRECT
}
