/*
 * Upload signature request: file name, MD5, size, optional content type and prefix.
 */
package com.calnolia.xtplushpaper.upload

data class UploadSignatureRequest(
    val filename: String,
    val content_type: String? = null,
    val file_md5: String,
    val file_size: Long,
    val prefix: String? = null
)
