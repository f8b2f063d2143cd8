/*
 * Keeps pending task payloads in an in-memory map keyed by taskId and mirrors them as one JSON
 * list in SharedPreferences, so they survive restarts. The constructor loads the saved list first.
 * save, consume and clearExpired change the map under a shared lock and then rewrite the whole
 * list. peek and getAllSorted read the map directly.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

/**
 * 待执行任务载荷存储，以 SharedPreferences 持久化。
 */
class PreparedPayloadStore(context: Context) {

    data class Payload(
            val taskId: String,
            val displayName: String,
            val filePath: String,
            val taskType: String,
            val createdAt: Long = System.currentTimeMillis()
    )

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val cache = ConcurrentHashMap<String, Payload>()
    private val lock = Any()

    init {
        loadFromPrefs()
    }

    /**
     * Saving a payload whose taskId already exists replaces the earlier entry.
     */
    fun save(payload: Payload) {
        synchronized(lock) {
            cache[payload.taskId] = payload
            persist()
        }
    }

    fun consume(taskId: String): Payload? {
        synchronized(lock) {
            // Removing and returning happen in one step under the lock, so a payload is handed out
            // at most once. An unknown id returns null and writes nothing.
            val payload = cache.remove(taskId)
            if (payload != null) {
                persist()
            }
            return payload
        }
    }

    /** 非破坏性查询 */
    fun peek(taskId: String): Payload? {
        return cache[taskId]
    }

    /** 列出按创建时间升序的待执行载荷快照 */
    fun getAllSorted(): List<Payload> {
        return cache.values.sortedBy { it.createdAt }
    }

    /** 清理过期的待执行载荷。 */
    fun clearExpired(ttlMs: Long) {
        if (ttlMs <= 0) return
        val now = System.currentTimeMillis()
        synchronized(lock) {
            var changed = false
            val iterator = cache.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Example: with ttlMs 60000, an entry created 61000 ms ago is dropped, and one
                // created exactly 60000 ms ago stays, because the test is strictly greater than.
                if (now - entry.value.createdAt > ttlMs) {
                    iterator.remove()
                    changed = true
                }
            }
            if (changed) {
                persist()
            }
        }
    }

    private fun loadFromPrefs() {
        val raw = prefs.getString(KEY_ENTRIES, null) ?: return
        runCatching {
                    val list: List<Payload> =
                            gson.fromJson(raw, object : TypeToken<List<Payload>>() {}.type)
                    // If the stored list holds duplicate taskIds, the later entry wins.
                    list.forEach { cache[it.taskId] = it }
                }
                .onFailure {
                    // 忽略损坏缓存。
                }
    }

    private fun persist() {
        val json = gson.toJson(cache.values)
        prefs.edit { putString(KEY_ENTRIES, json) }
    }

    companion object {
        private const val PREF_NAME = "prepared_payload_store"
        private const val KEY_ENTRIES = "entries"
    }
}
