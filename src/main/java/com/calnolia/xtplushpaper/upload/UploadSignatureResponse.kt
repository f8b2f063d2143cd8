/*
 * Immutable holder for an upload signature reply; as a data class it gets value equality, copy and
 * toString.
 */
package com.calnolia.xtplushpaper.upload

/**
 * Only error has a default (null); content_type and download_url must be non-null, while the other
 * strings may be null.
 */
data class UploadSignatureResponse(
    val success: Boolean,
    val key: String?,
    val policy: String?,
    val access_key_id: String?,
    val signature: String?,
    val content_type: String,
    val host: String?,
    val download_url: String,
    val instant_upload: Boolean,
    val error: String? = null,
)
