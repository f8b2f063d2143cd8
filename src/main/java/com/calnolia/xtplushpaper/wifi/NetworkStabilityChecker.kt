/*
 * Judges whether a Wi-Fi link to the target SSID stays up. startMonitoring resets the shared
 * flags, requests a Wi-Fi network with a callback, and starts a coroutine that gives a verdict
 * after six seconds. The callback records when the target SSID becomes available and marks any
 * loss of that network. A loss within five seconds of connecting is reported as unstable at once
 * through checkIfQuickDisconnect. The verdictReported flag lets at most one of onStableConfirmed
 * or onUnstableDetected fire per run, and stopMonitoring unregisters the callback and cancels the
 * timer once per run.
 */
package com.calnolia.xtplushpaper.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 网络稳定性检测器
 *
 * 使用 NetworkCallback 持续监测 + onLost 事件综合判定
 *
 * 原理：
 * 1. 记录WiFi连接时间戳
 * 2. 通过 requestNetwork 注册 NetworkCallback 监听网络变化
 * 3. 持续6000ms检测网络稳定性
 * 4. 如果在稳定性检测期间断开连接，视为设备不稳定
 * 5. 保留 onLost 判定快速断开作为补充手段
 */
class NetworkStabilityChecker(
    private val context: Context,
    private val ssid: String,
    private val onUnstableDetected: () -> Unit,
    private val onStableConfirmed: () -> Unit
) {
    companion object {
        private const val TAG = "NetworkStabilityChecker"
        /**
         * A loss whose connectedDuration is below this many milliseconds counts as a quick
         * disconnect and is decided at once, without waiting for the timer.
         */
        private const val QUICK_DISCONNECT_THRESHOLD_MS = 5000L  // 5秒内断开
        /**
         * Passed to requestNetwork as its timeout; if no matching network appears in time, the
         * platform calls onUnavailable.
         */
        private const val NETWORK_MONITOR_TIMEOUT_MS = 5000L    // requestNetwork 超时
        private const val STABILITY_CHECK_DURATION_MS = 6000L    // 稳定性检测时长：6秒
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var connectionTimestamp: Long = 0L
    /**
     * Written from the network callback and read by the IO coroutine, so both flags are volatile.
     */
    @Volatile
    private var hasConnected: Boolean = false
    @Volatile
    private var hasDisconnected: Boolean = false
    /**
     * Claimed by whichever of the timer coroutine or the quick-disconnect path gets there first;
     * the other path then reports nothing.
     */
    private val verdictReported = AtomicBoolean(false)
    /**
     * Set only when the available network's SSID matches, so onLost ignores losses of any other
     * network, such as the previous Wi-Fi.
     */
    private var targetNetwork: Network? = null
    private var isMonitoring: Boolean = false
    private var monitoringJob: Job? = null

    private val stabilityCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            val ssid = getCurrentSSID()

            Logger.d(TAG, "🔍 [稳定性检测] onAvailable - 网络已连接")
            Logger.d(TAG, "🔍 [稳定性检测] Network: $network, SSID: $ssid")

            // Compared ignoring case, so a reported "EPAPER" matches a target of "epaper".
            if (ssid.equals(this@NetworkStabilityChecker.ssid, ignoreCase = true)) {
                Logger.d(TAG, "✅ [稳定性检测] 目标E-Paper WiFi已连接，开始计时")
                // Start of the connection window that checkIfQuickDisconnect measures from.
                connectionTimestamp = System.currentTimeMillis()
                hasConnected = true
                targetNetwork = network
            } else {
                Logger.d(TAG, "⏭️ [稳定性检测] 忽略非目标WiFi: $ssid")
            }
        }

        override fun onLost(network: Network) {
            Logger.d(TAG, "🔍 [稳定性检测] onLost - 网络断开")
            Logger.d(TAG, "🔍 [稳定性检测] Network: $network")

            if (targetNetwork != null && targetNetwork == network) {
                Logger.w(TAG, "🚨 [稳定性检测] 目标E-Paper WiFi断开！")

                // 记录断开状态
                hasDisconnected = true

                // 检查是否快速断开
                checkIfQuickDisconnect()
            } else {
                Logger.d(TAG, "⏭️ [稳定性检测] 忽略非目标WiFi断开 (可能是旧WiFi)")
            }
        }

        override fun onUnavailable() {
            Logger.d(TAG, "🔍 [稳定性检测] onUnavailable - 网络不可用")

            // onUnavailable carries no Network, so the only guard is whether the target ever
            // connected.
            if (hasConnected) {
                Logger.w(TAG, "🚨 [稳定性检测] E-Paper WiFi不可用")
                hasDisconnected = true
                checkIfQuickDisconnect()
            } else {
                Logger.d(TAG, "⏭️ [稳定性检测] 忽略（目标WiFi尚未连接）")
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            Logger.d(TAG, "🔍 [稳定性检测] onCapabilitiesChanged - WiFi传输: $hasWifi")
        }
    }

    /**
     * 开始检测网络稳定性
     *
     * 在6000ms内监听系统网络变化
     */
    fun startMonitoring() {
        if (isMonitoring) {
            Logger.w(TAG, "⚠️ 已在监听中，跳过重复启动")
            return
        }

        Logger.d(TAG, "========== 🔍 开始监听网络稳定性 ==========")
        Logger.d(TAG, "目标SSID: $ssid")
        Logger.d(TAG, "检测时长: ${STABILITY_CHECK_DURATION_MS}ms")
        Logger.d(TAG, "快速断开阈值: ${QUICK_DISCONNECT_THRESHOLD_MS}ms")
        Logger.d(TAG, "==========================================")

        // Resetting every flag lets the same instance be started again after an earlier run has
        // ended.
        isMonitoring = true
        hasConnected = false
        hasDisconnected = false
        connectionTimestamp = 0L
        targetNetwork = null
        verdictReported.set(false)

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        // If registration throws, the error is only logged and the timer still runs; with
        // hasConnected false, it ends in the timeout branch.
        try {
            // 使用 requestNetwork：当有网络满足请求条件时触发 onAvailable
            connectivityManager.requestNetwork(
                networkRequest,
                stabilityCallback,
                NETWORK_MONITOR_TIMEOUT_MS.toInt()
            )
            Logger.d(TAG, "✅ NetworkCallback已注册（requestNetwork）")
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 注册稳定性检测Callback失败", e)
        }

        // 启动协程，在检测时长后判定结果
        monitoringJob = CoroutineScope(Dispatchers.IO).launch {
            // Waits the full check window and is cancelled early if stopMonitoring runs first.
            delay(STABILITY_CHECK_DURATION_MS)

            // Returns without reporting if the quick-disconnect path has already delivered a
            // verdict.
            if (!verdictReported.compareAndSet(false, true)) return@launch

            // Example: connected at 0.5 s and still up at 6 s gives stable. Connected at 0.5 s and
            // lost at 5.8 s means 5.3 s held, above the threshold, so the result is unstable here.
            if (hasConnected && !hasDisconnected) {
                // 连接成功且无中断 → 稳定设备
                Logger.d(TAG, "========== ✅ 网络稳定性检测通过 ==========")
                Logger.d(TAG, "连接已保持 ${STABILITY_CHECK_DURATION_MS}ms，判定为稳定设备")
                Logger.d(TAG, "==========================================")
                onStableConfirmed()
            } else if (hasConnected && hasDisconnected) {
                // 连接后中断 → 不稳定设备
                Logger.w(TAG, "========== 🚨 网络稳定性检测失败 ==========")
                Logger.w(TAG, "网络在检测期间断开（但未在${QUICK_DISCONNECT_THRESHOLD_MS}ms内）")
                Logger.w(TAG, "判定: 设备不稳定，系统会自动断开无互联网WiFi")
                Logger.w(TAG, "==========================================")
                onUnstableDetected()
            } else {
                // 未连接 → 超时
                Logger.w(TAG, "========== ⚠️ 网络稳定性检测超时 ==========")
                Logger.w(TAG, "${STABILITY_CHECK_DURATION_MS}ms 内未检测到连接")
                Logger.w(TAG, "==========================================")
            }

            // Cancels the coroutine it runs in; no suspension point follows, so the coroutine
            // still completes normally.
            stopMonitoring()
        }
    }

    /**
     * 停止监听
     */
    fun stopMonitoring() {
        // The synchronized check-and-clear makes concurrent calls from the callback and the
        // coroutine unregister only once.
        synchronized(this) {
            if (!isMonitoring) return
            isMonitoring = false
        }

        Logger.d(TAG, "🔍 停止监听网络稳定性")

        try {
            connectivityManager.unregisterNetworkCallback(stabilityCallback)
            Logger.d(TAG, "✅ NetworkCallback已注销")
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 取消稳定性检测Callback异常", e)
        }

        monitoringJob?.cancel()
        monitoringJob = null
    }

    /**
     * 检查是否快速断开
     */
    private fun checkIfQuickDisconnect() {
        if (!hasConnected) {
            Logger.d(TAG, "🔍 未曾连接，忽略断开事件")
            return
        }

        val disconnectTime = System.currentTimeMillis()
        // Example: connected at 10 000 ms and lost at 13 200 ms gives 3 200 ms, below 5 000, so
        // instability is reported now. Lost at 15 500 ms gives 5 500 ms, and the timer decides.
        val connectedDuration = disconnectTime - connectionTimestamp

        Logger.d(TAG, "🔍 网络断开时间间隔: ${connectedDuration}ms")

        if (connectedDuration < QUICK_DISCONNECT_THRESHOLD_MS) {
            Logger.w(TAG, "========== 🚨 检测到快速断开 ==========")
            Logger.w(TAG, "断开时间: ${connectedDuration}ms")
            Logger.w(TAG, "阈值: ${QUICK_DISCONNECT_THRESHOLD_MS}ms")
            Logger.w(TAG, "判定: 设备不稳定，系统会自动断开无互联网WiFi")
            Logger.w(TAG, "==========================================")

            // Stopping first cancels the pending timer; the compare-and-set still covers a timer
            // that has already claimed the verdict.
            stopMonitoring()
            if (verdictReported.compareAndSet(false, true)) onUnstableDetected()
        }
    }

    /**
     * 获取当前连接的WiFi SSID
     */
    @Suppress("DEPRECATION")
    private fun getCurrentSSID(): String {
        return try {
            // WifiManager reports the SSID wrapped in double quotes, which are removed before
            // comparing with the target name; a null SSID or an exception gives an empty string.
            wifiManager.connectionInfo?.ssid?.replace("\"", "") ?: ""
        } catch (e: Exception) {
            Logger.e(TAG, "获取SSID失败", e)
            ""
        }
    }
}
