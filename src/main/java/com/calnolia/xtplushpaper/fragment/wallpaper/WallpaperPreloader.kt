/*
 * Downloads each wallpaper's preview in list order and stores the decoded bitmap in the fragment's
 * image cache, skipping URLs already cached or marked as downloading. The downloading mark is set
 * before a download and always cleared afterwards.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.BitmapFactory
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperItem

class WallpaperPreloader(
    private val wallpapers: List<WallpaperItem>,
    private val fragment: WallpaperGridFragment,
) {
    /**
     * 开始预加载
     */
    suspend fun preload() {
        // return@forEach only moves on to the next wallpaper; it does not end preload.
        wallpapers.forEach { wallpaper ->
            val url = wallpaper.getPreviewUrl()

            try {
                val cached = fragment.imageCacheManager.getCachedImage(url)
                if (cached != null) {
                    Logger.d("WallpaperGridFragment", "✅ 预加载命中缓存: ${wallpaper.filename}")
                    return@forEach
                }

                // 检查是否正在下载
                if (fragment.imageCacheManager.isDownloading(url)) {
                    return@forEach
                }

                // 标记为正在下载
                fragment.imageCacheManager.markDownloading(url)

                // This inner try ensures markDownloadComplete runs even when the download or
                // decode throws; the exception then reaches the outer catch.
                try {
                    // 异步下载
                    val data = NetworkManager.downloadFile(url)
                    if (data != null) {
                        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                        // A null bitmap means undecodable bytes: nothing is cached and nothing is
                        // logged.
                        if (bitmap != null) {
                            // 缓存图片
                            fragment.imageCacheManager.cacheImage(url, bitmap)
                            Logger.d("WallpaperGridFragment", "✅ 预加载成功: ${wallpaper.filename}")
                        }
                    }
                } finally {
                    // 标记下载完成
                    fragment.imageCacheManager.markDownloadComplete(url)
                }

            } catch (e: Exception) {
                // Failures are logged per item and do not stop the remaining wallpapers.
                Logger.e("WallpaperGridFragment", "预加载失败: ${wallpaper.filename}", e)
            }
        }

        Logger.d("WallpaperGridFragment", "✅ 预加载完成")
    }
}
