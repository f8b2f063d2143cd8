/*
 * Loads a remote image into an ImageView, consulting an optional ImageCacheManager before falling
 * back to an HTTP download. loadImage runs on the main dispatcher and shows the placeholder first.
 * It then tries the cache and otherwise hands the URL to downloadImage, which does the network and
 * decode work on the IO dispatcher. A successful download is stored back into the cache before it
 * is displayed. Failures are only logged and leave whatever the view already shows.
 */
package com.calnolia.xtplushpaper.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ImageLoader {
    private const val TAG = "ImageLoader"

    /**
     * 加载图片到ImageView，支持缓存
     * 
     * @param imageView ImageView实例
     * @param imageUrl 图片URL
     * @param cacheManager 缓存管理器（可选）
     * @param placeholderResId 占位图资源ID（可选）
     */
    fun loadImage(
        imageView: ImageView,
        imageUrl: String?,
        cacheManager: ImageCacheManager? = null,
        placeholderResId: Int? = null
    ) {
        // A null or blank URL returns at once without starting a coroutine: the view gets the
        // placeholder if one is given and is otherwise left unchanged.
        if (imageUrl.isNullOrBlank()) {
            placeholderResId?.let { imageView.setImageResource(it) }
            return
        }

        // 在协程中异步加载图片
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 如果设置了占位图，先显示占位图
                placeholderResId?.let { imageView.setImageResource(it) }

                // 先尝试从缓存加载
                val cachedBitmap = cacheManager?.getCachedImage(imageUrl)
                // A cache hit returns early, so there is no network request and the bitmap is not
                // cached again.
                if (cachedBitmap != null) {
                    imageView.setImageBitmap(cachedBitmap)
                    Logger.d(TAG, "使用缓存图片: $imageUrl")
                    return@launch
                }

                // 缓存未命中，从网络下载
                val bitmap = withContext(Dispatchers.IO) {
                    downloadImage(imageUrl)
                }

                // A null result covers a non-200 status, bytes that cannot be decoded and any
                // exception inside downloadImage, because that method catches its own errors.
                if (bitmap != null) {
                    // 缓存图片（如果缓存管理器可用）
                    cacheManager?.cacheImage(imageUrl, bitmap)
                    // 显示图片
                    imageView.setImageBitmap(bitmap)
                    Logger.d(TAG, "加载网络图片成功: $imageUrl")
                } else {
                    Logger.w(TAG, "加载网络图片失败: $imageUrl")
                    // 保持占位图（如果已设置）
                }
            } catch (e: Exception) {
                // This catch handles exceptions thrown by the cache manager or the view calls in
                // this coroutine.
                Logger.e(TAG, "加载图片异常: $imageUrl", e)
                // 保持占位图（如果已设置）
            }
        }
    }

    /**
     * 从网络下载图片
     */
    private suspend fun downloadImage(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, so a connect or read that stalls for 10 seconds
            // throws and is turned into a null result below.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            connection.connect()
            try {

            // Only a 200 response is decoded; every other status is logged and gives null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream: InputStream = connection.inputStream
                // decodeStream returns null when the bytes are not a decodable image, and that
                // null passes through as the result.
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                inputStream.close()
                connection.disconnect()
                bitmap
            } else {
                Logger.e(TAG, "下载图片失败，HTTP状态码: ${connection.responseCode}")
                connection.disconnect()
                null
            }
            } finally {
                // The finally block runs on both the success and the error branch.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Logger.e(TAG, "下载图片异常: $imageUrl", e)
            null
        }
    }
}
