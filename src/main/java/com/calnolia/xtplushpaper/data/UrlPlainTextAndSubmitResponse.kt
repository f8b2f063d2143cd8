package com.calnolia.xtplushpaper.data

// URL转纯文本并提交的响应
data class UrlPlainTextAndSubmitResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
