/*
 * Keeps a running record of file pushes (count, bytes and word count) plus install time and app
 * version in a private SharedPreferences file, and can exchange it with a server through
 * UsageStatisticsAPI. Each stats operation goes through getUsageStatistics, which either rebuilds
 * the record from the stored keys or creates and saves an initial one; the changed copy is then
 * written back with saveUsageStatistics. The same file holds the sync switch, user ID and last
 * sync time, and each sync entry point checks the first two before doing anything. Data leaves as
 * JSON from toJson and comes back through fromJson, which overwrites the stored counts but keeps
 * the local word count. Every suspend method runs on Dispatchers.IO, catches its own exceptions,
 * logs them and returns a fallback value instead of throwing.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.calnolia.xtplushpaper.api.APIResult
import com.calnolia.xtplushpaper.api.UsageStatisticsAPI
import com.calnolia.xtplushpaper.data.UsageStatistics
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.WordCountUtil
import java.io.File
import java.util.Date
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 使用统计管理器
 *
 * 负责：
 * 1. 本地存储和读取使用统计数据
 * 2. 记录文件推送
 * 3. 统计数据汇总
 * 4. 提供统计数据的 JSON 序列化
 */
class UsageStatisticsManager(private val context: Context) {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private val tag = "UsageStatisticsManager"

    // SharedPreferences 存储
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // API 客户端
    private val api = UsageStatisticsAPI()

    /**
     * These key names are the on-disk layout of the preferences file; renaming one makes values
     * stored earlier unreadable, because reads then fall back to their defaults.
     */
    companion object {
        private const val PREFS_NAME = "usage_statistics"

        // SharedPreferences Keys
        private const val KEY_FIRST_INSTALL_TIME = "first_install_time"
        // The push count is written with putInt and read with getInt, while the size and word
        // totals use Long; reading a key with a type other than the one it was written with throws
        // ClassCastException.
        private const val KEY_TOTAL_PUSH_COUNT = "total_push_count"
        private const val KEY_TOTAL_PUSH_SIZE = "total_push_size_bytes"
        private const val KEY_TOTAL_PUSH_WORD_COUNT = "total_push_word_count"
        private const val KEY_LAST_UPDATE_TIME = "last_update_time"
        private const val KEY_APP_VERSION = "app_version"
        private const val KEY_APP_VERSION_CODE = "app_version_code"

        // 云端同步相关Keys
        private const val KEY_SYNC_ENABLED = "sync_enabled"
        // User ID and last sync time live in the same file as the counts, so resetStatistics
        // clears them too.
        private const val KEY_USER_ID = "user_id"
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"

        // 默认值
        private const val DEFAULT_SYNC_ENABLED = false
    }

    /**
     * 获取使用统计数据
     */
    suspend fun getUsageStatistics(): UsageStatistics = withContext(Dispatchers.IO) {
        // try is used as an expression, so the value of whichever branch finishes is what
        // withContext returns.
        return@withContext try {
            // 尝试从本地存储获取已有的首次安装时间
            val firstInstallTime = prefs.getLong(KEY_FIRST_INSTALL_TIME, 0L)

            // A stored install time of 0 marks "no record yet"; this is also the state right after
            // resetStatistics clears the file.
            if (firstInstallTime == 0L) {
                // 首次使用，创建初始统计
                Logger.d(tag, "首次使用，创建初始统计记录")
                val initialStats = UsageStatistics.createInitial()
                // Saved at once so later calls take the restore branch instead of creating a fresh
                // record each time, as long as createInitial gives a non-zero install time.
                saveUsageStatistics(initialStats)
                initialStats
            } else {
                // 从本地存储恢复数据
                val stats = UsageStatistics(
                    firstInstallTime = firstInstallTime,
                    totalPushCount = prefs.getInt(KEY_TOTAL_PUSH_COUNT, 0),
                    totalPushSizeBytes = prefs.getLong(KEY_TOTAL_PUSH_SIZE, 0L),
                    totalPushWordCount = prefs.getLong(KEY_TOTAL_PUSH_WORD_COUNT, 0L),
                    lastUpdateTime = prefs.getLong(KEY_LAST_UPDATE_TIME, firstInstallTime),
                    appVersion = prefs.getString(KEY_APP_VERSION, "") ?: "",
                    appVersionCode = prefs.getInt(KEY_APP_VERSION_CODE, 0)
                )

                // Keys missing one by one fall back to defaults: zero totals, an empty version
                // string, and lastUpdateTime equal to the install time.
                Logger.d(tag, "获取使用统计: 推送次数=${stats.totalPushCount}, 总大小=${stats.getTotalPushSizeMB()}MB")
                stats
            }
        } catch (e: Exception) {
            Logger.e(tag, "获取使用统计失败", e)
            // This fallback record is not saved, so the stored values stay untouched and the next
            // call tries to read them again.
            UsageStatistics.createInitial() // 返回初始值作为降级处理
        }
    }

