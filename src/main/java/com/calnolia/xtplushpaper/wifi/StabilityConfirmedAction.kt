/*
 * A no-argument callback that only logs, under the owning WiFiManager's tag, that the connection
 * stayed stable.
 */
package com.calnolia.xtplushpaper.wifi

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 稳定性通过回调（网络稳定、继续使用）
 *
 * 仅记录日志。
 */
internal class StabilityConfirmedAction(
    private val owner: WiFiManager
) : () -> Unit {
    override fun invoke() {
        Logger.d(owner.tag, "✅ [智能连接] 网络连接稳定，继续使用")
    }
}
