/*
 * Per-upload settings: optional prefix, two optional progress callbacks, and a recording flag.
 */
package com.calnolia.xtplushpaper.upload

data class UploadOptions(
    val prefix: String? = null,
    val onProgress: ((Double) -> Unit)? = null,
    val onUploadProgress: ((Long, Long, Long) -> Unit)? = null,
    val recordUpload: Boolean = true  // 是否记录上传（默认记录）
)
