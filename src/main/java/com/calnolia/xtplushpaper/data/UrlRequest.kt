/*
 * Request carrying a URL, with download defaulting to true when the caller does not pass it.
 */
package com.calnolia.xtplushpaper.data

data class UrlRequest(
    val url: String,
    val download: Boolean = true
)
