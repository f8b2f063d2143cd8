/*
 * Stores format choices in a private SharedPreferences file: one default output format for single
 * wallpapers and a set of enabled formats for batch generation. Formats are saved by their
 * storageKey and read back through WallpaperOutputFormat.fromStorageKey. Every saveEnabledFormats
 * call also sets a has_set_formats flag, which lets the two readers tell first use apart from a
 * selection the user cleared. Before any save, both readers return only XTH. After a save, an
 * empty stored set makes getEnabledFormats fall back to XTH, while getUserSelectedFormats returns
 * an empty set.
 */
package com.calnolia.xtplushpaper.wallpaper

import android.content.Context
import android.content.SharedPreferences
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 壁纸格式偏好设置管理器
 * 用于保存和读取用户选择的壁纸格式偏好
 */
class WallpaperFormatPreference(context: Context) {

    companion object {
        private const val PREFS_NAME = "wallpaper_format_pref"
        private const val KEY_DEFAULT_FORMAT = "default_format"
        private const val KEY_ENABLED_FORMATS = "enabled_formats"
        private const val KEY_HAS_SET_FORMATS = "has_set_formats"  // 是否已设置格式选项（用于区分首次使用和取消所有选项）
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val tag = "WallpaperFormatPref"

    /**
     * 保存默认格式（用于单个壁纸）
     */
    fun saveDefaultFormat(format: WallpaperOutputFormat) {
        // apply() writes asynchronously, unlike the synchronous commit used for the enabled set.
        prefs.edit().putString(KEY_DEFAULT_FORMAT, format.storageKey).apply()
    }

    /**
     * 获取默认格式
     */
    fun getDefaultFormat(): WallpaperOutputFormat {
        // When nothing has been saved, the stored key defaults to the storageKey of
        // WallpaperOutputFormat.default(), so the result is that default format.
        val key = prefs.getString(KEY_DEFAULT_FORMAT, WallpaperOutputFormat.default().storageKey)
        return WallpaperOutputFormat.fromStorageKey(key)
    }

    /**
     * 保存启用的格式列表（用于批量生成）
     */
    fun saveEnabledFormats(formats: Set<WallpaperOutputFormat>) {
        // toSet removes any duplicate storage keys before they are written as a string set.
        val keys = formats.map { it.storageKey }.toSet()

        Logger.d(tag, "💾 saveEnabledFormats() 开始保存")
        Logger.d(tag, "  - formats=${formats.map { it.name }}")
        Logger.d(tag, "  - formatKeys=$keys")

        // Both values go into one editor and one commit, so the flag becomes true even when
        // formats is empty; the readers treat that empty-but-set state as a cleared selection.
        // commit() returns whether the write succeeded, which decides the branch below.
        val success = prefs.edit()
            .putStringSet(KEY_ENABLED_FORMATS, keys)
            .putBoolean(KEY_HAS_SET_FORMATS, true)  // 标记已设置格式选项
            .commit()  // 使用 commit() 同步保存

        if (success) {
            Logger.d(tag, "  ✅ 保存成功")

            // 验证保存结果
            val savedKeys = prefs.getStringSet(KEY_ENABLED_FORMATS, null)
            val hasSetFormats = prefs.getBoolean(KEY_HAS_SET_FORMATS, false)
            Logger.d(tag, "  🔍 验证保存结果: hasSetFormats=$hasSetFormats, savedKeys=$savedKeys")
        } else {
            Logger.e(tag, "  ❌ 保存失败！")
        }
    }

    /**
     * 获取启用的格式列表（用于批量生成）
     * 容错机制：
     * 1. 首次使用（hasSetFormats=false）：返回默认格式 XTH
     * 2. 用户选择过格式（hasSetFormats=true, enabledKeys有值）：返回用户选择
     * 3. 用户未选择格式（hasSetFormats=true, enabledKeys为空）：返回默认格式 XTH
     */
    fun getEnabledFormats(): Set<WallpaperOutputFormat> {
        val hasSetFormats = prefs.getBoolean(KEY_HAS_SET_FORMATS, false)
        val enabledKeys = prefs.getStringSet(KEY_ENABLED_FORMATS, null)

        Logger.d(tag, "🔍 getEnabledFormats() 开始读取")
        Logger.d(tag, "  - hasSetFormats=$hasSetFormats")
        Logger.d(tag, "  - enabledKeys=$enabledKeys (size=${enabledKeys?.size ?: 0})")

        // 首次使用，返回默认格式XTH
        if (!hasSetFormats) {
            // Before any save, XTH is returned even if a default format was saved, because the
            // default format key is not consulted here.
            Logger.d(tag, "  ✅ 首次使用，返回默认格式: XTH")
            return setOf(WallpaperOutputFormat.XTH)
        }

        // 用户已设置过格式
        if (enabledKeys != null && enabledKeys.isNotEmpty()) {
            // 用户选择了一个或多个格式，返回它们
            val formats = enabledKeys.mapNotNull { WallpaperOutputFormat.fromStorageKey(it) }.toSet()
            Logger.d(tag, "  ✅ 返回用户选择的格式: ${formats.map { it.name }}")
            return formats
        } else {
            // 用户未选择任何格式（enabledKeys为空），返回默认格式XTH
            Logger.d(tag, "  ⚠️ 用户未选择格式，返回默认格式: XTH")
            // Covers a stored empty set, or a missing key while the flag is set, so in this branch
            // batch generation gets XTH instead of nothing.
            return setOf(WallpaperOutputFormat.XTH)
        }
    }

    /**
     * 获取用户实际选择的格式（原始状态，不使用默认值）
     * 用于UI显示：哪些复选框应该被选中
     *
     * @return 用户实际选择的格式集合，可能为空集合（表示未选择任何项）
     */
    fun getUserSelectedFormats(): Set<WallpaperOutputFormat> {
        val hasSetFormats = prefs.getBoolean(KEY_HAS_SET_FORMATS, false)
        val enabledKeys = prefs.getStringSet(KEY_ENABLED_FORMATS, null)

        Logger.d(tag, "🔍 getUserSelectedFormats() 开始读取")
        Logger.d(tag, "  - hasSetFormats=$hasSetFormats")
        Logger.d(tag, "  - enabledKeys=$enabledKeys (size=${enabledKeys?.size ?: 0})")

        // 首次使用，返回默认格式XTH（UI需要显示XTH被选中）
        if (!hasSetFormats) {
            Logger.d(tag, "  ✅ 首次使用，返回XTH（UI显示选中）")
            return setOf(WallpaperOutputFormat.XTH)
        }

        // 用户已设置过格式
        if (enabledKeys != null && enabledKeys.isNotEmpty()) {
            // 用户选择了一个或多个格式，返回它们
            val formats = enabledKeys.mapNotNull { WallpaperOutputFormat.fromStorageKey(it) }.toSet()
            Logger.d(tag, "  ✅ 返回用户选择的格式: ${formats.map { it.name }}")
            return formats
        } else {
            // 用户取消了所有操作（enabledKeys为空），返回空集合
            Logger.d(tag, "  ✅ 用户取消所有项，返回空集合（UI不显示选中）")
            // Unlike getEnabledFormats, a cleared selection comes back empty here so that no
            // checkbox is shown as checked.
            return setOf()
        }
    }
}
