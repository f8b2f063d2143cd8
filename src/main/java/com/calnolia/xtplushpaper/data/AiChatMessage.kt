package com.calnolia.xtplushpaper.data

/**
 * AI问答消息
 */
data class AiChatMessage(
    val content: String,
    val isUser: Boolean,
    val timestamp: Long,
    val isLoading: Boolean = false
)
