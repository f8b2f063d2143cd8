/*
 * Writes a debug log line with the downloaded and total byte counts.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import com.calnolia.xtplushpaper.utils.Logger

internal fun logDownloadProgress(downloaded: Long, total: Long, newBytes: Long) {
    Logger.d("WallpaperGridFragment", "下载进度: $downloaded / $total")
}
