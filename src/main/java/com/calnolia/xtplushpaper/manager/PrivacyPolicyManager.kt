/*
 * Records whether the user accepted the privacy policy, when they did, and which version, in a
 * private SharedPreferences file that is fetched fresh on every call. setPrivacyAgreed writes
 * these fields in one edit. clearPrivacyAgreed wipes the file, after which the getters fall back
 * to false, 0 and null.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 隐私政策管理器
 * 负责管理用户隐私政策同意状态的持久化存储
 */
object PrivacyPolicyManager {
    
    private const val TAG = "PrivacyPolicyManager"
    private const val PREFS_NAME = "privacy_policy_prefs"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    private const val KEY_PRIVACY_AGREED_TIME = "privacy_agreed_time"
    private const val KEY_PRIVACY_VERSION = "privacy_version"
    
    /**
     * 获取SharedPreferences实例
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 检查用户是否已同意隐私政策
     */
    fun hasAgreedPrivacy(context: Context): Boolean {
        val agreed = getPrefs(context).getBoolean(KEY_PRIVACY_AGREED, false)
        Logger.d(TAG, "隐私政策同意状态: $agreed")
        return agreed
    }
    
    /**
     * 设置用户已同意隐私政策
     * @param context 上下文
     * @param version 隐私政策版本（可选）
     */
    fun setPrivacyAgreed(context: Context, version: String? = null) {
        val prefs = getPrefs(context)
        prefs.edit {
            putBoolean(KEY_PRIVACY_AGREED, true)
                .putLong(KEY_PRIVACY_AGREED_TIME, System.currentTimeMillis())
                .also { editor ->
                    version?.let { editor.putString(KEY_PRIVACY_VERSION, it) }
                }
        }
        Logger.d(TAG, "✅ 用户已同意隐私政策，版本: $version")
    }
    
    /**
     * 获取隐私政策同意时间
     * @param context 上下文
     * @return 同意时间戳，如果未同意返回0
     */
    fun getPrivacyAgreedTime(context: Context): Long {
        // The value is milliseconds from System.currentTimeMillis at agreement time, and 0 means
        // no agreement is recorded.
        return getPrefs(context).getLong(KEY_PRIVACY_AGREED_TIME, 0)
    }
    
    /**
     * 获取已同意的隐私政策版本
     * @param context 上下文
     * @return 版本号，如果未设置返回null
     */
    fun getAgreedPrivacyVersion(context: Context): String? {
        return getPrefs(context).getString(KEY_PRIVACY_VERSION, null)
    }
    
    /**
     * 清除隐私政策同意状态
     */
    fun clearPrivacyAgreed(context: Context) {
        // clear() removes every key in this prefs file, not only the agreed flag.
        getPrefs(context).edit().clear().apply()
        Logger.d(TAG, "🗑️ 隐私政策同意状态已清除")
    }
    
}
