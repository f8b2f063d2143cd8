package com.calnolia.xtble

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a scanned BLE device.
 *
 * @param address Bluetooth MAC address.
 * @param name Advertised device name, may be null.
 * @param rssi Signal strength in dBm.
 * @param scanRecord Raw scan record bytes, may be null.
 * @param device Underlying platform BluetoothDevice, may be null.
 */
data class BleDevice(
    val address: String,
    val name: String?,
    val rssi: Int = 0,
    val scanRecord: ByteArray? = null,
    val device: BluetoothDevice? = null
) : Parcelable {

    /**
     * Only address counts, so sightings with different rssi, name or scanRecord compare equal;
     * hashCode follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleDevice

        return address == other.address
    }

    override fun hashCode(): Int {
        return address.hashCode()
    }

    override fun toString(): String {
        return "BleDevice(address='$address', name=$name, rssi=$rssi)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(address)
        dest.writeString(name)
        dest.writeInt(rssi)
        dest.writeByteArray(scanRecord)
        dest.writeParcelable(device, flags)
    }

    class Creator : Parcelable.Creator<BleDevice> {
        override fun createFromParcel(parcel: Parcel): BleDevice {
            // A null address in the parcel throws here.
            return BleDevice(
                address = parcel.readString()!!,
                name = parcel.readString(),
                rssi = parcel.readInt(),
                scanRecord = parcel.createByteArray(),
                device = parcel.readParcelable(BleDevice::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<BleDevice?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BleDevice> = Creator()
    }
}
