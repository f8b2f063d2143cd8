/*
 * Upload outcome with download_url, optional oss_key and size_mb.
 */
package com.calnolia.xtplushpaper.upload

data class UploadResult(
    val success: Boolean,
    val download_url: String,
    val oss_key: String? = null,
    val size_mb: Double
)
