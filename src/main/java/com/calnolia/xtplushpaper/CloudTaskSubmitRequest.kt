package com.calnolia.xtplushpaper

/**
 * 云端任务提交请求参数
 */
data class CloudTaskSubmitRequest(
    val taskId: String,
    val taskType: String,
    val resultUrl: String,
    val sourceUrl: String?,
    val savePath: String?,
    val metadata: Map<String, Any>,
    val autoPush: Boolean,
    val deviceId: String? = null
)
