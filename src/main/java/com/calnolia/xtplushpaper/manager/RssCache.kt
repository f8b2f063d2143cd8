/*
 * Caches each RSS source's article list as Gson JSON in a private SharedPreferences file, paired
 * with a save timestamp, so a stored list is reused while it is young enough. Keys are derived
 * from the source id as "articles_<id>" and "timestamp_<id>". Saving writes both keys, and
 * clearing removes both. getArticlesCache checks the timestamp before parsing the JSON, and
 * getCacheStats scans all timestamp keys to report the age and validity of each source id.
 * Failures while saving or reading are logged and swallowed, and a failed read returns null.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.RssArticle
import com.calnolia.xtplushpaper.data.RssSource
import com.calnolia.xtplushpaper.utils.Logger

/**
 * RSS缓存管理器
 * 使用SharedPreferences保存RSS文章列表缓存，缓存有效期2小时
 */
class RssCache(private val context: Context) {

    companion object {
        private const val TAG = "RssCache"
        private const val PREFS_NAME = "rss_cache"
        /**
         * Ages are compared as whole hours after integer division, so an entry stays valid until
         * its age reaches 3 hours. For example, 2h59m gives 2 and is kept.
         */
        private const val CACHE_VALIDITY_HOURS = 2  // 缓存有效期2小时
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 保存RSS文章列表到缓存
     * @param rssSource RSS源
     * @param articles 文章列表
     */
    fun saveArticlesCache(rssSource: RssSource, articles: List<RssArticle>) {
        try {
            val articlesJson = gson.toJson(articles)
            val cacheKey = "articles_${rssSource.id}"
            val timestampKey = "timestamp_${rssSource.id}"

            // Both keys are written in one edit, so an article list and its timestamp are stored
            // together.
            prefs.edit()
                .putString(cacheKey, articlesJson)
                .putLong(timestampKey, System.currentTimeMillis())
                .apply()

            Logger.d(TAG, "✅ RSS缓存已保存: ${rssSource.name}, ${articles.size}篇文章")
        } catch (e: Exception) {
            Logger.e(TAG, "保存RSS缓存失败", e)
        }
    }

    /**
     * 从缓存获取RSS文章列表
     * @param rssSource RSS源
     * @return 缓存的文章列表，如果缓存无效或不存在则返回null
     */
    fun getArticlesCache(rssSource: RssSource): List<RssArticle>? {
        try {
            val cacheKey = "articles_${rssSource.id}"
            val timestampKey = "timestamp_${rssSource.id}"

            // 检查缓存时间
            val cacheTimestamp = prefs.getLong(timestampKey, 0)
            val currentTime = System.currentTimeMillis()
            val cacheAge = (currentTime - cacheTimestamp) / (1000 * 60 * 60)  // 转换为小时

            if (cacheAge > CACHE_VALIDITY_HOURS) {
                Logger.d(TAG, "⏱️ RSS缓存已过期: ${rssSource.name}（${cacheAge}小时）")
                return null
            }

            // 读取缓存
            val articlesJson = prefs.getString(cacheKey, null)
            if (articlesJson.isNullOrEmpty()) {
                Logger.d(TAG, "📭 无RSS缓存: ${rssSource.name}")
                return null
            }

            // The TypeToken keeps the generic element type, so Gson builds RssArticle objects
            // rather than raw maps. Malformed JSON throws, and the catch below turns it into null.
            val articles = gson.fromJson<List<RssArticle>>(
                articlesJson,
                object : TypeToken<List<RssArticle>>() {}.type
            )

            Logger.d(TAG, "✅ 使用RSS缓存: ${rssSource.name}, ${articles.size}篇文章（${cacheAge}小时前）")
            return articles

        } catch (e: Exception) {
            Logger.e(TAG, "读取RSS缓存失败", e)
            return null
        }
    }

    /**
     * 清除指定RSS源的缓存
     */
    fun clearCache(rssSource: RssSource) {
        val cacheKey = "articles_${rssSource.id}"
        val timestampKey = "timestamp_${rssSource.id}"

        prefs.edit()
            .remove(cacheKey)
            .remove(timestampKey)
            .apply()

        Logger.d(TAG, "🧹 RSS缓存已清除: ${rssSource.name}")
    }

    /**
     * 清除所有RSS缓存
     */
    fun clearAllCache() {
        // This removes every key in the rss_cache file, so the articles and timestamps of all
        // sources go at once.
        prefs.edit().clear().apply()
        Logger.d(TAG, "🧹 所有RSS缓存已清除")
    }

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(): Map<String, CacheInfo> {
        val stats = mutableMapOf<String, CacheInfo>()
        val allPrefs = prefs.all

        allPrefs.forEach { (key, value) ->
            if (key.startsWith("timestamp_")) {
                val rssSourceId = key.removePrefix("timestamp_")
                // A timestamp stored under a type other than Long maps to 0 and is skipped by the
                // check below, as is a timestamp without a matching articles key.
                val timestamp = value as? Long ?: 0L
                val cacheKey = "articles_$rssSourceId"

                if (prefs.contains(cacheKey) && timestamp > 0) {
                    // This uses the same whole-hour rule as getArticlesCache, so isValid agrees
                    // with that method's expiry check.
                    val age = (System.currentTimeMillis() - timestamp) / (1000 * 60 * 60)
                    stats[rssSourceId] = CacheInfo(
                        timestamp = timestamp,
                        ageHours = age,
                        isValid = age <= CACHE_VALIDITY_HOURS
                    )
                }
            }
        }

        return stats
    }

    /**
     * 缓存信息数据类
     */
    data class CacheInfo(
        val timestamp: Long,
        val ageHours: Long,
        val isValid: Boolean
    )
}
