/*
 * Keeps the sensitive-word list in private SharedPreferences and uses it to build the shared
 * SensitiveWordFilter. When getInstance creates the singleton, it loads the cached list and builds
 * the filter once. refreshIfNeeded asks the gateway on the IO dispatcher, sending the stored
 * version. When new data arrives, it saves version, words and fetch time, then rebuilds the
 * filter. containsSensitiveWord only delegates to the filter built last.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.SensitiveWordFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 敏感词管理器（单例）
 * 从网关拉取词表，本地持久化后构建 Filter 过滤敏感词。
 */
class SensitiveWordManager private constructor(context: Context) {

    /**
     * The singleton outlives any screen, so it keeps the application context.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "SensitiveWordManager"
        private const val PREFS_NAME = "sensitive_words"
        private const val KEY_VERSION = "version"
        private const val KEY_WORDS_JSON = "words_json"
        private const val KEY_LAST_FETCH_TIME = "last_fetch_time"
        /** 自动刷新最小间隔：1 天 */
        private const val MIN_FETCH_INTERVAL_MS = 24L * 60 * 60 * 1000

        // Volatile plus the second null check under the lock ensure that one call creates the
        // instance, and only that call runs loadLocalAndBuild.
        @Volatile
        private var instance: SensitiveWordManager? = null

        fun getInstance(context: Context): SensitiveWordManager {
            return instance ?: synchronized(this) {
                instance ?: SensitiveWordManager(context.applicationContext).also {
                    instance = it
                    it.loadLocalAndBuild()
                }
            }
        }
    }

    /**
     * 检测文本是否包含敏感词。
     */
    fun containsSensitiveWord(text: String?): Boolean {
        // Null or whitespace-only text returns false without consulting the filter.
        if (text.isNullOrBlank()) return false
        return SensitiveWordFilter.containsSensitiveWord(text)
    }

    /**
     * 向网关拉取敏感词表并更新本地；若有更新则重建 Filter。
     * 本地已有词表时，1 天内只从网关拉取一次。
     */
    suspend fun refreshIfNeeded() = withContext(Dispatchers.IO) {
        try {
            val lastFetchTime = prefs.getLong(KEY_LAST_FETCH_TIME, 0L)
            val wordsJson = prefs.getString(KEY_WORDS_JSON, null)
            val hasWordsInCache = !wordsJson.isNullOrBlank()
            // The one-day window (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when a cached
            // list exists: fetched at T, a call at T+23h is skipped and one at T+25h goes out.
            if (hasWordsInCache && (System.currentTimeMillis() - lastFetchTime) < MIN_FETCH_INTERVAL_MS) {
                Logger.d(TAG, "敏感词距上次拉取未满 1 天，跳过本次请求")
                return@withContext
            }

            val localVersion = prefs.getString(KEY_VERSION, null)
            val apiService = NetworkManager.apiService
            val response = apiService.getSensitiveWords(version = localVersion)

            // A failed status or empty body only logs and leaves the stored fetch time, so the
            // next call retries.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (!body.success) {
                    Logger.w(TAG, "敏感词接口 success=false")
                    return@withContext
                }

                // Either flag or a non-empty list counts as an update; need_update with null words
                // stores and builds an empty list. The fetch time is written only here, so a "no
                // update" reply does not restart the window.
                if (body.need_update || !body.words.isNullOrEmpty()) {
                    val words = body.words ?: emptyList()
                    val version = body.version ?: ""
                    val jsonArray = JSONArray().apply { words.forEach { put(it) } }
                    prefs.edit()
                        .putString(KEY_VERSION, version)
                        .putString(KEY_WORDS_JSON, jsonArray.toString())
                        .putLong(KEY_LAST_FETCH_TIME, System.currentTimeMillis())
                        .apply()
                    SensitiveWordFilter.build(words)
                    Logger.d(TAG, "敏感词已更新: version=$version, count=${words.size}")
                } else {
                    Logger.d(TAG, "敏感词无需更新，使用本地词表")
                }
            } else {
                Logger.w(TAG, "敏感词接口异常: code=${response.code()}")
            }
        } catch (e: Exception) {
            // Network and parse errors are swallowed; the previous cache and filter stay in use.
            Logger.e(TAG, "敏感词刷新失败", e)
        }
    }

    /** 启动时从本地加载已缓存的词表并构建 Filter（若有）。 */
    private fun loadLocalAndBuild() {
        try {
            val json = prefs.getString(KEY_WORDS_JSON, null)
            // A missing key or empty array leaves the filter unbuilt; corrupt JSON lands in the
            // catch.
            if (json != null) {
                val arr = JSONArray(json)
                val list = (0 until arr.length()).map { arr.getString(it) }
                if (list.isNotEmpty()) {
                    SensitiveWordFilter.build(list)
                    Logger.d(TAG, "敏感词已从本地加载: count=${list.size}")
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "敏感词本地加载失败", e)
        }
    }
}
