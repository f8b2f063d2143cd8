package com.calnolia.xtplushpaper.api

/**
 * 一本书的书签记录：bookmarks 为设备 bookmark.txt 中的各行
 */
data class BookmarkItem(
    val bookName: String,
    val bookmarks: List<String>
)
