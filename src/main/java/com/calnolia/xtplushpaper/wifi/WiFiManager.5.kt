package com.calnolia.xtplushpaper.wifi

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * WiFi 连接管理器
 */
class WiFiManager(private val context: Context, private val tag: String) {

    // 网络质量稳定性检测器（仅在连接热点期间存在）
    @Volatile
    private var networkStabilityChecker: NetworkStabilityChecker? = null

    // 后台 LAN 监控任务
    @Volatile
    private var lanMonitorJob: Job? = null

    // 全局 LAN 可用性监听任务
    @Volatile
    private var lanAvailabilityJob: Job? = null
    @Volatile
    private var isLanReadyFlag: Boolean = false

    // DNS 嗅探禁用标志
    @Volatile
    private var isLanDetectionDisabled: Boolean = true

    /**
     * 停止后台 LAN 监控
     */
    fun stopLanMonitoring() {
        lanMonitorJob?.cancel()
        // Nulled so a later stop or start sees no job to cancel.
        lanMonitorJob = null
        Logger.d(tag, "🛑 已停止后台LAN监控")
    }

    /**
     * 启动全局 LAN 监听
     * 注意：已禁用，不再执行持续检测
     */
    fun startGlobalLanWatcher() {
        // 已禁用：不再启动持续检测
        stopGlobalLanWatcher()
        Logger.d(tag, "🛑 全局LAN监听已禁用（不再执行持续检测）")
    }

    /**
     * 停止全局 LAN 监听
     */
    fun stopGlobalLanWatcher() {
        lanAvailabilityJob?.cancel()
        lanAvailabilityJob = null
        // Reset so a stale ready state does not outlive a stopped watcher.
        isLanReadyFlag = false
        // 停止时禁用 DNS 嗅探，防止意外执行
        isLanDetectionDisabled = true
        Logger.d(tag, "🛑 已停止全局LAN监听，并禁用所有LAN检测（DNS嗅探）")
    }

    /**
     * 启用 LAN 检测（DNS 嗅探）
     */
    fun enableLanDetection() {
        isLanDetectionDisabled = false
        Logger.d(tag, "✅ 已重新启用LAN检测（DNS嗅探）")
        // 如果后台监控未运行，立即启动
        val job = lanAvailabilityJob
        // Restart only when no watcher job exists or the previous one has finished or been
        // cancelled, so two watchers never run at once.
        if (job == null || !job.isActive) {
            Logger.d(tag, "🔄 重新启动全局LAN监听")
            startGlobalLanWatcher()
        }
    }

    /**
     * 连接 E-paper WiFi（带网络稳定性检测）
     * 这个方法会在 LAN 不可用时启动网络质量监听，再连接热点
     * @param onStabilityFailed 当稳定性检测失败时的回调
     * @return 连接结果（Success 或 Error）
     */
    suspend fun connectToWiFiHotspotWithStabilityCheck(
        onStabilityFailed: (() -> Unit)? = null
    ): WiFiConnectionResult = withContext(Dispatchers.IO) {
        Logger.d(tag, "========== 智能连接E-Paper WiFi（稳定性检测） ==========")
        Logger.d(tag, "✅ 默认启用自动连接，直接尝试系统弹窗连接（不再检测用户设置）")

        // 自动 DNS 嗅探：在尝试连接 AP 之前，检查是否已处于局域网模式
        Logger.d(tag, "🔍 [智能连接] 在连接AP前检测LAN是否可用...")
        // If the LAN is already reachable, the hotspot connection and stability monitoring are
        // skipped entirely, and Success carries null instead of a connection.
        val lanQuick = tryLanDetection(true)
        if (lanQuick) {
            Logger.d(tag, "✅ [智能连接] 检测到LAN可用，停止AP连接，切换到LAN模式")
            Logger.d(tag, "✅ 已切换到LAN模式，使用LAN WiFi协同")
            Logger.d(tag, "========================================")
            return@withContext WiFiConnectionResult.Success(null)
        }
        Logger.d(tag, "⚠️ [智能连接] LAN不可用，继续AP连接...")

        var stabilityFailed = false

        // 启动网络质量监听器
        networkStabilityChecker = NetworkStabilityChecker(
            context = context,
            deviceName = "E-Paper",
            onStabilityFailed = {
                stabilityFailed = true
                onStabilityFailed?.invoke()
            },
            onRetryNeeded = {
                // 无需额外处理
            }
        )

        // 开始监控网络
        networkStabilityChecker?.startMonitoring()

        // 请求网络连接
        Logger.d(tag, "🔄 开始请求网络连接（系统弹窗模式）...")
        val result = connectToWiFiHotspot()

        // 等待 3.5 秒检测网络稳定性
        kotlinx.coroutines.delay(3500)

        // 停止监控
        networkStabilityChecker?.stopMonitoring()
        // Cleared so a checker exists only while a hotspot connection is being attempted.
        networkStabilityChecker = null

        // The flag is read only after the 3.5-second window and the monitor stop, so a stability
        // failure flagged during that window replaces even a successful connection result with an
        // error.
        if (stabilityFailed) {
            Logger.e(tag, "❌ 稳定性检测失败，连接已取消")
            Logger.d(tag, "========================================")
            return@withContext WiFiConnectionResult.Error(
                context.getString(R.string.wifi_error_network_unstable)
            )
        }

        Logger.d(tag, "✅ 稳定性检测通过，返回连接结果")
        Logger.d(tag, "========================================")
        return@withContext result
    }

}
