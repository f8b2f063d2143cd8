/*
 * Success flag plus a download URL and filename, both of which may be null.
 */
package com.calnolia.xtplushpaper.data

data class Text2TxtResponse(
    val success: Boolean,
    val download_url: String?,
    val filename: String?
)
