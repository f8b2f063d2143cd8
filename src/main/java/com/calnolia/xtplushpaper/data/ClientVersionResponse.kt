package com.calnolia.xtplushpaper.data

/** 服务器 HTTP 响应 */
data class ClientVersionResponse(
    /** 是否来自缓存 */
    val cached: Boolean,
    /** 版本更新数据 */
    val data: ClientVersionData?,
    val success: Boolean
)
