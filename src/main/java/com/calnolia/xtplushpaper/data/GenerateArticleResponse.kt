/*
 * Result of article generation: every field except success is nullable, so callers must check for
 * null.
 */
package com.calnolia.xtplushpaper.data

data class GenerateArticleResponse(
    val success: Boolean,
    val download_url: String?,
    val filename: String?,
    val article_length: Int?,
    val generation_time: Double?
)
