/*
 * Keeps an in-memory map from endpoint to quota status, published as a StateFlow and filled by
 * asking the server about each endpoint listed in QuotaConfig, with the configured default used
 * whenever a query fails. hasQuotaAvailable reads this map, and consumeQuota lowers a count
 * locally, never below zero, and may post a low-quota toast once per endpoint and remaining count
 * on the main thread. refreshQuota and syncQuotas query the server again and merge the returned
 * values over the map. syncQuotas falls back to initializeQuotas while the map is still empty.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.QuotaConfig
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.data.QuotaStatusRequest
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

/**
 * 配额管理器
 * - 需要管理配额的接口由 QuotaConfig 决定
 */
object QuotaManager {
    private const val TAG = "QuotaManager"
    
    // 配额状态Map：endpoint -> QuotaStatus
    private val _quotaMapFlow = MutableStateFlow<Map<String, QuotaStatus>>(emptyMap())
    /**
     * Read-only view of the map. initializeQuotas replaces it whole, and the other writers merge
     * single entries into it.
     */
    val quotaMapFlow: StateFlow<Map<String, QuotaStatus>> = _quotaMapFlow.asStateFlow()
    
    // 记录已显示过Toast的低配额警告（避免重复显示）
    private val lowQuotaToastShown: MutableSet<String> =
        java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())
    /**
     * Posting through the main looper lets consumeQuota show toasts and expire keys even when it
     * runs on another thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 获取指定接口的配额状态Flow（仅对需要配额管理的接口有效）
     */
    fun getQuotaFlow(endpoint: String): StateFlow<QuotaStatus?> {
        // Each call builds a new StateFlow that starts at null and emits null for endpoints absent
        // from the map. Upstream collection stops 5 seconds after the last subscriber leaves.
        return _quotaMapFlow.map { it[endpoint] }.stateIn(
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default),
            SharingStarted.WhileSubscribed(5000),
            null
        )
    }

    /**
     * 初始化所有配额
     * 仅初始化需要配额管理的接口
     */
    suspend fun initializeQuotas(context: Context): Unit = withContext(Dispatchers.IO) {
        // Hotspot mode changes only the log text here. Both modes initialize the same endpoint
        // list.
        val isHotspot = DeviceEndpointProvider.isHotspotMode(context)
        if (isHotspot) {
            Logger.d(TAG, "热点模式：初始化配额（仅 convert_xtc / convert_xtc_and_submit）")
        } else {
            Logger.d(TAG, "云端模式：初始化配额（仅 convert_xtc / convert_xtc_and_submit）")
        }

        // 只初始化需要配额管理的接口
        val endpoints = QuotaConfig.API_ENDPOINT_QUOTA.keys.toList()
        val quotaMap = mutableMapOf<String, QuotaStatus>()
        
        // 初始化每个配额
        endpoints.forEach { endpoint ->
            try {
                // fetchQuotaStatus turns its own exceptions into a failure result. The outer catch
                // therefore covers errors thrown from the handlers, and both paths store the same
                // fallback.
                val result = fetchQuotaStatus(endpoint)
                result.onSuccess { status ->
                    quotaMap[endpoint] = status
                    Logger.d(TAG, "✅ 配额初始化: $endpoint, 剩余: ${status.remaining}, 默认: ${status.default_quota}")
                }.onFailure { e ->
                    Logger.w(TAG, "获取配额失败: $endpoint, ${e.message}")
                    // Fallback status is full and has no reset time. For example, a configured
                    // default of 10 gives remaining 10 out of 10 with reset_in_seconds 0.
                    val defaultRemaining = QuotaConfig.getDefaultQuota(endpoint)
                    quotaMap[endpoint] = QuotaStatus(
                        endpoint = endpoint,
                        default_quota = defaultRemaining,
                        remaining = defaultRemaining,
                        reset_in_seconds = 0
                    )
                    Logger.w(TAG, "使用默认配额作为备用: $endpoint, 默认: $defaultRemaining")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "查询配额异常: $endpoint", e)
                val defaultRemaining = QuotaConfig.getDefaultQuota(endpoint)
                quotaMap[endpoint] = QuotaStatus(
                    endpoint = endpoint,
                    default_quota = defaultRemaining,
                    remaining = defaultRemaining,
                    reset_in_seconds = 0
                )
                Logger.w(TAG, "使用默认配额作为备用（异常）: $endpoint, 默认: $defaultRemaining")
            }
        }
        
        // Replaces the entire map in one assignment, so observers see every endpoint appear at
        // once. Any earlier entries are overwritten.
        _quotaMapFlow.value = quotaMap
        Logger.d(TAG, "✅ 配额初始化完成: ${quotaMap.size} 个接口")
    }

    /**
     * 查询单个配额状态
     */
    private suspend fun fetchQuotaStatus(endpoint: String): Result<QuotaStatus> {
        // Never throws an Exception to the caller. Network and parsing errors come back as
        // Result.failure.
        return try {
            Logger.d(TAG, "开始查询配额: $endpoint")
            val request = QuotaStatusRequest(endpoint)
            val response = NetworkManager.apiService.getQuotaStatus(request)

            Logger.d(TAG, "配额查询响应: endpoint=$endpoint, code=${response.code()}, isSuccessful=${response.isSuccessful}")

            // Success requires both a 2xx code and a non-null body. Any other response is reported
            // with its code and error text.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                Logger.d(TAG, "配额查询成功: endpoint=${body.endpoint}, remaining=${body.remaining}, default=${body.default_quota}")
                val status = QuotaStatus(
                    endpoint = body.endpoint,
                    default_quota = body.default_quota,
                    remaining = body.remaining,
                    reset_in_seconds = body.reset_in_seconds
                )
                Result.success(status)
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = "查询配额失败: HTTP ${response.code()}, body=$errorBody"
                Logger.w(TAG, errorMsg)
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Logger.e(TAG, "查询配额异常: endpoint=$endpoint", e)
            Result.failure(e)
        }
    }

    /**
     * 消耗配额
     * 如果该接口不需要配额管理，则直接返回
     */
    fun consumeQuota(endpoint: String, context: Context? = null, taskType: String? = null) {
        if (!QuotaConfig.requiresQuotaManagement(endpoint, context, taskType)) {
            return
        }
        // updateAndGet reruns the lambda if the map changed in between, so concurrent calls each
        // subtract exactly one. An endpoint missing from the map leaves the map unchanged.
        // Remaining 1 becomes 0, and 0 stays 0.
        val currentMap = _quotaMapFlow.updateAndGet { map ->
            val status = map[endpoint] ?: return@updateAndGet map
            map + (endpoint to status.copy(remaining = (status.remaining - 1).coerceAtLeast(0)))
        }
        // Stops silently when the endpoint was never initialized.
        val updatedStatus = currentMap[endpoint] ?: return
        val newRemaining = updatedStatus.remaining
        
        Logger.d(TAG, "✅ 配额已消耗: $endpoint, 剩余: $newRemaining")
        // Warns only while the count is low but still above zero. Reaching 0 takes the else branch
        // instead. For example, consuming from 3 to 2 and then to 1 creates keys "x_2" and "x_1",
        // and each shows once.
        if (updatedStatus.isLowQuota && newRemaining > 0) {
            val resetTime = updatedStatus.getResetTimeText()
            Logger.w(TAG, "⚠️ 低配额警告: $endpoint, 剩余: $newRemaining, 重置时间: $resetTime")
            if (context != null) {
                val warningKey = "${endpoint}_$newRemaining"
                // add returns false for a key already present, which suppresses a second toast for
                // the same endpoint and count.
                if (lowQuotaToastShown.add(warningKey)) {
                    val message = context.getString(R.string.quota_low_warning_message, newRemaining, resetTime)
                    handler.post {
                        ToastUtils.showToast(context, message)
                    }
                    // Expiring the key lets the same count warn again later, for instance after a
                    // sync raises the count and it falls back to that value.
                    handler.postDelayed({ lowQuotaToastShown.remove(warningKey) }, 3000)
                }
            }
        } else {
            // Clears every warning key for this endpoint once its quota is no longer in the
            // low-but-nonzero state.
            val resetKey = "${endpoint}_"
            lowQuotaToastShown.removeAll { it.startsWith(resetKey) }
        }
    }

    /**
     * 根据 URL 自动判断是否需要配额管理并消耗配额
     * 
     * 注意：如果接口不需要配额管理，此方法不会产生任何副作用。
     */
    fun consumeQuotaByUrl(url: String) {
        // URLs that QuotaConfig does not map to an endpoint are ignored. No context is passed
        // along, so this path never shows a toast.
        val endpoint = QuotaConfig.normalizeEndpoint(url) ?: return
        consumeQuota(endpoint)
    }

    /**
     * 检查配额是否可用
     * 如果该接口不需要配额管理，则始终返回 true
     */
    fun hasQuotaAvailable(endpoint: String, context: Context? = null, taskType: String? = null): Boolean {
        if (!QuotaConfig.requiresQuotaManagement(endpoint, context, taskType)) return true
        val status = _quotaMapFlow.value[endpoint]
        // An endpoint with no stored status counts as available, which keeps requests unblocked
        // before initialization.
        return status?.isAvailable ?: true
    }

    /**
     * 根据 URL 自动判断是否需要检查配额
     */
    fun hasQuotaAvailableByUrl(url: String, context: Context? = null, taskType: String? = null): Boolean {
        // Unrecognised URLs are always allowed.
        val endpoint = QuotaConfig.normalizeEndpoint(url) ?: return true
        return hasQuotaAvailable(endpoint, context, taskType)
    }

    /**
     * 获取配额状态（不触发网络请求）
     */
    fun getQuotaStatus(endpoint: String): QuotaStatus? {
        // Returns a snapshot of the current map, or null before the endpoint is initialized.
        return _quotaMapFlow.value[endpoint]
    }

    /**
     * 刷新指定接口的配额（只读，不消耗）
     * 
     * 注意：仅对需要配额管理的接口有效
     * 在热点模式下，如果接口不需要配额，会跳过
     */
    suspend fun refreshQuota(context: android.content.Context, endpoint: String) {
        // 检查是否需要配额管理
        if (!QuotaConfig.requiresQuotaManagement(endpoint)) {
            // This check passes no context or task type, unlike consumeQuota and
            // hasQuotaAvailable.
            return
        }
        
        // 如果是热点模式，且该接口不需要配额，跳过
        if (DeviceEndpointProvider.isHotspotMode(context)) {
            // A second filter that applies only in hotspot mode, on top of the general check
            // above.
            val requiresQuota = QuotaConfig.requiresQuotaInHotspot(endpoint)
            if (!requiresQuota) {
                Logger.d(TAG, "热点模式：$endpoint 不需要配额，跳过刷新")
                return
            }
        }
        
        val result = fetchQuotaStatus(endpoint)
        // A success overwrites only this endpoint's entry, including any local consumption. A
        // failure leaves the map untouched.
        result.onSuccess { status ->
            _quotaMapFlow.update { it + (endpoint to status) }
            Logger.d(TAG, "✅ 配额已刷新: $endpoint, 剩余: ${status.remaining}")
        }.onFailure { e ->
            Logger.w(TAG, "刷新配额失败: $endpoint, ${e.message}")
        }
    }

    /**
     * 同步所有配额
     * 
     * 注意：热点模式下，除了TXT/EPUB/BIN/阅星曜格式导入外，其他功能都需要配额
     * 仅同步已初始化的接口
     */
    suspend fun syncQuotas(context: android.content.Context) {
        val isHotspot = DeviceEndpointProvider.isHotspotMode(context)
        if (isHotspot) {
            Logger.d(TAG, "热点模式：同步配额（除了TXT/EPUB/BIN/阅星曜格式导入外，其他功能都需要配额）")
        } else {
            Logger.d(TAG, "云端模式：同步配额（所有功能）")
        }
        
        val currentMap = _quotaMapFlow.value
        // An empty map means nothing has been initialized yet. Full initialization with default
        // fallbacks runs instead of a sync, and the method then returns.
        if (currentMap.isEmpty()) {
            Logger.d(TAG, "配额未初始化，先初始化")
            initializeQuotas(context)
            return
        }
        
        // 只同步已初始化的接口
        val endpoints = currentMap.keys.toList()
        
        // Only fetched values are merged below, so an endpoint whose fetch fails keeps its current
        // value, including any quota consumed while the sync ran.
        val newMap = mutableMapOf<String, QuotaStatus>()
        endpoints.forEach { endpoint ->
            try {
                val result = fetchQuotaStatus(endpoint)
                result.onSuccess { status ->
                    newMap[endpoint] = status
                    Logger.d(TAG, "✅ 配额已同步: $endpoint, 剩余: ${status.remaining}")
                }.onFailure { e ->
                    Logger.w(TAG, "同步配额失败: $endpoint, ${e.message}")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "同步配额异常: $endpoint", e)
            }
        }
        
        _quotaMapFlow.update { it + newMap }
        // The count includes only successful fetches, not every endpoint that was attempted.
        Logger.d(TAG, "✅ 配额同步完成: ${newMap.size} 个接口")
    }
}
