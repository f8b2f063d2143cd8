/*
 * Counts how often a Wi-Fi connection tip has been shown and stores that count in
 * SharedPreferences, so the tip stops after ten showings even across app restarts. A single
 * process-wide instance is built from the application context. Callers ask shouldShowTip before
 * showing the tip and call recordTipShown afterwards. The first increment also stores the
 * first-show time, and resetTipCount wipes both values.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.calnolia.xtplushpaper.utils.Logger

/**
 * Wi-Fi 连接提示次数管理器
 * 使用 SharedPreferences 持久化存储提示显示次数
 */
class WiFiConnectionTipManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "wifi_connection_tip_prefs",
        Context.MODE_PRIVATE
    )

    companion object {
        private const val TAG = "WiFiConnectionTipManager"
        private const val KEY_TIP_COUNT = "tip_count"
        private const val KEY_FIRST_SHOW_TIME = "first_show_time"
        private const val MAX_TIP_COUNT = 10
        private const val PREFS_NAME = "wifi_connection_tip_prefs"

        // Volatile together with the synchronized second null check in getInstance means only one
        // instance is ever created and published to all threads.
        @Volatile
        private var instance: WiFiConnectionTipManager? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): WiFiConnectionTipManager {
            return instance ?: synchronized(this) {
                // Using the application context means the singleton does not keep an Activity
                // alive.
                instance ?: WiFiConnectionTipManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * 检查是否应该显示提示
     * @return 是否应该显示提示
     */
    fun shouldShowTip(): Boolean {
        val tipCount = prefs.getInt(KEY_TIP_COUNT, 0)
        // With a count of 9 the tip is still shown, and the showing recorded after that makes 10,
        // which ends further tips.
        val shouldShow = tipCount < MAX_TIP_COUNT
        Logger.d(TAG, "提示次数: $tipCount/$MAX_TIP_COUNT, 是否显示: $shouldShow")
        return shouldShow
    }

    /**
     * 记录提示显示次数
     */
    fun recordTipShown() {
        val currentCount = prefs.getInt(KEY_TIP_COUNT, 0)
        val newCount = currentCount + 1

        prefs.edit().apply {
            putInt(KEY_TIP_COUNT, newCount)
            // The time is stamped only on the 0 → 1 step, so after a reset the next showing
            // records a new first time.
            if (currentCount == 0) {
                // 记录首次显示时间
                putLong(KEY_FIRST_SHOW_TIME, System.currentTimeMillis())
            }
            apply()
        }

        Logger.d(TAG, "记录提示: 第 $newCount 次")
    }

    /**
     * 获取已显示次数
     */
    fun getTipCount(): Int {
        return prefs.getInt(KEY_TIP_COUNT, 0)
    }

    /**
     * 获取剩余显示次数
     */
    fun getRemainingTipCount(): Int {
        val tipCount = getTipCount()
        // The result is clamped at zero, so a stored count of 12 gives 0 rather than -2.
        return maxOf(0, MAX_TIP_COUNT - tipCount)
    }

    /**
     * 重置提示计数
     */
    fun resetTipCount() {
        prefs.edit().apply {
            // clear() empties the whole preference file, removing the count and the first-show
            // time together.
            clear()
            apply()
        }
        Logger.d(TAG, "重置提示计数")
    }

    /**
     * 获取首次显示时间
     */
    fun getFirstShowTime(): Long {
        // A result of 0 means no tip has been recorded since install or since the last reset.
        return prefs.getLong(KEY_FIRST_SHOW_TIME, 0)
    }
}
