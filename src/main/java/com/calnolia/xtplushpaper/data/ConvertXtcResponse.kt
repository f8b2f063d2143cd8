/*
 * Echoes the input type and source URL, and adds a download URL, result filename, optional preview
 * URL and page count, all nullable.
 */
package com.calnolia.xtplushpaper.data

data class ConvertXtcResponse(
    val success: Boolean? = null,
    val input_type: String?,
    val source_url: String?,
    val download_url: String?,
    val result_filename: String?,
    val preview_url: String? = null,
    val total_pages: Int? = null
)
