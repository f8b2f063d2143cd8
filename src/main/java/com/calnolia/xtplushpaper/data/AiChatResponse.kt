package com.calnolia.xtplushpaper.data

/**
 * AI问答 API响应
 * answer是电商平台问答的回复内容
 */
data class AiChatResponse(
    val answer: String,
    val meta: AiChatMeta? = null,
    val success: Boolean = true
)
