/*
 * Adapts BLE connection-state callbacks into handleConnectionState calls launched in the
 * fragment's lifecycleScope, so they run on the main dispatcher and are cancelled when the
 * fragment is destroyed.
 */
package com.calnolia.xtplushpaper.ble

import androidx.lifecycle.lifecycleScope

import com.calnolia.xtble.BleDeviceConnector.ConnectionState

import kotlinx.coroutines.launch

internal class GattStateListener(
    private val fragment: BleConnectingWifiFragment,
) : (ConnectionState) -> Unit {
    override fun invoke(state: ConnectionState) {
        fragment.lifecycleScope.launch {
            fragment.handleConnectionState(state)
        }
    }
}
