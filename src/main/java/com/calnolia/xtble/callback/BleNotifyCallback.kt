/*
 * Reports a subscription result code through onNotifyResult, and delivers notified bytes with
 * their service and characteristic UUIDs through onNotify.
 */
package com.calnolia.xtble.callback

import java.util.UUID

/**
 * 特征通知订阅回调。
 */
interface BleNotifyCallback {
    fun onNotifyResult(code: Int)

    fun onNotify(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        value: ByteArray
    )
}
