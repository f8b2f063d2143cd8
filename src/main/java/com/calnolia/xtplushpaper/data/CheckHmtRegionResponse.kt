package com.calnolia.xtplushpaper.data

/**
 * 检测HMT区域响应接口
 */
data class CheckHmtRegionResponse(
    val success: Boolean = false,
    val data: CheckHmtRegionData? = null,
    val message: String? = null,
    val error: String? = null
)
