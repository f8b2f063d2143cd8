package com.calnolia.xtplushpaper.data

/**
 * 提交反馈响应
 */
data class FeedbackSubmitResponse(
    val success: Boolean,           // 是否成功
    val message: String? = null     // 消息
)
