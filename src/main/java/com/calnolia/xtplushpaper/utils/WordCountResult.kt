package com.calnolia.xtplushpaper.utils

/**
 * 字数统计结果
 */
data class WordCountResult(
    val wordCount: Long,        // 字数
    val fileType: String        // 文件类型描述
)
