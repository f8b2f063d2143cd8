/*
 * Keeps decoded bitmaps in a memory LRU and PNG copies on disk, keyed by URL, and can fetch a
 * missing image in the background. getCachedImage checks memory first, then disk, and copies any
 * disk hit into memory. cacheImage writes to both. preloadImage adds the URL to the downloading
 * set, downloads and caches on the IO dispatcher, and removes the mark when it finishes.
 * memoryCache and downloading live in the companion, so every instance shares them.
 */
package com.calnolia.xtplushpaper.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 图片缓存：所有实例共用一个内存 LRU，另在 cacheDir/image_cache 中按 URL 的 MD5 存 PNG 文件；
 * 并记录正在下载的 URL，避免同一张图重复下载。
 */
class ImageCacheManager(context: Context) {

    companion object {
        private const val TAG = "ImageCacheManager"
        /**
         * The capacity is an eighth of the max heap in KiB, and sizeOf also counts KiB, so the
         * units match; a 256 MiB heap gives 32768 KiB, about 32 MiB of bitmaps.
         */
        private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
        }
        private val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val cacheDir = File(context.cacheDir, "image_cache").apply { mkdirs() }

    /**
     * The name is the 32-character lowercase hex MD5 of the URL bytes, so any URL gives a flat,
     * fixed-length file name.
     */
    private fun fileFor(url: String) =
        File(cacheDir, MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })

    fun getCachedImage(url: String): Bitmap? {
        memoryCache.get(url)?.let { return it }
        val file = fileFor(url)
        if (!file.exists()) return null
        // If the file cannot be decoded, this returns null and caches nothing.
        return BitmapFactory.decodeFile(file.path)?.also { memoryCache.put(url, it) }
    }

    fun cacheImage(url: String, bitmap: Bitmap) {
        memoryCache.put(url, bitmap)
        try {
            // PNG is lossless, so the quality value has no effect; a failed write is only logged,
            // and the memory entry stays.
            fileFor(url).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Logger.w(TAG, "写入图片缓存失败: ${e.message}")
        }
    }

    fun isDownloading(url: String): Boolean = url in downloading

    fun markDownloading(url: String) {
        downloading.add(url)
    }

    fun markDownloadComplete(url: String) {
        downloading.remove(url)
    }

    /** 后台下载并缓存；已缓存或正在下载时不做任何事 */
    fun preloadImage(url: String) {
        if (url.isBlank() || isDownloading(url)) return
        markDownloading(url)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The cache is checked again inside the coroutine, so an image that is already
                // cached costs only that lookup.
                if (getCachedImage(url) == null) {
                    val bytes = NetworkManager.downloadFile(url)
                    bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { cacheImage(url, it) }
                }
            } catch (e: Exception) {
                Logger.w(TAG, "预加载图片失败: $url, ${e.message}")
            } finally {
                // The mark is cleared after success, failure or a cache hit, so a later call can
                // try again.
                markDownloadComplete(url)
            }
        }
    }
}
