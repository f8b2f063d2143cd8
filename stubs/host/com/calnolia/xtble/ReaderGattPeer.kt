package com.calnolia.xtble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Stand-in for the e-paper reader as a BLE GATT peer (the device can't be had here), for the tests and the start
 * command: a Robolectric BluetoothGatt that offers the Nordic UART
 * service and answers the commands written to RX with TLV packets (tag 03 02 03, 2-byte length, JSON) notified
 * on TX, split into 20-byte notifications. e=0 lists [networks], e=1 joins when the password matches, e=3
 * gives [deviceId].
 */
class ReaderGattPeer(
    private val networks: Map<String, String>,
    private val deviceId: String,
    private val replyDelayMs: Long = 1200L
) : BluetoothGattCallback() {
    val gatt: BluetoothGatt =
        ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"))
    private val tx = BluetoothGattCharacteristic(
        NordicUartService.TX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
    ).apply { addDescriptor(BluetoothGattDescriptor(NordicUartService.CCCD_UUID, 0)) }
    private val rx = BluetoothGattCharacteristic(
        NordicUartService.RX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0
    )
    /** Where notifications go: a NordicUartService used on its own, else the app's callback given to connectGatt. */
    var uart: NordicUartService? = null
    var app: BluetoothGattCallback? = null
    var joined: String? = null
        private set
    val commands = mutableListOf<JSONObject>()

    init {
        val service = BluetoothGattService(NordicUartService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        shadowOf(gatt).addDiscoverableService(service)
        gatt.discoverServices()
        shadowOf(gatt).allowCharacteristicNotification(tx)
        shadowOf(gatt).setGattCallback(this)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val command = JSONObject(String(characteristic.value, Charsets.UTF_8))
        commands += command
        val reply = JSONObject().put("e", command.getInt("e"))
        when (command.getInt("e")) {
            0 -> reply.put("l", JSONArray(networks.keys.map { JSONObject().put("s", it) }))
            1 -> {
                val ok = networks[command.optString("s")] == command.optString("p", "")
                if (ok) joined = command.optString("s")
                reply.put("s", if (ok) 0 else 1)
            }
            3 -> reply.put("id", deviceId)
        }
        Thread { Thread.sleep(replyDelayMs); notify(tlv(reply.toString())) }.start()
    }

    /** Sends [bytes] to the phone as notifications of at most 20 bytes each. */
    fun notify(bytes: ByteArray) {
        bytes.toList().chunked(20).forEach { chunk ->
            tx.value = chunk.toByteArray()
            uart.let { if (it != null) it.onDataReceived(tx) else app?.onCharacteristicChanged(gatt, tx) }
        }
    }

    companion object {
        fun tlv(json: String, tag: ByteArray = byteArrayOf(0x03, 0x02, 0x03)): ByteArray {
            val value = json.toByteArray(Charsets.UTF_8)
            return tag + byteArrayOf((value.size shr 8).toByte(), value.size.toByte()) + value
        }
    }
}
