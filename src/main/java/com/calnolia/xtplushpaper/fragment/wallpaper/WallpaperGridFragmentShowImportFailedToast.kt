/*
 * Shows the import-failed toast with the exception's message as its format argument, unless the
 * fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import com.calnolia.xtplushpaper.R

internal fun WallpaperGridFragment.showImportFailedToast(e: Exception) {
    if (!isAdded) return
    // A null message falls back to the empty_string resource.
    val detail = e.message ?: getString(R.string.empty_string)
    showToastRes(
        R.string.wallpaper_grid_import_failed,
        detail
    )
}
