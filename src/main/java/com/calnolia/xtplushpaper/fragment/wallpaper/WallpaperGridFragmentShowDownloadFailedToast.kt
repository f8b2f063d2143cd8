/*
 * Shows the download-failed toast, but does nothing if the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import com.calnolia.xtplushpaper.R

internal fun WallpaperGridFragment.showDownloadFailedToast() {
    if (!isAdded) return
    showToastRes(R.string.wallpaper_grid_download_failed)
}
