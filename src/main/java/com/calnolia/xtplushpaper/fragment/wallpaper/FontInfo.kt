/*
 * Holds a font's name, display name and Typeface, marked system font by default.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Typeface

data class FontInfo(
    val name: String,
    val displayName: String,
    val typeface: Typeface,
    val isSystemFont: Boolean = true
)
