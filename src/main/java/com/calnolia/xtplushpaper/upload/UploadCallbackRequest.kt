package com.calnolia.xtplushpaper.upload

/**
 * Body for POST /api/v1/upload/callback, sent after the file is stored; content_type may be null.
 */
data class UploadCallbackRequest(
    val key: String,
    val filename: String,
    val file_size: Long,
    val file_md5: String,
    val content_type: String? = null
)