    /**
     * 保存使用统计数据
     */
    suspend fun saveUsageStatistics(statistics: UsageStatistics) = withContext(Dispatchers.IO) {
        try {
            // All seven keys go through one editor and one apply(), so they change together;
            // apply() updates memory at once and writes to disk in the background, so a failed
            // disk write never reaches this catch.
            prefs.edit().apply {
                putLong(KEY_FIRST_INSTALL_TIME, statistics.firstInstallTime)
                putInt(KEY_TOTAL_PUSH_COUNT, statistics.totalPushCount)
                putLong(KEY_TOTAL_PUSH_SIZE, statistics.totalPushSizeBytes)
                putLong(KEY_TOTAL_PUSH_WORD_COUNT, statistics.totalPushWordCount)
                putLong(KEY_LAST_UPDATE_TIME, statistics.lastUpdateTime)
                putString(KEY_APP_VERSION, statistics.appVersion)
                putInt(KEY_APP_VERSION_CODE, statistics.appVersionCode)
                apply()
            }

            Logger.d(tag, "保存使用统计成功: 推送次数=${statistics.totalPushCount}, 总大小=${statistics.getTotalPushSizeMB()}MB")
        } catch (e: Exception) {
            Logger.e(tag, "保存使用统计失败", e)
        }
    }

    /**
     * 记录文件推送
     *
     * @param fileSizeBytes 推送的文件大小（字节）
     * @param filePath 文件路径（可选，用于字数统计）
     */
    suspend fun recordFilePush(fileSizeBytes: Long, filePath: String? = null) = withContext(Dispatchers.IO) {
        try {
            // Read, add, save: the push is applied to the current record and the whole record is
            // written back, creating the initial record first if none exists yet.
            val currentStats = getUsageStatistics()

            // 计算字数（如果提供了文件路径）
            var wordCount: Long = 0
            // wordCount stays 0 when no path is given, the file doesn't exist, or counting throws;
            // the push is still counted with its size.
            if (filePath != null) {
                try {
                    val file = File(filePath)
                    if (file.exists()) {
                        val result = WordCountUtil.countWords(file)
                        wordCount = result.wordCount
                        Logger.d(tag, "文件字数统计: ${file.name} = ${wordCount} 字 (${result.fileType})")
                    }
                } catch (e: Exception) {
                    Logger.w(tag, "字数统计失败: $filePath - ${e.message}")
                }
            }

            val updatedStats = currentStats.addPushRecord(fileSizeBytes, wordCount)

            saveUsageStatistics(updatedStats)

            // Example: with fileSizeBytes 5000 the log shows 5000 / 1024 = 4 KB, since integer
            // division drops the remainder.
            Logger.d(tag, "记录文件推送: 大小=${fileSizeBytes / 1024}KB, 字数=$wordCount, 总推送次数=${updatedStats.totalPushCount}")
        } catch (e: Exception) {
            Logger.e(tag, "记录文件推送失败", e)
        }
    }

    /**
     * 更新应用版本信息
     */
    suspend fun updateAppVersion(version: String, versionCode: Int) = withContext(Dispatchers.IO) {
        try {
            val currentStats = getUsageStatistics()
            // The new record comes from UsageStatistics.updateAppVersion on the current record and
            // is saved in full, the same way a push is.
            val updatedStats = currentStats.updateAppVersion(version, versionCode)
            saveUsageStatistics(updatedStats)

            Logger.d(tag, "更新应用版本: $version ($versionCode)")
        } catch (e: Exception) {
            Logger.e(tag, "更新应用版本失败", e)
        }
    }

