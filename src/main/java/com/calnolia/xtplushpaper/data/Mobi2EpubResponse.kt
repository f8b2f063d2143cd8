package com.calnolia.xtplushpaper.data

/**
 * Property names are the JSON keys; each may be missing from the reply.
 */
data class Mobi2EpubResponse(
    val success: Boolean?,
    val download_url: String?,
    val epub_filename: String?
)
