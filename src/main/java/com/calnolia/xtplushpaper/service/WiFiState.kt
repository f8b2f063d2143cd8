/*
 * Closed set of Wi-Fi states; Connected, Disconnected and Error each carry one string detail.
 */
package com.calnolia.xtplushpaper.service

sealed class WiFiState {
    object Connecting : WiFiState()
    data class Connected(val ssid: String) : WiFiState()
    data class Disconnected(val reason: String) : WiFiState()
    data class Error(val message: String) : WiFiState()
}