    /**
     * 获取统计数据摘要
     */
    suspend fun getStatisticsSummary(): Map<String, Any> = withContext(Dispatchers.IO) {
        return@withContext try {
            val stats = getUsageStatistics()

            // Raw and formatted values sit side by side under fixed keys; on failure callers get
            // an empty map, so they must treat every key as optional.
            mapOf(
                "firstInstallTime" to stats.firstInstallTime,
                "firstInstallTimeFormatted" to stats.getFirstInstallTimeFormatted(),
                "totalPushCount" to stats.totalPushCount,
                "totalPushSizeBytes" to stats.totalPushSizeBytes,
                "totalPushSizeMB" to stats.getTotalPushSizeMB(),
                "totalPushWordCount" to stats.totalPushWordCount,
                "totalPushWordCountFormatted" to stats.getTotalPushWordCountFormatted(),
                "averagePushSizeKB" to stats.getAveragePushSizeKB(),
                "averagePushWordCount" to stats.getAveragePushWordCount(),
                "usageDays" to stats.getUsageDays(),
                "lastUpdateTime" to stats.lastUpdateTime,
                "lastUpdateTimeFormatted" to stats.getLastUpdateTimeFormatted(),
                "appVersion" to stats.appVersion,
                "appVersionCode" to stats.appVersionCode
            )
        } catch (e: Exception) {
            Logger.e(tag, "获取统计摘要失败", e)
            emptyMap()
        }
    }

    /**
     * 检查是否启用云端同步
     */
    fun isSyncEnabled(): Boolean = prefs.getBoolean(KEY_SYNC_ENABLED, DEFAULT_SYNC_ENABLED)

    /**
     * 设置是否启用云端同步
     */
    fun setSyncEnabled(value: Boolean) {
        // Sync is off by default, so the sync methods return false until this has been set to
        // true.
        prefs.edit().putBoolean(KEY_SYNC_ENABLED, value).apply()
        Logger.d(tag, "设置云端同步: $value")
    }

    /**
     * 获取用户ID
     */
    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    /**
     * 设置用户ID
     */
    fun setUserId(userId: String) {
        // The stored ID is what the sync methods require to be non-empty, and what toJson sends as
        // userId.
        prefs.edit().putString(KEY_USER_ID, userId).apply()
        Logger.d(tag, "设置用户ID: $userId")
    }

    /**
     * 获取上次同步时间
     */
    fun getLastSyncTime(): Long = prefs.getLong(KEY_LAST_SYNC_TIME, 0L)

    /**
     * 保存上次同步时间
     */
    private fun setLastSyncTime(time: Long) {
        // Private: only the sync paths set it, with either the server's syncTime or the device
        // clock.
        prefs.edit().putLong(KEY_LAST_SYNC_TIME, time).apply()
    }

    /**
     * 将统计数据转换为 JSON 字符串（用于同步）
     */
    suspend fun toJson(): String = withContext(Dispatchers.IO) {
        // On any error this yields the literal "{}", which syncToCloud checks for; a successful
        // build always has at least eight keys, so it never equals "{}".
        return@withContext try {
            val stats = getUsageStatistics()
            // totalPushWordCount is not written, which matches fromJson, where the locally stored
            // word count is kept.
            JSONObject().apply {
                put("firstInstallTime", stats.firstInstallTime)
                put("totalPushCount", stats.totalPushCount)
                put("totalPushSizeBytes", stats.totalPushSizeBytes)
                put("lastUpdateTime", stats.lastUpdateTime)
                put("appVersion", stats.appVersion)
                put("appVersionCode", stats.appVersionCode)

                // 添加用户ID和设备ID
                val userId = getUserId()
                // A missing ID is sent as an empty string, so the userId key is always present.
                put("userId", userId ?: "")
                // The value depends on privacy consent; see getDeviceId.
                put("deviceId", getDeviceId())
            }.toString()
        } catch (e: Exception) {
            Logger.e(tag, "转换为JSON失败", e)
            "{}"
        }
    }

