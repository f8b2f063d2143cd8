/*
 * Stores one "auto-open after import" flag for each file source in the "user_settings" preferences
 * and decides whether a newly obtained file should open by itself. Each flag reads as false until
 * it is set. shouldAutoOpenFile first asks AuthManager whether a user is logged in, and returns
 * false without reading any flag if not. Otherwise it maps the FileSource to its flag, sends some
 * sources to a shared flag and hard-codes others to false. resetToDefaults wipes the file so every
 * flag reads false again.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 用户设置管理器
 * 注意：以下设置仅对已登录用户生效，未登录用户不会自动打开文件
 * - 自动打开文件设置
 */
class UserSettingsManager(private val context: Context) {
    
    private val tag = "UserSettingsManager"
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The AuthManager is obtained once at construction and consulted on every shouldAutoOpenFile
     * call.
     */
    private val authManager = AuthManager.getInstance(context)
    
    companion object {
        private const val PREFS_NAME = "user_settings"
        
        // 自动打开文件设置键
        private const val KEY_AUTO_OPEN_DISCOVERY = "auto_open_discovery"
        private const val KEY_AUTO_OPEN_ASK_READ = "auto_open_ask_read"
        private const val KEY_AUTO_OPEN_WEB_IMPORT = "auto_open_web_import"
        private const val KEY_AUTO_OPEN_AUDIO_IMPORT = "auto_open_audio_import"
        private const val KEY_AUTO_OPEN_FILE_IMPORT = "auto_open_file_import"
        private const val KEY_AUTO_OPEN_CLIPBOARD_IMPORT = "auto_open_clipboard_import"
        private const val KEY_AUTO_OPEN_IMAGE_IMPORT = "auto_open_image_import"
        
        // 默认值
        private const val DEFAULT_AUTO_OPEN = false
    }
    
