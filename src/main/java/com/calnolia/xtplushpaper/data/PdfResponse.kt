package com.calnolia.xtplushpaper.data

/**
 * Property names are the JSON keys; each may be missing from the reply.
 */
data class PdfResponse(
    val success: Boolean?,
    val download_url: String?,
    val txt_filename: String?
)
