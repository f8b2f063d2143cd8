/*
 * Enum of wallpaper output formats, each pairing the key saved in settings and a storage suffix
 * with string and array resource ids for its title, description, detail and usage scenarios.
 * fromStorageKey turns a saved key back into an entry.
 */
package com.calnolia.xtplushpaper.wallpaper

import com.calnolia.xtplushpaper.R

enum class WallpaperOutputFormat(
    val storageKey: String,
    val storageSuffix: String,
    val titleRes: Int,
    val descriptionRes: Int,
    val detailRes: Int,
    val usageScenariosRes: Int
) {
    FS(
        storageKey = "fs",
        storageSuffix = "fs",
        titleRes = R.string.wallpaper_format_name_fs,
        descriptionRes = R.string.wallpaper_format_desc_fs,
        detailRes = R.string.wallpaper_format_desc_fs,
        usageScenariosRes = R.array.wallpaper_format_usage_scenarios_fs
    ),
    /**
     * Key and suffix differ here ("none" against "bw"), so code must not treat one as the other.
     */
    NONE(
        storageKey = "none",
        storageSuffix = "bw",
        titleRes = R.string.wallpaper_format_name_none,
        descriptionRes = R.string.wallpaper_format_desc_none,
        detailRes = R.string.wallpaper_format_desc_none,
        usageScenariosRes = R.array.wallpaper_format_usage_scenarios_none
    ),
    XTG(
        storageKey = "xtg",
        storageSuffix = "xtg",
        titleRes = R.string.wallpaper_format_name_xtg,
        descriptionRes = R.string.wallpaper_format_desc_xtg,
        detailRes = R.string.wallpaper_format_desc_xtg,
        usageScenariosRes = R.array.wallpaper_format_usage_scenarios_xtg
    ),
    XTH(
        storageKey = "xth",
        storageSuffix = "xth",
        titleRes = R.string.wallpaper_format_name_xth,
        descriptionRes = R.string.wallpaper_format_desc_xth,
        detailRes = R.string.wallpaper_format_desc_xth,
        usageScenariosRes = R.array.wallpaper_format_usage_scenarios_xth
    );

    companion object {
        /**
         * XTH is the default choice, while NONE is what unknown saved keys resolve to.
         */
        fun default(): WallpaperOutputFormat = XTH

        fun fallback(): WallpaperOutputFormat = NONE

        fun fromStorageKey(key: String?): WallpaperOutputFormat {
            // Matching is exact and case-sensitive: "xtg" gives XTG, but "XTG", null or any
            // unlisted key gives NONE.
            return entries.find { it.storageKey == key } ?: fallback()
        }
    }
}
