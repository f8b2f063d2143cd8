/*
 * Passes the local Uri straight to startSquareCrop without further checks.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.net.Uri

/**
 * 壁纸已下载到本地后，对该本地 Uri 启动方形裁剪。
 */
internal fun WallpaperGridFragment.cropDownloadedWallpaper(localUri: Uri) {
    startSquareCrop(localUri)
}
