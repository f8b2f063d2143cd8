package com.calnolia.xtble

object BleConstants {
    // Bond states
    const val BOND_NONE = 0
    const val BOND_BONDING = 1
    const val BOND_BONDED = 2

    // Request result codes
    const val REQUEST_SUCCESS = 0
    const val REQUEST_FAILED = 1          // Request failed
    const val REQUEST_TIMEOUT = 2         // Request timed out
    const val REQUEST_CANCELED = 3        // Request was canceled
    const val REQUEST_NOT_SUPPORTED = 4   // Request not supported
    const val REQUEST_BLE_NOT_ENABLED = 5 // Bluetooth is disabled
    const val REQUEST_PERMISSION_DENIED = 6  // Required BLE permission is not granted

    // Default timeouts in milliseconds
    const val DEFAULT_SCAN_TIMEOUT = 10000L
    /**
     * 30000 ms is 30 s, the default connectTimeout in BleConnectOptions.
     */
    const val DEFAULT_CONNECT_TIMEOUT = 30000L
    /**
     * Also the default serviceDiscoverTimeout in BleConnectOptions, so changing it moves both;
     * 10000 ms is 10 s.
     */
    const val DEFAULT_OPERATION_TIMEOUT = 10000L

    /**
     * Defaults for BleConnectOptions connectRetry and serviceDiscoverRetry.
     */
    const val DEFAULT_CONNECT_RETRY = 3
    const val DEFAULT_SERVICE_DISCOVER_RETRY = 3
    const val MAX_WRITE_LENGTH = 20

    // Device connection states
    const val STATUS_UNKNOWN = 0
    const val STATUS_DEVICE_CONNECTING = 1
    const val STATUS_DEVICE_CONNECTED = 2
    const val STATUS_DEVICE_DISCONNECTING = 3
    const val STATUS_DEVICE_DISCONNECTED = 4

}
