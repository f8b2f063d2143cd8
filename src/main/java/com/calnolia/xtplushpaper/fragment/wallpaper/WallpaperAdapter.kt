/*
 * Shows a fixed list of wallpapers as RecyclerView cells, each with a default icon, an optional
 * name and a preview image loaded in the background. bind stores the item and starts a load. The
 * adapter's recycle and detach hooks cancel that load, and its attach hook restarts it only if it
 * had been cancelled. Loads check the shared ImageCacheManager first; on a miss they download
 * through NetworkManager while the URL is marked as downloading, so holders bound to the same URL
 * do not fetch it at the same time.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wallpaper.WallpaperItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 壁纸列表适配器
 */
class WallpaperAdapter(
    private val wallpapers: List<WallpaperItem>,
    private val imageCacheManager: ImageCacheManager,
    private val onWallpaperClick: (WallpaperItem) -> Unit
) : RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>() {
    
    companion object {
        private const val TAG = "WallpaperAdapter"
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallpaperViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wallpaper, parent, false)
        return WallpaperViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: WallpaperViewHolder, position: Int) {
        // The list is fixed when the adapter is built, so position must stay below its size, which
        // getItemCount reports.
        val wallpaper = wallpapers[position]
        holder.bind(wallpaper)
    }
    
    override fun getItemCount() = wallpapers.size
    
    override fun onViewRecycled(holder: WallpaperViewHolder) {
        super.onViewRecycled(holder)
        // Cancelling on recycle keeps an old load from writing its bitmap into a view that now
        // shows another item.
        holder.cancelLoad()
    }
    
    override fun onViewDetachedFromWindow(holder: WallpaperViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.cancelLoad()
    }
    
    override fun onViewAttachedToWindow(holder: WallpaperViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Restarts the bound item's load if detaching cancelled it before it finished.
        holder.resumeLoad()
    }
    
    inner class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageWallpaper)
        /**
         * Nullable because the layout may not contain this view; the name is then skipped.
         */
        private val textName: TextView? = itemView.findViewById(R.id.textWallpaperName)
        
        private var loadJob: Job? = null
        /**
         * Kept so resumeLoad can restart the load for the last bound item, since a cancelled job
         * holds no such reference.
         */
        private var boundWallpaper: WallpaperItem? = null
        
        fun cancelLoad() {
            loadJob?.cancel()
        }
        
        fun resumeLoad() {
            val wallpaper = boundWallpaper ?: return
            // A job that finished normally, or was never started, is not restarted, so an image
            // already shown is not fetched again on reattach.
            if (loadJob?.isCancelled == true) loadPreviewImage(wallpaper)
        }
        
        fun bind(wallpaper: WallpaperItem) {
            boundWallpaper = wallpaper
            // 设置默认图标
            imageView.setImageResource(R.drawable.ic_wallpaper)
            
            // 设置文件名（可选）
            textName?.text = wallpaper.getDisplayName()
            
            // 加载预览图
            loadPreviewImage(wallpaper)
            
            // 点击事件
            itemView.setOnClickListener {
                // The listener captures this bind's item, and the next bind replaces it.
                onWallpaperClick(wallpaper)
            }
        }
        
        private fun loadPreviewImage(wallpaper: WallpaperItem) {
            // Each bind starts its own coroutine off the main thread, and every view update
            // switches back to Main. The holder's previous load is cancelled first.
            loadJob?.cancel()
            loadJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    val previewUrl = wallpaper.getPreviewUrl()
                    
                    // 先检查缓存
                    val cachedBitmap = imageCacheManager.getCachedImage(previewUrl)
                    if (cachedBitmap != null) {
                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(cachedBitmap)
                        }
                        return@launch
                    }
                    
                    // 检查是否正在下载
                    if (imageCacheManager.isDownloading(previewUrl)) {
                        // Another load already owns this URL, so this one returns without waiting
                        // and the default icon set in bind stays.
                        return@launch
                    }
                    
                    // 标记为下载中
                    imageCacheManager.markDownloading(previewUrl)
                    
                    // The finally clears the downloading mark even when the download fails or the
                    // job is cancelled. A mark left behind would make every later load of this URL
                    // stop at the isDownloading check.
                    try {
                        // 下载图片
                        val bytes = NetworkManager.downloadFile(previewUrl)
                        if (bytes != null) {
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // decodeByteArray returns null for bytes it cannot decode; nothing is
                            // then cached and the default icon remains.
                            if (bitmap != null) {
                                // 缓存图片
                                imageCacheManager.cacheImage(previewUrl, bitmap)
                                
                                withContext(Dispatchers.Main) {
                                    imageView.setImageBitmap(bitmap)
                                }
                            }
                        }
                    } finally {
                        imageCacheManager.markDownloadComplete(previewUrl)
                    }
                    
                } catch (e: Exception) {
                    // Failures are only logged, and the cell keeps whatever image it already
                    // shows.
                    Logger.e(TAG, "加载预览图片失败", e)
                }
            }
        }
    }
}
