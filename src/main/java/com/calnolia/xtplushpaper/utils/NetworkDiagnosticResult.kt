/*
 * Holds one diagnostic run's Wi-Fi readings, check outcomes and user-facing message.
 */
package com.calnolia.xtplushpaper.utils

data class NetworkDiagnosticResult(
    val currentSSID: String,
    val currentIP: String,
    val isTargetSSID: Boolean,
    val isTargetNetwork: Boolean,
    val canAccessTarget: Boolean,
    val diagnosticMessage: String
)
