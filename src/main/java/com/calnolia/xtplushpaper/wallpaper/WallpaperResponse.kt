/*
 * Parsed listing for one category: success flag, total count and wallpaper items.
 */
package com.calnolia.xtplushpaper.wallpaper

data class WallpaperResponse(
    val category: String,
    val success: Boolean,
    val total: Int,
    val wallpapers: List<WallpaperItem>
)
