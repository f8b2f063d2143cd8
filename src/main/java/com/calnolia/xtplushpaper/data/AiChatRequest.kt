/*
 * Carries the single user message sent as the body of an AI chat request.
 */
package com.calnolia.xtplushpaper.data

data class AiChatRequest(
    val message: String
)
