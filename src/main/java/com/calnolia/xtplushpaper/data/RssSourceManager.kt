/*
 * Keeps user-defined RSS sources as one Gson-serialized JSON list in private SharedPreferences and
 * answers lookups over it. Every public query reads the list again through getUserRssSources, so
 * it reflects the last save. Upsert and delete load the whole list, change it in memory, and write
 * the whole list back through saveUserRssSources.
 */
package com.calnolia.xtplushpaper.data

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.R

/**
 * RSS源管理器
 * 管理默认RSS源和用户自定义RSS源
 */
object RssSourceManager {

    /**
     * The preference file and key under which the whole user list is stored as one JSON string;
     * renaming either leaves earlier saved sources unread.
     */
    private const val PREF_NAME = "rss_source_prefs"
    private const val KEY_USER_SOURCES = "user_rss_sources"
    private val gson = Gson()

    /**
     * 默认的RSS源列表
     */
    private fun getDefaultRssSources(context: Context): List<RssSource> = listOf(
        RssSource(
            id = "36kr",
            name = context.getString(R.string.rss_source_36kr_name),
            url = "https://36kr.com/feed",
            description = context.getString(R.string.rss_source_36kr_description),
            category = context.getString(R.string.rss_category_tech_startup)
        ),
        RssSource(
            id = "sspai",
            name = context.getString(R.string.rss_source_sspai_name),
            url = "https://sspai.com/feed",
            description = context.getString(R.string.rss_source_sspai_description),
            category = context.getString(R.string.rss_category_tech)
        ),
        RssSource(
            id = "hellogithub",
            name = context.getString(R.string.rss_source_hellogithub_name),
            url = "https://hellogithub.com/rss",
            description = context.getString(R.string.rss_source_hellogithub_description),
            category = context.getString(R.string.rss_category_open_source)
        ),
        RssSource(
            id = "techcrunch",
            name = context.getString(R.string.rss_source_techcrunch_name),
            url = "https://plink.anyfeeder.com/techcrunch",
            description = context.getString(R.string.rss_source_techcrunch_description),
            category = context.getString(R.string.rss_category_tech)
        ),
        RssSource(
            id = "ifanr",
            name = context.getString(R.string.rss_source_ifanr_name),
            url = "https://plink.anyfeeder.com/ifanr",
            description = context.getString(R.string.rss_source_ifanr_description),
            category = context.getString(R.string.rss_category_tech)
        )
    )

    /**
     * 获取用户自定义的RSS源
     */
    private fun getUserRssSources(context: Context): List<RssSource> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key means nothing has been saved yet, so the result is an empty list.
        val json = prefs.getString(KEY_USER_SOURCES, null) ?: return emptyList()

        return try {
            // TypeToken keeps the generic element type, so Gson builds RssSource objects rather
            // than maps.
            val listType = object : TypeToken<List<RssSource>>() {}.type
            // A stored JSON null makes fromJson return null, which is mapped to an empty list
            // here.
            gson.fromJson<List<RssSource>>(json, listType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 保存用户自定义的RSS源
     */
    private fun saveUserRssSources(context: Context, sources: List<RssSource>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = try {
            gson.toJson(sources)
        } catch (_: Exception) {
            // If serialization throws, nothing is written and the previously stored list stays as
            // it was.
            return
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new list.
        prefs.edit().putString(KEY_USER_SOURCES, json).apply()
    }

    /**
     * 添加或更新用户自定义RSS源
     */
    fun upsertUserSource(context: Context, source: RssSource) {
        val sources = getUserRssSources(context).toMutableList()
        // Sources are matched by id alone, so an id works as a unique key within the list.
        val index = sources.indexOfFirst { it.id == source.id }
        if (index >= 0) {
            sources[index] = source
        } else {
            // New sources go to the front, so adding C to [A, B] gives [C, A, B]; an update keeps
            // its old position.
            sources.add(0, source)
        }
        saveUserRssSources(context, sources)
    }

    /**
     * 删除用户自定义RSS源
     */
    fun deleteUserSource(context: Context, sourceId: String) {
        // An id that is not in the list leaves the contents unchanged, but the list is still
        // written back.
        val sources = getUserRssSources(context).filter { it.id != sourceId }
        saveUserRssSources(context, sources)
    }

    /**
     * 获取所有RSS源（只返回用户源）
     */
    fun getAllRssSources(context: Context): List<RssSource> {
        return getUserRssSources(context)
    }

    /**
     * 按分类获取RSS源
     */
    fun getRssSourcesByCategory(context: Context, category: String): List<RssSource> {
        return getAllRssSources(context).filter { it.category == category }
    }

    /**
     * 获取所有RSS源分类
     */
    fun getAllCategories(context: Context): List<String> {
        // Categories must match exactly to merge, so sources in Tech, Open and Tech give [Open,
        // Tech] in natural String order.
        return getAllRssSources(context).map { it.category }.distinct().sorted()
    }

    /**
     * 根据ID获取RSS源
     */
    fun getRssSourceById(context: Context, id: String): RssSource? {
        // Returns the first source with a matching id, or null if none has it.
        return getAllRssSources(context).find { it.id == id }
    }
}
