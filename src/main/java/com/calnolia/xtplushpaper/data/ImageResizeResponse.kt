package com.calnolia.xtplushpaper.data

// 图像缩放响应
data class ImageResizeResponse(
    val success: Boolean,
    val download_url_fs: String?,
    val download_url_none: String?,
    val download_url_xtg: String? = null,
    val download_url_xth: String? = null,  // xth格式下载链接
    val filename_fs: String?,
    val filename_none: String?,
    val filename_xtg: String? = null,
    val filename_xth: String? = null  // xth格式文件名
)
