/*
 * Immutable snapshot of a service's readiness, uptime in milliseconds and two listener counts,
 * with a compact one-line text form.
 */
package com.calnolia.xtplushpaper.manager

/**
 * 服务状态数据类
 */
data class ServiceStatus(
    val isReady: Boolean,
    val uptime: Long,
    val waitingListenerCount: Int,
    val disconnectListenerCount: Int
) {
    override fun toString(): String {
        return "ServiceStatus(ready=$isReady, uptime=${uptime}ms, waiting=$waitingListenerCount, disconnect=$disconnectListenerCount)"
    }
}
