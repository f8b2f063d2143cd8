/*
 * Room DAO for the bookmarks table, keyed by bookName. Writes replace whole rows. Reads return all
 * rows, one row or a count. Deletes clear the table or only the rows cached before a given time.
 */
package com.calnolia.xtplushpaper.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * 书签缓存访问；同名书籍覆盖写入。调用方须在后台线程调用
 */
@Dao
interface BookmarkDao {

    /**
     * REPLACE deletes any row with the same bookName and inserts the new one, so bookmarks and
     * cachedAt are overwritten, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateAll(bookmarks: List<BookmarkEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(bookmark: BookmarkEntity)

    // Same order as DeviceAPI.getBookmarks: book name descending.
    @Query("SELECT * FROM bookmarks ORDER BY bookName DESC")
    fun getAllBookmarks(): List<BookmarkEntity>

    @Query("SELECT * FROM bookmarks WHERE bookName = :bookName LIMIT 1")
    fun getBookmarkByName(bookName: String): BookmarkEntity?

    @Query("SELECT COUNT(*) FROM bookmarks")
    fun getBookmarkCount(): Int

    @Query("DELETE FROM bookmarks")
    fun deleteAll()

    /**
     * The comparison is strict: a row whose cachedAt equals expiryTime is kept.
     */
    @Query("DELETE FROM bookmarks WHERE cachedAt < :expiryTime")
    fun deleteOldCache(expiryTime: Long)
}
