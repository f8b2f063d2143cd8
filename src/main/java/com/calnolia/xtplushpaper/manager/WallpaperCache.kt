/*
 * Keeps the last fetched wallpaper list as Gson JSON in private SharedPreferences, together with
 * the time it was saved. saveListCache writes the list and timestamp in one edit, and getListCache
 * returns the parsed list only while its whole-hour age is at most six. getCacheStats repeats that
 * age check from the timestamp alone, without reading the JSON, and clearListCache drops both keys
 * so either path then reports no cache.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperItem

/**
 * 壁纸列表缓存管理
 */
class WallpaperCache(private val context: Context) {

    /**
     * Holds both the JSON string and the save time, so every instance built on the same preference
     * file sees the same cache.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val TAG = "WallpaperCache"
        private const val PREFS_NAME = "wallpaper_cache"
        private const val KEY_LIST_CACHE = "wallpaper_list"
        private const val KEY_LIST_TIMESTAMP = "list_timestamp"

        // 缓存有效期：6小时
        private const val CACHE_VALIDITY_HOURS = 6
    }

    /**
     * 保存壁纸列表缓存
     */
    fun saveListCache(wallpapers: List<WallpaperItem>) {
        // Serialization errors are logged and swallowed, so a failed save leaves the previous
        // cache entries untouched and never reaches the caller.
        try {
            val listJson = gson.toJson(wallpapers)
            // List and timestamp go into one editor, so they are committed together, and apply()
            // writes to disk in the background while later reads through prefs see the new values
            // at once.
            prefs.edit()
                .putString(KEY_LIST_CACHE, listJson)
                .putLong(KEY_LIST_TIMESTAMP, System.currentTimeMillis())
                .apply()
            Logger.d(TAG, "✅ 壁纸列表缓存已保存: ${wallpapers.size}个壁纸")
        } catch (e: Exception) {
            Logger.e(TAG, "保存壁纸列表缓存失败", e)
        }
    }

    /**
     * 获取壁纸列表缓存（如果未过期）
     * @return 缓存列表，未过期；null，已过期或不存在
     */
    fun getListCache(): List<WallpaperItem>? {
        try {
            // When nothing was ever saved, the default of 0 makes the age count from the epoch,
            // which is far past six hours, so the method returns null before touching the JSON.
            val timestamp = prefs.getLong(KEY_LIST_TIMESTAMP, 0)
            // Integer division truncates, so 6 h 59 min gives 6 and is still valid, while 7 h
            // gives 7, which is greater than 6 and expired.
            val ageHours = (System.currentTimeMillis() - timestamp) / (1000 * 60 * 60)

            // 检查缓存是否过期
            if (ageHours > CACHE_VALIDITY_HOURS) {
                Logger.d(TAG, "⏱️ 壁纸列表缓存已过期（${ageHours}小时）")
                return null
            }

            val listJson = prefs.getString(KEY_LIST_CACHE, null)
            // An empty string counts as no cache, just like a missing key.
            if (listJson.isNullOrEmpty()) {
                Logger.d(TAG, "📭 无壁纸列表缓存")
                return null
            }

            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds WallpaperItem objects rather than generic maps.
            val type = object : TypeToken<List<WallpaperItem>>() {}.type
            val wallpapers = gson.fromJson<List<WallpaperItem>>(listJson, type)
            Logger.d(TAG, "✅ 使用壁纸列表缓存: ${wallpapers.size}个壁纸（缓存时间: ${ageHours}小时前）")
            return wallpapers

        } catch (e: Exception) {
            // Malformed JSON or any other read error is treated like a miss, so the caller gets
            // the same null as for an expired cache.
            Logger.e(TAG, "读取壁纸列表缓存失败", e)
            return null
        }
    }

    /**
     * 清除列表缓存
     */
    fun clearListCache() {
        // Only the two list keys are removed, and other entries in the file stay in place.
        prefs.edit()
            .remove(KEY_LIST_CACHE)
            .remove(KEY_LIST_TIMESTAMP)
            .apply()
        Logger.d(TAG, "🧹 壁纸列表缓存已清除")
    }

    /**
     * 缓存统计数据类
     */
    data class CacheStats(
        val hasListCache: Boolean,
        val listCacheAgeHours: Long,
        val isListCacheValid: Boolean
    )

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(): CacheStats {
        val timestamp = prefs.getLong(KEY_LIST_TIMESTAMP, 0)
        /**
         * Presence is judged from the timestamp only, and a timestamp with no JSON still counts as
         * present here.
         */
        val hasListCache = timestamp > 0
        val ageHours = if (hasListCache) {
            (System.currentTimeMillis() - timestamp) / (1000 * 60 * 60)
        } else {
            0L
        }

        /**
         * Validity uses the same age ≤ 6 boundary as getListCache, but unlike that method it does
         * not check for non-empty JSON.
         */
        return CacheStats(
            hasListCache = hasListCache,
            listCacheAgeHours = ageHours,
            isListCacheValid = hasListCache && ageHours <= CACHE_VALIDITY_HOURS
        )
    }
}