    /**
     * 从 JSON 字符串恢复统计数据
     */
    suspend fun fromJson(jsonString: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // A malformed string or any missing required key makes getLong/getInt/getString throw
            // JSONException before saveUsageStatistics, so the stored record stays as it was and
            // false is returned.
            val json = JSONObject(jsonString)

            // 字数不在 JSON 中，保留本地已存储的字数
            val stats = UsageStatistics(
                firstInstallTime = json.getLong("firstInstallTime"),
                totalPushCount = json.getInt("totalPushCount"),
                totalPushSizeBytes = json.getLong("totalPushSizeBytes"),
                totalPushWordCount = prefs.getLong(KEY_TOTAL_PUSH_WORD_COUNT, 0L),
                lastUpdateTime = json.getLong("lastUpdateTime"),
                appVersion = json.getString("appVersion"),
                appVersionCode = json.getInt("appVersionCode")
            )

            // The incoming counts replace the local ones rather than being added to them.
            saveUsageStatistics(stats)

            // 恢复用户ID
            if (json.has("userId") && !json.isNull("userId")) {
                // userId is written only when the key is present and not JSON null; otherwise the
                // local ID is kept.
                val userId = json.getString("userId")
                setUserId(userId)
            }

            // 更新同步时间
            setLastSyncTime(System.currentTimeMillis())

            // The sync time set just above is the device clock; callers may overwrite it right
            // after, as syncBidirectional does with the server's time.
            Logger.d(tag, "从JSON恢复统计数据成功")
            true
        } catch (e: Exception) {
            Logger.e(tag, "从JSON恢复统计数据失败", e)
            false
        }
    }

    /**
     * 同步到云端
     */
    suspend fun syncToCloud(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // Guards run in order (sync switch, then user ID, then the JSON), and any guard that
            // fails returns false before a network call is made.
            if (!isSyncEnabled()) {
                Logger.d(tag, "云端同步未启用")
                return@withContext false
            }

            val userId = getUserId()
            if (userId.isNullOrEmpty()) {
                Logger.w(tag, "用户ID为空，无法同步")
                return@withContext false
            }

            val jsonString = toJson()
            // Here "{}" means toJson itself failed, so nothing meaningful would be uploaded.
            if (jsonString == "{}") {
                Logger.w(tag, "本地统计数据为空，跳过同步")
                return@withContext false
            }

            // The upload sends the local snapshot; on success the local record is not changed,
            // only the sync time.
            val result = api.uploadStatistics(jsonString, userId)

            when (result) {
                is APIResult.Success -> {
                    val response = result.data
                    Logger.d(tag, "云端同步成功: ${response.message}")

                    // 保存同步时间
                    setLastSyncTime(response.syncTime)

                    true
                }
                is APIResult.Error -> {
                    Logger.e(tag, "云端同步失败: ${result.message}")
                    false
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, "云端同步异常", e)
            false
        }
    }

    /**
     * 从云端拉取数据
     */
    suspend fun syncFromCloud(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            if (!isSyncEnabled()) {
                Logger.d(tag, "云端同步未启用")
                return@withContext false
            }

            val userId = getUserId()
            if (userId.isNullOrEmpty()) {
                Logger.w(tag, "用户ID为空，无法同步")
                return@withContext false
            }

            // The downloaded string goes through fromJson, so the same required keys and overwrite
            // rules apply.
            val result = api.downloadStatistics(userId)

            when (result) {
                is APIResult.Success -> {
                    val jsonString = result.data

                    // 恢复本地数据
                    val success = fromJson(jsonString)
                    if (success) {
                        Logger.d(tag, "从云端拉取统计数据成功")
                        // fromJson has already set the sync time to now; this sets it again to a
                        // slightly later device time.
                        setLastSyncTime(System.currentTimeMillis())
                    } else {
                        Logger.e(tag, "从云端数据恢复统计失败")
                    }
                    success
                }
                is APIResult.Error -> {
                    Logger.e(tag, "从云端拉取失败: ${result.message}")
                    false
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, "云端拉取异常", e)
            false
        }
    }

    /**
     * 双向同步
     */
    suspend fun syncBidirectional(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            if (!isSyncEnabled()) {
                Logger.d(tag, "云端同步未启用")
                return@withContext false
            }

            val userId = getUserId()
            if (userId.isNullOrEmpty()) {
                Logger.w(tag, "用户ID为空，无法同步")
                return@withContext false
            }

            val localData = toJson()
            // The server gets the local snapshot and returns merged data; the local record is then
            // replaced by that merge, not combined with it again here.
            val result = api.syncStatistics(localData, userId)

            when (result) {
                is APIResult.Success -> {
                    val response = result.data

                    Logger.d(tag, "双向同步成功: ${response.message}")
                    // A conflict is only logged; the resolution is whatever the server has already
                    // applied to mergedStatistics.
                    if (response.hasConflict) {
                        Logger.w(tag, "检测到数据冲突，冲突解决方式: ${response.conflictResolution}")
                    }

                    // 使用合并后的数据更新本地
                    if (response.mergedStatistics.isNotEmpty()) {
                        val success = fromJson(response.mergedStatistics)
                        if (success) {
                            // Overwrites the device-clock time that fromJson just set with the
                            // server's syncTime.
                            setLastSyncTime(response.syncTime)
                            Logger.d(tag, "双向同步完成，本地数据已更新")
                            true
                        } else {
                            Logger.e(tag, "更新本地数据失败")
                            false
                        }
                    } else {
                        Logger.w(tag, "云端返回的合并数据为空")
                        false
                    }
                }
                is APIResult.Error -> {
                    Logger.e(tag, "双向同步失败: ${result.message}")
                    false
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, "双向同步异常", e)
            false
        }
    }

    /**
     * 重置所有统计数据
     */
    suspend fun resetStatistics() = withContext(Dispatchers.IO) {
        try {
            // Clears every key in the file, including the sync switch, user ID and last sync time,
            // so sync is off afterwards and the next getUsageStatistics creates a new initial
            // record.
            prefs.edit().clear().apply()
            Logger.d(tag, "重置所有统计数据")
        } catch (e: Exception) {
            Logger.e(tag, "重置统计数据失败", e)
        }
    }

    /**
     * 检查网络连接状态
     */
    suspend fun checkNetworkConnectivity(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // Any exception from the API is reported as no connectivity.
            api.checkNetworkConnectivity()
        } catch (e: Exception) {
            Logger.e(tag, "检查网络连接失败", e)
            false
        }
    }

    /**
     * 获取当前同步状态信息
     */
    fun getSyncStatus(): Map<String, Any> {
        // Not suspend, so it reads preferences on the calling thread; a lastSyncTime of 0 means
        // never synced and gets a fixed text instead of a date, while other values use
        // Date.toString() in the default time zone.
        val userId = getUserId()
        return mapOf(
            "isSyncEnabled" to isSyncEnabled(),
            "userId" to (userId ?: ""),
            "lastSyncTime" to getLastSyncTime(),
            "lastSyncTimeFormatted" to if (getLastSyncTime() > 0) Date(getLastSyncTime()).toString() else "从未同步"
        )
    }

    /**
     * 自动同步
     */
    suspend fun autoSync(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            if (!isSyncEnabled()) {
                Logger.d(tag, "云端同步未启用，跳过自动同步")
                return@withContext false
            }

            val userId = getUserId()
            if (userId.isNullOrEmpty()) {
                Logger.w(tag, "用户ID为空，无法自动同步")
                return@withContext false
            }

            // 检查网络连接
            if (!checkNetworkConnectivity()) {
                Logger.w(tag, "网络连接不可用，跳过自动同步")
                return@withContext false
            }

            // 执行双向同步
            Logger.d(tag, "开始自动双向同步")
            // Reached only after the connectivity check passes; syncBidirectional repeats the
            // switch and ID checks, and its Boolean is returned as the auto-sync result.
            syncBidirectional()
        } catch (e: Exception) {
            Logger.e(tag, "自动同步异常", e)
            false
        }
    }

    /**
     * 获取设备ID
     */
    private fun getDeviceId(): String {
        // 检查用户是否已同意隐私政策
        if (!PrivacyPolicyManager.hasAgreedPrivacy(context)) {
            // Without consent the fixed value anonymous_device is sent as deviceId, and ANDROID_ID
            // is never read.
            Logger.w(tag, "⚠️ 用户未同意隐私政策，返回匿名设备ID")
            return "anonymous_device"
        }

        // ANDROID_ID is read only after consent; if the platform returns null, unknown_device is
        // used instead.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device"
    }
}
