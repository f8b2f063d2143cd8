/*
 * Stores and reads bookmarks through the DAO from AppDatabase, converting each BookmarkItem to a
 * BookmarkEntity on the way in and back on the way out. Every public method is a suspend function
 * that moves its work onto Dispatchers.IO. Each one catches any Exception, logs it and returns a
 * fallback (null, 0, true or nothing) rather than throwing. isEmpty is built on getBookmarkCount.
 * clearExpiredCache removes entries older than a seven-day cutoff taken from the current clock.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.api.BookmarkItem
import com.calnolia.xtplushpaper.database.AppDatabase
import com.calnolia.xtplushpaper.database.BookmarkDao
import com.calnolia.xtplushpaper.database.BookmarkEntity
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 书签缓存管理器
 * 负责将书签数据持久化到数据库
 * 提供缓存查询、保存、清除等功能
 */
class BookmarkCache(context: Context) {

    companion object {
        private const val TAG = "BookmarkCache"
        private const val CACHE_EXPIRY_DAYS = 7L  // 缓存过期时间：7天
        /**
         * The product is computed in Long because CACHE_EXPIRY_DAYS is 7L: 7 × 24 × 60 × 60 × 1000
         * = 604,800,000 ms.
         */
        private const val CACHE_EXPIRY_MS = CACHE_EXPIRY_DAYS * 24 * 60 * 60 * 1000L
    }

    private val database = AppDatabase.getDatabase(context)
    /**
     * The DAO is fetched once here and reused by every method, so the class holds no other state.
     */
    private val bookmarkDao: BookmarkDao = database.bookmarkDao()

    /**
     * 保存书签列表到缓存
     * @param bookmarks 书签数据列表
     */
    suspend fun saveBookmarks(bookmarks: List<BookmarkItem>) = withContext(Dispatchers.IO) {
        try {
            val entities = bookmarks.map { BookmarkEntity.fromBookmarkItem(it) }
            // A failure here is caught below, so callers get no signal that the save failed; the
            // error log is the only record.
            bookmarkDao.insertOrUpdateAll(entities)
            Logger.d(TAG, "✅ 书签已缓存: ${bookmarks.size}条记录")
        } catch (e: Exception) {
            Logger.e(TAG, "缓存书签失败", e)
        }
    }

    /**
     * 保存单个书签到缓存
     * @param bookmark 书签数据
     */
    suspend fun saveBookmark(bookmark: BookmarkItem) = withContext(Dispatchers.IO) {
        try {
            val entity = BookmarkEntity.fromBookmarkItem(bookmark)
            bookmarkDao.insertOrUpdate(entity)
            Logger.d(TAG, "✅ 单个书签已缓存: ${bookmark.bookName}")
        } catch (e: Exception) {
            Logger.e(TAG, "缓存单个书签失败", e)
        }
    }

    /**
     * 从缓存读取所有书签
     * @return 书签数据列表
     */
    suspend fun getBookmarks(): List<BookmarkItem>? = withContext(Dispatchers.IO) {
        try {
            val entities = bookmarkDao.getAllBookmarks()
            val bookmarks = entities.map { it.toBookmarkItem() }
            Logger.d(TAG, "✅ 从缓存读取书签: ${bookmarks.size}条记录")
            bookmarks
        } catch (e: Exception) {
            Logger.e(TAG, "读取缓存失败", e)
            // null marks a read failure, while an empty table yields an empty list, so callers can
            // tell the two apart.
            null
        }
    }

    /**
     * 根据书名获取书签
     * @param bookName 书名
     * @return 书签数据，如果不存在返回 null
     */
    suspend fun getBookmarkByName(bookName: String): BookmarkItem? = withContext(Dispatchers.IO) {
        try {
            // This returns null both when no row matches bookName and when the query throws.
            bookmarkDao.getBookmarkByName(bookName)?.toBookmarkItem()
        } catch (e: Exception) {
            Logger.e(TAG, "读取单个书签失败", e)
            null
        }
    }

    /**
     * 获取缓存中的书签数量
     * @return 书签数量
     */
    suspend fun getBookmarkCount(): Int = withContext(Dispatchers.IO) {
        try {
            bookmarkDao.getBookmarkCount()
        } catch (e: Exception) {
            Logger.e(TAG, "获取书签数量失败", e)
            // Returning 0 on failure makes isEmpty report true.
            0
        }
    }

    /**
     * 清除缓存
     */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        try {
            bookmarkDao.deleteAll()
            Logger.d(TAG, "✅ 书签缓存已清除")
        } catch (e: Exception) {
            Logger.e(TAG, "清除缓存失败", e)
        }
    }

    /**
     * 清除过期缓存（超过7天）
     */
    suspend fun clearExpiredCache() = withContext(Dispatchers.IO) {
        try {
            // For example, if now is 1,000,000,000,000 ms, the cutoff passed to deleteOldCache is
            // 999,395,200,000.
            val expiryTime = System.currentTimeMillis() - CACHE_EXPIRY_MS
            bookmarkDao.deleteOldCache(expiryTime)
            Logger.d(TAG, "✅ 过期缓存已清除（超过${CACHE_EXPIRY_DAYS}天）")
        } catch (e: Exception) {
            Logger.e(TAG, "清除过期缓存失败", e)
        }
    }

    /**
     * 检查缓存是否为空
     * @return true 缓存为空
     */
    suspend fun isEmpty(): Boolean = withContext(Dispatchers.IO) {
        try {
            // getBookmarkCount already turns its own errors into 0, so a failed count also reads
            // as empty here.
            getBookmarkCount() == 0
        } catch (e: Exception) {
            true
        }
    }
}
