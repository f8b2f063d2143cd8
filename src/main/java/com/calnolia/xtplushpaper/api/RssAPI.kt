/*
 * Fetches RSS articles through a remote parsing API and keeps a per-source article cache. Every
 * network path builds an RssParseRequest, sends it through NetworkManager's API service on the IO
 * dispatcher, and wraps the outcome in a Result rather than throwing. getRssArticles reads
 * RssCache first and writes to it only after a successful fetch. forceRefreshRssArticles clears
 * that source's entry and then calls getRssArticles, so the fetch always reaches the network.
 * parseRss and forceRefreshRss work by URL alone and never touch the cache.
 */
package com.calnolia.xtplushpaper.api

import android.content.Context
import com.calnolia.xtplushpaper.data.RssParseRequest
import com.calnolia.xtplushpaper.data.RssParseResponse
import com.calnolia.xtplushpaper.data.RssSource
import com.calnolia.xtplushpaper.manager.RssCache
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RSS API服务类
 * 负责调用RSS解析相关的服务端API
 */
class RssAPI(private val context: Context) {
    
    private val TAG = "RssAPI"
    /**
     * One cache per RssAPI instance, built from the given context and shared by getRssArticles,
     * forceRefreshRssArticles and the stats and clear methods.
     */
    private val rssCache = RssCache(context)
    
    /**
     * 解析RSS链接获取文章列表
     * @param rssUrl RSS源链接
     * @return Result<RssParseResponse> 解析结果
     */
    suspend fun parseRss(rssUrl: String): Result<RssParseResponse> = withContext(Dispatchers.IO) {
        // Any exception from the request or from reading the response ends up as Result.failure,
        // so callers only inspect the Result.
        try {
            Logger.d(TAG, "📰 开始解析RSS: $rssUrl")
            
            // 直接调用云端API，不使用缓存
            Logger.d(TAG, "🌐 缓存无效，发起云端API请求（使用有互联网的Network：移动网络优先）")
            
            val request = RssParseRequest(rssUrl)
            
            val response = NetworkManager.getApiService().parseRss(request)
            
            // There are three outcomes: a 2xx response with a body is a success, a 2xx response
            // with a null body is a failure, and any other code is a failure with that code in its
            // message. For example, a 404 gives "RSS解析失败: HTTP 404".
            if (response.isSuccessful) {
                val rssResponse = response.body()
                if (rssResponse != null) {
                    Logger.d(TAG, "✅ RSS解析成功，获取到 ${rssResponse.articles.size} 篇文章")
                    return@withContext Result.success(rssResponse)
                } else {
                    Logger.e(TAG, "RSS解析失败: 响应体为空")
                    return@withContext Result.failure(Exception("RSS解析失败: 响应体为空"))
                }
            } else {
                val errorMsg = "RSS解析失败: HTTP ${response.code()}"
                Logger.e(TAG, errorMsg)
                return@withContext Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            Logger.e(TAG, "❌ RSS解析异常", e)
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * 获取默认RSS源文章（早报）
     * @return Result<RssParseResponse> 解析结果
     */
    suspend fun getDefaultRssArticles(): Result<RssParseResponse> {
        // This fixed feed goes straight to parseRss, so it is never cached.
        val defaultRssUrl = "https://plink.anyfeeder.com/zaobao/realtime/china"
        return parseRss(defaultRssUrl)
    }
    
    /**
     * 获取RSS文章（支持缓存）
     * @param rssSource RSS源对象
     * @return Result<RssParseResponse> 解析结果
     */
    suspend fun getRssArticles(rssSource: RssSource): Result<RssParseResponse> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "📰 获取RSS文章: ${rssSource.name}")
            
            // 首先检查缓存
            val cachedArticles = rssCache.getArticlesCache(rssSource)
            // On a cache hit the method returns without any network call. The response is rebuilt
            // from the cached article list alone.
            if (cachedArticles != null) {
                Logger.d(TAG, "✅ 使用RSS缓存: ${rssSource.name}")
                return@withContext Result.success(RssParseResponse(cachedArticles))
            }
            
            // 缓存无效，从网络获取
            Logger.d(TAG, "🌐 缓存无效，从网络获取: ${rssSource.name}")
            // parseRss catches its own errors, so a failed fetch comes back here as a failure
            // Result rather than as an exception.
            val result = parseRss(rssSource.url)
            
            // 如果成功，缓存文章
            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked just above.
                val rssResponse = result.getOrThrow()
                rssCache.saveArticlesCache(rssSource, rssResponse.articles)
            }
            
            return@withContext result
            
        } catch (e: Exception) {
            Logger.e(TAG, "获取RSS文章异常", e)
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * 强制刷新RSS文章（忽略缓存）
     * @param rssUrl RSS源链接
     * @return Result<RssParseResponse> 解析结果
     */
    suspend fun forceRefreshRss(rssUrl: String): Result<RssParseResponse> = withContext(Dispatchers.IO) {
        try {
            Logger.d(TAG, "🔄 强制刷新RSS: $rssUrl")
            
            // 直接调用云端API，不使用缓存
            Logger.d(TAG, "🌐 发起云端API请求（使用有互联网的Network：移动网络优先）")
            
            // This is the same request-and-response handling as parseRss, with its own log text.
            // It neither reads nor updates rssCache, so any stored entry for this feed is left
            // unchanged.
            val request = RssParseRequest(rssUrl)
            
            val response = NetworkManager.getApiService().parseRss(request)
            
            if (response.isSuccessful) {
                val rssResponse = response.body()
                if (rssResponse != null) {
                    Logger.d(TAG, "✅ RSS强制刷新成功，获取到 ${rssResponse.articles.size} 篇文章")
                    return@withContext Result.success(rssResponse)
                } else {
                    Logger.e(TAG, "RSS解析失败: 响应体为空")
                    return@withContext Result.failure(Exception("RSS解析失败: 响应体为空"))
                }
            } else {
                val errorMsg = "RSS解析失败: HTTP ${response.code()}"
                Logger.e(TAG, errorMsg)
                return@withContext Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            Logger.e(TAG, "❌ RSS强制刷新异常", e)
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * 强制刷新RSS源文章（影响缓存）
     * @param rssSource RSS源对象
     * @return Result<RssParseResponse> 解析结果
     */
    suspend fun forceRefreshRssArticles(rssSource: RssSource): Result<RssParseResponse> = withContext(Dispatchers.IO) {
        // Clearing first forces the cache check in getRssArticles to miss. If the refetch fails,
        // the source is left with no cached articles.
        try {
            Logger.d(TAG, "🔄 强制刷新RSS: ${rssSource.name}")
            
            // 清除缓存
            rssCache.clearCache(rssSource)
            
            // 重新获取
            return@withContext getRssArticles(rssSource)
            
        } catch (e: Exception) {
            Logger.e(TAG, "强制刷新RSS异常", e)
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * 获取缓存统计信息
     * @return Map<String, CacheInfo> 缓存统计
     */
    fun getCacheStats(): Map<String, RssCache.CacheInfo> {
        // This call is not a suspend function, so it runs on the caller's thread.
        return rssCache.getCacheStats()
    }
    
    /**
     * 清除指定RSS源的缓存
     * @param rssSource RSS源对象
     */
    fun clearCache(rssSource: RssSource) {
        rssCache.clearCache(rssSource)
    }
    
    /**
     * 清除所有缓存
     */
    fun clearAllCache() {
        // This removes the entries for every source, so the next getRssArticles call for any
        // source goes to the network.
        rssCache.clearAllCache()
    }
}
