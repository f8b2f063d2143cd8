package com.calnolia.xtplushpaper.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.calnolia.xtble.ReaderGattPeer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Host glue for the BLE reader stand-in (tests and start command): a BluetoothDevice shadow whose connectGatt reaches
 * the [ReaderGattPeer] in [peer]: it reports the link connected and its services found to the app's callback, hands
 * the peer that callback for its notifications, and marks the reader as connected for BluetoothManager.
 */
@Implements(BluetoothDevice::class)
class ReaderDeviceShadow : ShadowBluetoothDevice() {
    @Implementation
    override fun connectGatt(context: Context, autoConnect: Boolean, callback: BluetoothGattCallback, transport: Int): BluetoothGatt {
        val gatt = peer!!.gatt
        peer!!.app = callback
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.device)
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        return gatt
    }

    companion object {
        /** The reader that answers the next connectGatt. */
        var peer: ReaderGattPeer? = null
        const val MAC = "AA:BB:CC:DD:EE:01"
    }
}
