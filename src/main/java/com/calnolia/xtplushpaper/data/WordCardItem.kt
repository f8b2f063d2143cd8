/*
 * Describes a downloadable file by URL, filename, MIME type and integer size, all required.
 */
package com.calnolia.xtplushpaper.data

data class WordCardItem(
    val download_url: String,
    val filename: String,
    val mime_type: String,
    val size: Int
)
