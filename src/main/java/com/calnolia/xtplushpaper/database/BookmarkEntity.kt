/*
 * Room row for one book, storing its bookmarks as a single newline-joined string, with conversions
 * to and from BookmarkItem.
 */
package com.calnolia.xtplushpaper.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calnolia.xtplushpaper.api.BookmarkItem

/**
 * 书签缓存表：每本书一行，书签按行保存（与设备 bookmark.txt 相同），cachedAt 用于清除过期缓存
 */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey val bookName: String,
    val bookmarks: String,
    val cachedAt: Long
) {
    /**
     * An empty string becomes an empty list, because split would return one empty entry.
     */
    fun toBookmarkItem(): BookmarkItem =
        BookmarkItem(bookName = bookName, bookmarks = if (bookmarks.isEmpty()) emptyList() else bookmarks.split("\n"))

    companion object {
        // cachedAt is set to the current time, so each conversion restarts the row's age for
        // deleteOldCache.
        fun fromBookmarkItem(item: BookmarkItem): BookmarkEntity =
            BookmarkEntity(item.bookName, item.bookmarks.joinToString("\n"), System.currentTimeMillis())
    }
}
