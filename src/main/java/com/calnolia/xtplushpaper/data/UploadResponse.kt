/*
 * Upload result: a success flag plus nullable download_url, filename and orig_filename strings.
 */
package com.calnolia.xtplushpaper.data

data class UploadResponse(
    val success: Boolean,
    val download_url: String?,
    val filename: String?,
    val orig_filename: String?
)