    /**
     * 是否在发现页获取文件后自动打开
     */
    var autoOpenAfterDiscovery: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_DISCOVERY, DEFAULT_AUTO_OPEN)
        set(value) {
            // apply() writes to disk asynchronously, but the new value is returned by the getter
            // right away.
            prefs.edit().putBoolean(KEY_AUTO_OPEN_DISCOVERY, value).apply()
            Logger.d(tag, "设置发现页自动打开: $value")
        }
    
    /**
     * 是否在问读后自动打开
     */
    var autoOpenAfterAskRead: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_ASK_READ, DEFAULT_AUTO_OPEN)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_OPEN_ASK_READ, value).apply()
            Logger.d(tag, "设置问读自动打开: $value")
        }
    
    /**
     * 是否在网页导入后自动打开
     */
    var autoOpenAfterWebImport: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_WEB_IMPORT, DEFAULT_AUTO_OPEN)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_OPEN_WEB_IMPORT, value).apply()
            Logger.d(tag, "设置网页导入自动打开: $value")
        }
    
    /**
     * 是否在音频导入后自动打开
     */
    var autoOpenAfterAudioImport: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_AUDIO_IMPORT, DEFAULT_AUTO_OPEN)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_OPEN_AUDIO_IMPORT, value).apply()
            Logger.d(tag, "设置音频导入自动打开: $value")
        }
    
    /**
     * 是否在文件导入后自动打开
     */
    var autoOpenAfterFileImport: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_FILE_IMPORT, DEFAULT_AUTO_OPEN)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_OPEN_FILE_IMPORT, value).apply()
            Logger.d(tag, "设置文件导入自动打开: $value")
        }
    
    /**
     * 是否在剪贴板导入后自动打开
     */
    var autoOpenAfterClipboardImport: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_CLIPBOARD_IMPORT, DEFAULT_AUTO_OPEN)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_OPEN_CLIPBOARD_IMPORT, value).apply()
            Logger.d(tag, "设置剪贴板导入自动打开: $value")
        }
    
    /**
     * 是否在图片导入后自动打开
     */
    var autoOpenAfterImageImport: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN_IMAGE_IMPORT, DEFAULT_AUTO_OPEN)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_OPEN_IMAGE_IMPORT, value).apply()
            Logger.d(tag, "设置图片导入自动打开: $value")
        }
    
    /**
     * 检查是否应该自动打开文件
     * 注意：只有已登录用户才会使用用户自定义设置，未登录用户不自动打开
     * @param source 文件来源
     * @return 是否应该自动打开
     */
    fun shouldAutoOpenFile(source: FileSource): Boolean {
        // 未登录用户不自动打开文件
        if (!authManager.isLoggedIn()) {
            // Returning here means stored true values have no effect while the user is logged out.
            Logger.d(tag, "用户未登录，不允许自动打开文件")
            return false
        }
        
        // The when has no else branch, so adding a FileSource constant will not compile until it
        // is mapped here. HOT_NEWS_IMPORT shares the discovery flag: with autoOpenAfterDiscovery
        // set to true, both DISCOVERY and HOT_NEWS_IMPORT return true.
        val settingValue = when (source) {
            FileSource.DISCOVERY -> autoOpenAfterDiscovery
            FileSource.HOT_NEWS_IMPORT -> autoOpenAfterDiscovery
            FileSource.ASK_READ -> autoOpenAfterAskRead
            FileSource.WEB_IMPORT -> autoOpenAfterWebImport
            FileSource.AUDIO_IMPORT -> autoOpenAfterAudioImport
            FileSource.FILE_IMPORT -> autoOpenAfterFileImport
            FileSource.CLIPBOARD_IMPORT -> autoOpenAfterClipboardImport
            FileSource.IMAGE_IMPORT -> autoOpenAfterImageImport
            // These four sources have no preference key, so they never auto-open whatever the user
            // has set.
            FileSource.WORD_CARD -> false
            FileSource.MANUAL_PUSH -> false
            FileSource.WALLPAPER_LIBRARY -> false
            FileSource.CLOUD_TASK -> false
        }
        
        // "已登录: true" is fixed text, because this line is reached only after the login check has
        // passed.
        Logger.d(tag, "自动打开检查 - 来源: $source, 用户设置: $settingValue, 已登录: true")
        return settingValue
    }
    
    /**
     * 重置所有设置到默认值
     */
    fun resetToDefaults() {
        // clear() removes every key in this preferences file, so all seven getters return
        // DEFAULT_AUTO_OPEN (false) afterwards.
        prefs.edit().clear().apply()
        Logger.d(tag, "重置所有设置到默认值")
    }
    
    /**
     * 获取设置摘要信息
     */
    fun getSettingsSummary(): Map<String, Boolean> {
        // The keys are display labels, and mapOf keeps their insertion order. HOT_NEWS_IMPORT has
        // no entry because it reuses the discovery flag.
        return mapOf(
            "发现页自动打开" to autoOpenAfterDiscovery,
            "问读自动打开" to autoOpenAfterAskRead,
            "网页导入自动打开" to autoOpenAfterWebImport,
            "音频导入自动打开" to autoOpenAfterAudioImport,
            "文件导入自动打开" to autoOpenAfterFileImport,
            "剪贴板导入自动打开" to autoOpenAfterClipboardImport,
            "图片导入自动打开" to autoOpenAfterImageImport
        )
    }
    
    /**
     * 文件来源枚举
     */
    enum class FileSource {
        /**
         * Each constant here must have a branch in shouldAutoOpenFile, because the when there is
         * exhaustive.
         */
        DISCOVERY,
        HOT_NEWS_IMPORT,
        ASK_READ,
        WEB_IMPORT,
        AUDIO_IMPORT,
        FILE_IMPORT,
        CLIPBOARD_IMPORT,
        IMAGE_IMPORT,
        WORD_CARD,
        MANUAL_PUSH,
        WALLPAPER_LIBRARY,
        CLOUD_TASK
    }
}
