/*
 * Carries a download URL and file name, with cache, success and optional error fields.
 */
package com.calnolia.xtplushpaper.data

data class UrlResponse(
    val cache: Boolean,
    val download_url: String,
    val filename: String,
    val success: Boolean,
    val error: String? = null
)
