/*
 * Holds optional details about an AI chat reply; each one may be null.
 */
package com.calnolia.xtplushpaper.data

data class AiChatMeta(
    val api_base_url: String? = null,
    val model: String? = null,
    val provider: String? = null
)
