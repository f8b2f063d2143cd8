/*
 * Holds a GATT layout as immutable nested data: a profile lists services, each service lists
 * characteristics, and each characteristic lists descriptors.
 */
package com.calnolia.xtble

import java.util.UUID

data class BleGattProfile (
    val services: List<BleService>
) {
    data class BleService(
        val uuid: UUID,
        val characteristics: List<BleCharacteristic>
    )

    /**
     * Descriptors default to an empty list, so a characteristic can be built without supplying
     * any.
     */
    data class BleCharacteristic(
        val uuid: UUID,
        val properties: Int,
        val descriptors: List<BleDescriptor> = emptyList()
    )

    data class BleDescriptor(
        val uuid: UUID
    )
}
