/*
 * Function object that forwards each received GATT characteristic to the Nordic UART service's
 * onDataReceived, usable wherever a (BluetoothGattCharacteristic) -> Unit callback is expected.
 */
package com.calnolia.xtplushpaper.ble

import android.bluetooth.BluetoothGattCharacteristic

import com.calnolia.xtble.NordicUartService

internal class StartConnectionCharacteristicListener(
    private val uart: NordicUartService,
) : (BluetoothGattCharacteristic) -> Unit {
    override fun invoke(characteristic: BluetoothGattCharacteristic) {
        uart.onDataReceived(characteristic)
    }
}
