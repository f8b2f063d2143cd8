/*
 * Callback run when a connection proves unstable: it sets a shared flag, unregisters the owner's
 * current network callback, clears the owner's request state, network and client, then calls the
 * optional external callback.
 */
package com.calnolia.xtplushpaper.wifi

import com.calnolia.xtplushpaper.utils.Logger
import kotlin.jvm.internal.Ref

/**
 * 稳定性失败回调（不稳定时的处理）
 *
 * 设置触发标志、记录日志、取消 callback 并置空、重置请求状态、
 * 清除网络/客户端，并调用外部回调。
 */
internal class StabilityFailureAction(
    private val owner: WiFiManager,
    private val stabilityCheckTriggered: Ref.BooleanRef,
    private val onStabilityFailed: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        Logger.w(owner.tag, "🚨 [智能连接] 检测到网络不稳定（快速断开）")
        // The flag is a shared Ref, so code holding the same Ref can see that the failure path
        // ran.
        stabilityCheckTriggered.element = true

        Logger.w(owner.tag, "⚠️ 自动连接保持开启，但检测到不稳定，需要用户重试")

        owner.currentNetworkCallback?.let { networkCallback ->
            try {
                owner.connectivityManager.unregisterNetworkCallback(networkCallback)
                Logger.d(owner.tag, "✅ 已取消NetworkCallback")
            } catch (e: Exception) {
                Logger.e(owner.tag, "取消NetworkCallback异常", e)
            }
        }

        // Cleared whether or not unregistering threw.
        owner.currentNetworkCallback = null

        // 重置状态
        owner.isRequestingNetwork = false
        owner.currentWifiNetwork = null
        owner.deviceOkHttpClient = null

        // Runs last, after the owner's state has been reset.
        onStabilityFailed?.invoke()
    }
}
