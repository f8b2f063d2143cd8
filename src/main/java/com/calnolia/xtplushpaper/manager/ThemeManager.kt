/*
 * Keeps the app's theme choice in private shared preferences and turns it into activity styles,
 * sheet styles, a display name and an icon. Every reader calls getCurrentTheme, so setTheme and
 * toggleTheme affect all later lookups. Any stored value other than "light" or "dark" maps to the
 * light resources, and a missing value reads as "light".
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences

import androidx.appcompat.app.AppCompatActivity

import com.calnolia.xtplushpaper.R

/**
 * Theme manager for dark/light mode.
 */
class ThemeManager private constructor(context: Context) {

    companion object {
        const val THEME_DEFAULT = "light"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        @Volatile
        private var instance: ThemeManager? = null

        /**
         * Uses double-checked locking on the volatile field so only one instance is built. It
         * keeps the application context, not the caller's context, so no activity is held by the
         * singleton.
         */
        fun getInstance(context: Context): ThemeManager {
            return instance ?: synchronized(this) {
                instance ?: ThemeManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    fun getCurrentTheme(): String {
        // The elvis fallback guards against a null stored string.
        return prefs.getString("app_theme", THEME_DEFAULT) ?: THEME_DEFAULT
    }

    fun setTheme(theme: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getCurrentTheme already sees the new value.
        prefs.edit().putString("app_theme", theme).apply()
    }

    fun toggleTheme(): String {
        val currentTheme = getCurrentTheme()
        // Only an exact "light" switches to dark; "dark" or any unknown value becomes light.
        val newTheme = if (currentTheme == THEME_LIGHT) THEME_DARK else THEME_LIGHT
        setTheme(newTheme)
        return newTheme
    }

    fun isDarkMode(): Boolean = getCurrentTheme() == THEME_DARK

    /**
     * The JVM names keep these property getters from clashing with the same-named functions
     * isDarkMode() and getCurrentTheme().
     */
    @get:JvmName("isDarkModeValue")
    val isDarkMode: Boolean
        get() = isDarkMode()

    @get:JvmName("currentThemeValue")
    val currentTheme: String
        get() = getCurrentTheme()

    @get:JvmName("registerSheetThemeResIdValue")
    val registerSheetThemeResId: Int
        get() = getRegisterSheetThemeResId()

    /**
     * Activity.setTheme affects only views inflated after the call.
     */
    fun applyTheme(activity: AppCompatActivity) {
        val theme = getCurrentTheme()
        when (theme) {
            THEME_LIGHT -> activity.setTheme(R.style.Theme_XtPlusHPaper_Watch_Light)
            THEME_DARK -> activity.setTheme(R.style.Theme_XtPlusHPaper_Watch_Dark)
            else -> activity.setTheme(R.style.Theme_XtPlusHPaper_Watch_Light)
        }
    }

    fun getThemeResId(): Int {
        return when (getCurrentTheme()) {
            THEME_LIGHT -> R.style.Theme_XtPlusHPaper_Watch_Light
            THEME_DARK -> R.style.Theme_XtPlusHPaper_Watch_Dark
            else -> R.style.Theme_XtPlusHPaper_Watch_Light
        }
    }

    fun getRegisterSheetThemeResId(): Int {
        return if (getCurrentTheme() == THEME_DARK) {
            R.style.Theme_XtPlusHPaper_RegisterSheet_Dark
        } else {
            R.style.Theme_XtPlusHPaper_RegisterBottomSheet
        }
    }

    fun getRegionSelectionThemeResId(): Int {
        return if (getCurrentTheme() == THEME_DARK) {
            R.style.Theme_XtPlusHPaper_RegionSelection_Dark
        } else {
            R.style.Theme_XtPlusHPaper_RegionSelection_Light
        }
    }

    fun getBookstoreThemeResId(): Int {
        return when (getCurrentTheme()) {
            THEME_LIGHT -> R.style.Theme_XtPlusHPaper_Bookstore_Light
            THEME_DARK -> R.style.Theme_XtPlusHPaper_Bookstore_Dark
            else -> R.style.Theme_XtPlusHPaper_Bookstore_Light
        }
    }

    fun getThemeDisplayName(context: Context): String {
        return when (getCurrentTheme()) {
            THEME_LIGHT -> context.getString(R.string.settings_theme_light)
            THEME_DARK -> context.getString(R.string.settings_theme_dark)
            else -> context.getString(R.string.settings_theme_light)
        }
    }

    fun getThemeIcon(): String {
        return when (getCurrentTheme()) {
            // The escapes encode the emoji shown in the trailing comments.
            THEME_LIGHT -> "\u2600\uFE0F" // ☀️
            THEME_DARK -> "\uD83C\uDF19" // 🌙
            else -> "\u2600\uFE0F"
        }
    }
}
