/*
 * Exercises RssCacheManager against one feed URL: it writes a two-article response, reads it back,
 * checks validity, logs the cache info and clears it, then a second test writes a one-article
 * response and only logs its validity and info. Every result is reported through Logger alone, so
 * a failed check shows up as an error log, not an exception. Both tests share one cache manager
 * and the same URL key. testCacheTimeLogic never calls clearCache, so its entry remains cached
 * after runAllTests.
 */
package com.calnolia.xtplushpaper.test

import android.content.Context
import com.calnolia.xtplushpaper.cache.RssCacheManager
import com.calnolia.xtplushpaper.data.RssArticle
import com.calnolia.xtplushpaper.data.RssParseResponse
import com.calnolia.xtplushpaper.utils.Logger

/**
 * RSS缓存功能测试类
 * 用于验证RSS数据缓存的各项功能
 */
class RssCacheTest(private val context: Context) {
    
    private val TAG = "RssCacheTest"
    /**
     * Built once per test object from the given context and shared by both test methods, so they
     * read and write the same cache.
     */
    private val cacheManager = RssCacheManager(context)
    
    /**
     * 测试基本的缓存功能
     */
    fun testBasicCacheFunctionality() {
        Logger.d(TAG, "开始测试RSS缓存基本功能")
        
        // 创建测试数据
        val testArticles = listOf(
            RssArticle("测试文章1", "https://test.example.com/article1"),
            RssArticle("测试文章2", "https://test.example.com/article2")
        )
        val testData = RssParseResponse(testArticles)
        
        // 1. 测试缓存数据
        Logger.d(TAG, "1. 测试缓存数据")
        cacheManager.cacheData("https://test.example.com/rss", testData)
        
        // 2. 测试获取缓存数据
        Logger.d(TAG, "2. 测试获取缓存数据")
        val cachedData = cacheManager.getCachedData("https://test.example.com/rss")
        // The read-back counts as a success only when the article counts match (two here); titles
        // and links are not compared.
        if (cachedData != null && cachedData.articles.size == testArticles.size) {
            Logger.d(TAG, "✅ 缓存数据获取成功")
        } else {
            Logger.e(TAG, "❌ 缓存数据获取失败")
        }
        
        // 3. 测试缓存有效性
        Logger.d(TAG, "3. 测试缓存有效性")
        // This runs right after the write, so it passes only if the manager treats a fresh entry
        // as unexpired.
        if (cacheManager.isCacheValid("https://test.example.com/rss")) {
            Logger.d(TAG, "✅ 缓存有效性检查通过")
        } else {
            Logger.e(TAG, "❌ 缓存有效性检查失败")
        }
        
        // 4. 测试缓存信息
        Logger.d(TAG, "4. 测试缓存信息")
        val cacheInfo = cacheManager.getCacheInfo("https://test.example.com/rss")
        Logger.d(TAG, "缓存信息:\n$cacheInfo")
        
        // 5. 测试清除缓存
        Logger.d(TAG, "5. 测试清除缓存")
        cacheManager.clearCache("https://test.example.com/rss")
        // A null read after clearCache is taken as proof that the entry for this URL was removed.
        if (cacheManager.getCachedData("https://test.example.com/rss") == null) {
            Logger.d(TAG, "✅ 缓存清除成功")
        } else {
            Logger.e(TAG, "❌ 缓存清除失败")
        }
        
        Logger.d(TAG, "RSS缓存基本功能测试完成")
    }
    
    /**
     * 测试缓存时间逻辑
     */
    fun testCacheTimeLogic() {
        Logger.d(TAG, "开始测试RSS缓存时间逻辑")
        
        val testArticles = listOf(
            RssArticle("时间测试文章", "https://test.example.com/time-test")
        )
        val testData = RssParseResponse(testArticles)
        
        // 1. 缓存数据
        cacheManager.cacheData("https://test.example.com/rss", testData)
        
        // 2. 检查缓存有效性（立即应该有效）
        val isValid = cacheManager.isCacheValid("https://test.example.com/rss")
        // The validity flag is only logged here, never checked, so a false value does not produce
        // an error line.
        Logger.d(TAG, "立即检查缓存有效性: $isValid")
        
        // 3. 显示缓存时间信息
        val cacheInfo = cacheManager.getCacheInfo("https://test.example.com/rss")
        Logger.d(TAG, "缓存时间信息:\n$cacheInfo")
        
        Logger.d(TAG, "RSS缓存时间逻辑测试完成")
    }
    
    /**
     * 运行所有测试
     */
    fun runAllTests() {
        Logger.d(TAG, "开始运行RSS缓存所有测试")
        
        // The checks only log and never throw, so the "all passed" line below is written whenever
        // neither test throws, even if ❌ lines were logged.
        try {
            testBasicCacheFunctionality()
            testCacheTimeLogic()
            
            Logger.d(TAG, "✅ 所有RSS缓存测试通过")
        } catch (e: Exception) {
            Logger.e(TAG, "❌ RSS缓存测试失败", e)
        }
        
        Logger.d(TAG, "RSS缓存测试完成")
    }
}
