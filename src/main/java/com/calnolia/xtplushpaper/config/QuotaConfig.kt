package com.calnolia.xtplushpaper.config

import android.content.Context
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider

/**
 * 额度配置管理
 * 
 * 统一管理所有需要额度管理的接口及其默认额度、阈值等配置
 */
object QuotaConfig {
    
    /**
     * 需要额度管理的接口配置
     * Key: 接口端点路径
     * Value: 默认额度
     */
    val API_ENDPOINT_QUOTA: Map<String, Int> = mapOf(
        "/api/v1/ai/convert_xtc" to 30,
        "/api/v1/ai/convert_xtc_and_submit" to 30
    )
    
    /**
     * 低额度告警阈值
     */
    const val LOW_QUOTA_THRESHOLD = 5
    
    /**
     * 默认额度
     * 当无法获取接口特定的额度时使用
     */
    const val DEFAULT_QUOTA = 1000

    /**
     * 热点模式下不需要额度管理的任务类型
     * txt/epub/bin/xtg/xth 不消耗额度。
     */
    val HOTSPOT_NO_QUOTA_TASK_TYPES: Set<String> = setOf("txt", "epub", "bin", "xtg", "xth")
    
    /**
     * 获取接口的默认额度
     * @param endpoint 接口端点路径
     * @return 默认额度，如果接口不需要额度管理则返回 DEFAULT_QUOTA
     */
    fun getDefaultQuota(endpoint: String): Int {
        // Unlisted endpoints fall back to DEFAULT_QUOTA, so an unknown path gets 1000 rather than
        // failing.
        return API_ENDPOINT_QUOTA[endpoint] ?: DEFAULT_QUOTA
    }
    
    /**
     * 检查接口是否需要额度管理
     * @param endpoint 接口端点路径
     * @param context Android Context，用于判断网络模式
     * @param taskType 任务类型（txt/epub/bin/xtg/xth 在热点模式下不消耗额度）
     * @return 是否需要额度管理
     */
    fun requiresQuotaManagement(endpoint: String, context: Context? = null, taskType: String? = null): Boolean {
        // An endpoint missing from API_ENDPOINT_QUOTA never needs quota, whatever the context or
        // task type.
        if (!API_ENDPOINT_QUOTA.containsKey(endpoint)) return false
        // With no context the hotspot check is skipped and a listed endpoint always needs quota.
        // In hotspot mode a taskType such as "epub" exempts it, matched case-sensitively.
        if (context != null && DeviceEndpointProvider.isHotspotMode(context)) {
            if (taskType != null && taskType in HOTSPOT_NO_QUOTA_TASK_TYPES) {
                return false
            }
            if (endpoint == "/api/v1/files/upload" || endpoint == "/api/v1/upload/signature") {
                if (taskType != null && taskType in HOTSPOT_NO_QUOTA_TASK_TYPES) return false
            }
        }
        return true
    }

    /**
     * 热点模式下，文件上传是否需要额度
     * @param endpoint 接口端点路径
     * @param fileExtension 文件扩展名（如 txt, epub, png, jpg 等，不带点）
     * @param isComicMode 漫画模式是否开启
     * @return 是否需要额度管理（true=需要扣额度，false=不需要扣额度）
     */
    fun requiresQuotaInHotspot(endpoint: String, fileExtension: String? = null, isComicMode: Boolean = false): Boolean {
        if (!requiresQuotaManagement(endpoint)) return false
        if (endpoint != "/api/v1/files/upload" && endpoint != "/api/v1/upload/signature") return true
        // A null extension counts as needing quota. Lowercasing lets "EPUB" match the set.
        val ext = fileExtension?.lowercase() ?: return true
        val noQuotaTypes = setOf("txt", "epub", "bin", "xtg", "xth", "xtc", "xtch", "xtcg")
        // With comic mode on, even these file types need quota.
        if (ext in noQuotaTypes && !isComicMode) return false
        return true
    }

    /** 从 URL 解析出规范化端点，用于与配置比较 */
    fun normalizeEndpoint(url: String): String? {
        val match = Regex("""/api/v1/[^?]+""").find(url)
        val path = match?.value ?: return null
        // 多个 URL 变体对应同一个 endpoint
        return when (path) {
            "/api/v1/upload/signature" -> "/api/v1/files/upload" // 合并到文件上传
            else -> path
        }
    }
}
