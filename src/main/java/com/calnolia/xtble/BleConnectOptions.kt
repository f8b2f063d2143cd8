package com.calnolia.xtble

import com.calnolia.xtble.BleConstants.DEFAULT_CONNECT_RETRY
import com.calnolia.xtble.BleConstants.DEFAULT_CONNECT_TIMEOUT
import com.calnolia.xtble.BleConstants.DEFAULT_OPERATION_TIMEOUT
import com.calnolia.xtble.BleConstants.DEFAULT_SERVICE_DISCOVER_RETRY

/**
 * Connection options
 *
 * @param connectRetry Number of connection retries.
 * @param connectTimeout Connection timeout in milliseconds.
 * @param serviceDiscoverRetry Number of service discovery retries.
 * @param serviceDiscoverTimeout Timeout for service discovery in milliseconds.
 */
data class BleConnectOptions(
    val connectRetry: Int = DEFAULT_CONNECT_RETRY,
    val connectTimeout: Long = DEFAULT_CONNECT_TIMEOUT,
    val serviceDiscoverRetry: Int = DEFAULT_SERVICE_DISCOVER_RETRY,
    val serviceDiscoverTimeout: Long = DEFAULT_OPERATION_TIMEOUT
)
