package com.calnolia.xtplushpaper.data

// 新增书源请求
data class PostBookSourceRequest(
    val name: String,
    val url: String,
    val remark: String = ""
)
