/*
 * Caches word-card data in two ways: the list is kept as Gson JSON with a save timestamp in
 * SharedPreferences, and downloaded files are kept as raw bytes in a "cache" folder under the
 * app's external WordCards directory. getListCache returns the list only while its whole-hour age
 * is at most 24. File lookups are keyed by file name, and saveFileCache overwrites any earlier
 * copy. getCacheStats gathers file count, total bytes and list age, and the two clear methods
 * remove list entries or files independently.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.WordCardItem
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File

/**
 * 单词库缓存管理
 * 支持：列表缓存、文件下载缓存
 */
class WordCardCache(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    // 下载缓存目录
    private val downloadCacheDir: File by lazy {
        // The directory is resolved and created on first use of any file method, not when the
        // cache is constructed.
        File(context.getExternalFilesDir("WordCards"), "cache").apply {
            if (!exists()) mkdirs()
        }
    }

    companion object {
        private const val TAG = "WordCardCache"
        private const val PREFS_NAME = "word_card_cache"
        private const val KEY_LIST_CACHE = "list_cache"
        private const val KEY_LIST_TIMESTAMP = "list_timestamp"

        // 缓存有效期：24小时
        private const val CACHE_VALIDITY_HOURS = 24
    }

    // ==================== 列表缓存 ====================

    /**
     * 保存单词库列表缓存
     */
    fun saveListCache(wordCards: List<WordCardItem>) {
        // A serialization failure is logged and leaves the earlier cache entries as they were.
        try {
            val listJson = gson.toJson(wordCards)
            prefs.edit()
                .putString(KEY_LIST_CACHE, listJson)
                .putLong(KEY_LIST_TIMESTAMP, System.currentTimeMillis())
                .apply()
            Logger.d(TAG, "✅ 单词库列表缓存已保存: ${wordCards.size}个文件")
        } catch (e: Exception) {
            Logger.e(TAG, "保存单词库列表缓存失败", e)
        }
    }

    /**
     * 获取单词库列表缓存（如果未过期）
     * @return 缓存列表，未过期；null，已过期或不存在
     */
    fun getListCache(): List<WordCardItem>? {
        try {
            // When nothing was saved, the default of 0 gives an age counted from the epoch, so the
            // method returns null before any JSON is read.
            val timestamp = prefs.getLong(KEY_LIST_TIMESTAMP, 0)
            // Whole hours are truncated, so 24 h 59 min gives 24 and is still valid, while 25 h is
            // expired.
            val ageHours = (System.currentTimeMillis() - timestamp) / (1000 * 60 * 60)

            // 检查缓存是否过期
            if (ageHours > CACHE_VALIDITY_HOURS) {
                Logger.d(TAG, "⏱️ 列表缓存已过期（${ageHours}小时）")
                return null
            }

            val listJson = prefs.getString(KEY_LIST_CACHE, null)
            if (listJson.isNullOrEmpty()) {
                Logger.d(TAG, "📭 无列表缓存")
                return null
            }

            // The TypeToken keeps the List<WordCardItem> element type so Gson builds typed items.
            val type = object : TypeToken<List<WordCardItem>>() {}.type
            val wordCards = gson.fromJson<List<WordCardItem>>(listJson, type)
            Logger.d(TAG, "✅ 使用列表缓存: ${wordCards.size}个文件（缓存时间: ${ageHours}小时前）")
            return wordCards

        } catch (e: Exception) {
            // Parse errors are reported like a miss, so the caller falls back to fetching the list
            // again.
            Logger.e(TAG, "读取列表缓存失败", e)
            return null
        }
    }

    /**
     * 清除列表缓存
     */
    fun clearListCache() {
        prefs.edit()
            .remove(KEY_LIST_CACHE)
            .remove(KEY_LIST_TIMESTAMP)
            .apply()
        Logger.d(TAG, "🧹 列表缓存已清除")
    }

    // ==================== 文件下载缓存 ====================

    /**
     * 获取缓存的文件
     * @param filename 文件名
     * @return 缓存文件，未命中；null
     */
    fun getCachedFile(filename: String): File? {
        val cachedFile = File(downloadCacheDir, filename)
        // A zero-length file counts as a miss, so an empty leftover file is never handed back as
        // cached content.
        return if (cachedFile.exists() && cachedFile.length() > 0) {
            Logger.d(TAG, "✅ 文件缓存命中: $filename (${cachedFile.length()} bytes)")
            cachedFile
        } else {
            Logger.d(TAG, "📭 文件缓存未命中: $filename")
            null
        }
    }

    /**
     * 保存文件到缓存
     */
    fun saveFileCache(filename: String, fileBytes: ByteArray): File {
        val cachedFile = File(downloadCacheDir, filename)
        try {
            // writeBytes replaces the entire file, so saving again under the same name overwrites
            // the old copy.
            cachedFile.writeBytes(fileBytes)
            Logger.d(TAG, "✅ 文件缓存已保存: $filename (${fileBytes.size} bytes)")
        } catch (e: Exception) {
            Logger.e(TAG, "保存文件缓存失败: $filename", e)
            // Deleting after a failed write leaves no partial file, so getCachedFile reports a
            // miss for this name.
            cachedFile.delete()
        }
        // The File is returned whether or not the write succeeded, so callers that need the
        // content must check it.
        return cachedFile
    }

    /**
     * 清除文件下载缓存
     * @param filename 文件名，null表示清除所有缓存
     */
    fun clearFileCache(filename: String? = null) {
        if (filename != null) {
            val cachedFile = File(downloadCacheDir, filename)
            if (cachedFile.exists()) {
                cachedFile.delete()
                Logger.d(TAG, "🧹 文件缓存已清除: $filename")
            }
        } else {
            // listFiles() is null if the folder cannot be listed, and then nothing is deleted, and
            // only direct entries of the folder are targeted.
            downloadCacheDir.listFiles()?.forEach { it.delete() }
            Logger.d(TAG, "🧹 所有文件缓存已清除")
        }
    }

    // ==================== 缓存统计 ====================

    /**
     * 获取缓存统计信息
     */
    data class CacheStats(
        val fileCacheCount: Int,
        val fileCacheTotalSize: Long,
        val hasListCache: Boolean,
        val listCacheAgeHours: Long
    )

    fun getCacheStats(): CacheStats {
        /**
         * Every entry in the folder is counted, whatever its size.
         */
        val fileCacheCount = downloadCacheDir.listFiles()?.size ?: 0
        val fileCacheTotalSize = downloadCacheDir.listFiles()?.sumOf { it.length() } ?: 0L

        val timestamp = prefs.getLong(KEY_LIST_TIMESTAMP, 0)
        /**
         * Presence comes from the timestamp alone, and unlike getListCache no 24-hour validity is
         * applied here.
         */
        val hasListCache = timestamp > 0
        val listCacheAgeHours = if (hasListCache) {
            (System.currentTimeMillis() - timestamp) / (1000 * 60 * 60)
        } else 0L

        return CacheStats(
            fileCacheCount = fileCacheCount,
            fileCacheTotalSize = fileCacheTotalSize,
            hasListCache = hasListCache,
            listCacheAgeHours = listCacheAgeHours
        )
    }
}
