/*
 * Scan listener that receives each found device, a failure error code, or the end of scanning.
 */
package com.calnolia.xtble.callback

import com.calnolia.xtble.BleDevice

/**
 * BLE 扫描回调。
 */
interface BleScanCallback {
    fun onDeviceFound(device: BleDevice)

    fun onScanFailed(errorCode: Int)

    fun onScanFinished()
}
