/*
 * Keeps a most-recent-first history of transfer results in memory, saves it as JSON in
 * SharedPreferences and publishes copies of it through LiveData. One shared instance is built from
 * the application context, and its init step loads the saved JSON into the cache. addRecord
 * updates the cache, trims it and saves it while holding a lock, and then posts a copy to
 * observers. Readers get copies, so they never hold the live list.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList

class TransferHistoryManager private constructor(context: Context) {

    enum class TransferStatus {
        SUCCESS,
        FAILED
    }

    data class TransferRecord(
        val taskId: String,
        val title: String,
        val taskType: GlobalProgressManager.TaskType,
        val fileName: String?,
        val status: TransferStatus,
        val message: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val lock = Any()
    private val recordsCache = CopyOnWriteArrayList<TransferRecord>()

    private val _recordsLiveData = MutableLiveData<List<TransferRecord>>()
    val recordsLiveData: LiveData<List<TransferRecord>> = _recordsLiveData

    init {
        loadRecords()
    }

    fun addRecord(record: TransferRecord) {
        synchronized(lock) {
            // Dropping any entry with the same taskId keeps one record per task, and the new
            // record takes the front slot. For example, re-adding task "a" that sits at index 3
            // leaves it only at index 0.
            recordsCache.removeAll { it.taskId == record.taskId }
            recordsCache.add(0, record)
            // Removing from the end drops the oldest entries: with 50 stored and a new taskId
            // added, the size reaches 51 and one record is removed.
            while (recordsCache.size > MAX_RECORDS) {
                recordsCache.removeAt(recordsCache.lastIndex)
            }
            persistLocked()
        }
    }

    fun getRecords(): List<TransferRecord> = recordsCache.toList()

    private fun loadRecords() {
        synchronized(lock) {
            try {
                // When the key has never been written, the "[]" default parses to an empty list.
                val json = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
                val type = object : TypeToken<List<TransferRecord>>() {}.type
                val list = gson.fromJson<List<TransferRecord>>(json, type) ?: emptyList()
                recordsCache.clear()
                recordsCache.addAll(list)
                _recordsLiveData.postValue(recordsCache.toList())
            } catch (e: Exception) {
                Logger.e(TAG, "加载传输历史记录失败", e)
                recordsCache.clear()
                _recordsLiveData.postValue(emptyList())
            }
        }
    }

    private fun persistLocked() {
        try {
            val json = gson.toJson(recordsCache)
            prefs.edit().putString(KEY_HISTORY, json).apply()
        } catch (e: Exception) {
            Logger.e(TAG, "保存传输历史记录失败", e)
        } finally {
            // The post happens in finally, so observers see the in-memory list even when saving
            // failed.
            _recordsLiveData.postValue(recordsCache.toList())
        }
    }

    companion object {
        private const val TAG = "TransferHistoryManager"
        private const val PREF_NAME = "transfer_history_prefs"
        private const val KEY_HISTORY = "transfer_history_records"
        private const val MAX_RECORDS = 50

        @Volatile
        private var instance: TransferHistoryManager? = null

        fun getInstance(context: Context): TransferHistoryManager {
            // Double-checked locking means the constructor runs once, and it keeps only the
            // application context.
            return instance ?: synchronized(this) {
                instance ?: TransferHistoryManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
