/*
 * Caches parsed RSS article lists per feed URL in a private SharedPreferences file, storing for
 * each feed a JSON string of article titles and links and the time it was written. Both entries
 * use the same key suffix derived from the URL, so writing, reading, checking and clearing a feed
 * all address the same pair of keys. Expiry is a fixed one-hour window checked only by the
 * validity and info methods; reading cached data returns whatever was stored regardless of age, so
 * callers check validity first.
 */
package com.calnolia.xtplushpaper.cache

import android.content.Context
import android.content.SharedPreferences

import com.calnolia.xtplushpaper.data.RssArticle
import com.calnolia.xtplushpaper.data.RssParseResponse
import com.calnolia.xtplushpaper.utils.Logger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * RSS缓存管理器
 */
class RssCacheManager(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "rss_cache"
        private const val KEY_CACHE_TIME = "cache_time_"
        private const val KEY_CACHE_DATA = "cache_data_"
        
        // 缓存有效期设为1小时
        private const val CACHE_DURATION_MS = 60 * 60 * 1000L // 1小时
        
        // 使用RSS URL的hashCode作为缓存键
        private fun getCacheKey(rssUrl: String): String {
            // hashCode can be negative, so keys look like "cache_data_-1234" as well as
            // "cache_data_1234".
            return rssUrl.hashCode().toString()
        }
    }
    
    private val tag = "RssCacheManager"
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * 检查缓存是否有效
     */
    fun isCacheValid(rssUrl: String): Boolean {
        val cacheKey = getCacheKey(rssUrl)
        // A feed that was never cached reads as 0L, so the difference is the full current epoch
        // time, far above one hour, and the cache counts as invalid.
        val cacheTime = sharedPreferences.getLong("${KEY_CACHE_TIME}$cacheKey", 0L)
        val currentTime = System.currentTimeMillis()
        // The comparison is strict: written at T, a check at T+59 min gives 3,540,000 < 3,600,000
        // and is valid, while a check at exactly T+60 min is not.
        val isValid = (currentTime - cacheTime) < CACHE_DURATION_MS
        
        Logger.d(tag, "缓存检查: URL=$rssUrl, 缓存时间=$cacheTime, 当前时间=$currentTime, 是否有效=$isValid")
        return isValid
    }
    
    /**
     * 获取缓存的RSS数据
     */
    fun getCachedData(rssUrl: String): RssParseResponse? {
        val cacheKey = getCacheKey(rssUrl)
        // Null here means the feed was never cached or has been cleared.
        val cacheData = sharedPreferences.getString("${KEY_CACHE_DATA}$cacheKey", null)
        
        return if (cacheData != null) {
            try {
                val jsonObject = JSONObject(cacheData)
                // getJSONArray and getString throw on a missing key or wrong type; the catch below
                // turns that into null, the same result as a cache miss.
                val articlesArray = jsonObject.getJSONArray("articles")
                val articles = mutableListOf<RssArticle>()
                
                for (i in 0 until articlesArray.length()) {
                    val articleObj = articlesArray.getJSONObject(i)
                    // Only title and link are rebuilt, matching the only two fields cacheData
                    // writes.
                    val article = RssArticle(
                        title = articleObj.getString("title"),
                        link = articleObj.getString("link")
                    )
                    articles.add(article)
                }
                
                Logger.d(tag, "从缓存获取RSS数据: URL=$rssUrl, 文章数量=${articles.size}")
                RssParseResponse(articles)
            } catch (e: Exception) {
                Logger.e(tag, "解析缓存数据失败", e)
                null
            }
        } else {
            Logger.d(tag, "未找到缓存数据: URL=$rssUrl")
            null
        }
    }
    
    /**
     * 缓存RSS数据
     */
    fun cacheData(rssUrl: String, data: RssParseResponse) {
        val cacheKey = getCacheKey(rssUrl)
        // The timestamp is taken before serialization, so it marks the start of the write.
        val currentTime = System.currentTimeMillis()
        
        try {
            // 将RssParseResponse转换为JSON
            val jsonObject = JSONObject()
            val articlesArray = JSONArray()
            
            data.articles.forEach { article ->
                val articleObj = JSONObject().apply {
                    put("title", article.title)
                    put("link", article.link)
                }
                articlesArray.put(articleObj)
            }
            
            jsonObject.put("articles", articlesArray)
            
            // Time and data go into one editor, so they are stored together; apply persists
            // asynchronously and returns without waiting for the disk write.
            sharedPreferences.edit()
                .putLong("${KEY_CACHE_TIME}$cacheKey", currentTime)
                .putString("${KEY_CACHE_DATA}$cacheKey", jsonObject.toString())
                .apply()
            
            Logger.d(tag, "缓存RSS数据成功: URL=$rssUrl, 文章数量=${data.articles.size}, 缓存时间=$currentTime")
        } catch (e: Exception) {
            // On failure nothing is written, so any earlier entry for this URL stays in place.
            Logger.e(tag, "缓存RSS数据失败", e)
        }
    }
    
    /**
     * 清除指定RSS URL的缓存
     */
    fun clearCache(rssUrl: String) {
        val cacheKey = getCacheKey(rssUrl)
        sharedPreferences.edit()
            .remove("${KEY_CACHE_TIME}$cacheKey")
            .remove("${KEY_CACHE_DATA}$cacheKey")
            .apply()
        
        Logger.d(tag, "清除RSS缓存: URL=$rssUrl")
    }
    
    /**
     * 清除所有RSS缓存
     */
    fun clearAllCache() {
        // This wipes every key in the rss_cache preferences file, not only keys under the two
        // prefixes.
        sharedPreferences.edit().clear().apply()
        Logger.d(tag, "清除所有RSS缓存")
    }
    
    /**
     * 获取缓存信息
     */
    fun getCacheInfo(rssUrl: String): String {
        val cacheKey = getCacheKey(rssUrl)
        val cacheTime = sharedPreferences.getLong("${KEY_CACHE_TIME}$cacheKey", 0L)
        val currentTime = System.currentTimeMillis()
        // With no entry, cacheTime is 0, so the report shows the epoch start as the cache time and
        // reports the entry as invalid.
        val timeDiff = currentTime - cacheTime
        val isValid = timeDiff < CACHE_DURATION_MS
        
        return buildString {
            appendLine("URL: $rssUrl")
            appendLine("缓存时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(cacheTime))}")
            appendLine("当前时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(currentTime))}")
            // Integer division truncates: a difference of 150,000 ms becomes 150 s and then 2
            // minutes.
            appendLine("时间差: ${(timeDiff / 1000 / 60)}分钟")
            append("是否有效: $isValid")
        }
    }
}
