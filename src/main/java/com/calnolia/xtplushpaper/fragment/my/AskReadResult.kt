package com.calnolia.xtplushpaper.fragment.my

/**
 * 定义返回结果类
 */
data class AskReadResult(
    val success: Boolean,
    val message: String? = null,
    val txtUrl: String,
    val title: String? = null,
    val summary: String? = null,
    val author: String? = null,
    val publishDate: String? = null
)
