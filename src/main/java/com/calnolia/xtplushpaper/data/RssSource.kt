package com.calnolia.xtplushpaper.data

/**
 * RSS源数据类
 */
data class RssSource(
    val id: String,
    val name: String,
    val url: String,
    val description: String,
    val category: String,
    val icon: String = ""
)
