/*
 * Fetches the wallpaper list on the IO dispatcher and turns every outcome into a Result instead of
 * throwing. Unless a refresh is forced, a non-empty list from WallpaperCache is returned directly.
 * Otherwise the list comes from NetworkManager's API under a 15-second timeout. When the response
 * is a 2xx with a body, the list is written back to the same cache before returning. HTTP errors,
 * a missing body, a timeout and other exceptions each become a failure, and clearCache and
 * getCacheStats pass straight through to the shared cache instance.
 */
package com.calnolia.xtplushpaper.wallpaper

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.WallpaperCache
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 壁纸API服务类
 *
 * 通过 NetworkManager 获取壁纸列表，并使用本地缓存
 */
class WallpaperApiService(private val context: Context) {

    private val tag = "WallpaperApiService"

    // 本地缓存管理器
    private val wallpaperCache = WallpaperCache(context)

    /**
     * 获取壁纸列表
     *
     * @param forceRefresh 是否强制刷新（忽略缓存）
     * @return Result<WallpaperResponse>
     */
    suspend fun getWallpaperList(forceRefresh: Boolean = false): Result<WallpaperResponse> = withContext(Dispatchers.IO) {
        try {
            Logger.d(tag, "🖼️ 获取壁纸列表（使用有互联网的Network：移动网络优先）")

            // 非强制刷新时，先尝试从缓存获取
            if (!forceRefresh) {
                // A null list and an empty list both fall through to the network request, so an
                // empty list is never served from cache.
                val cachedList: List<WallpaperItem>? = wallpaperCache.getListCache()
                if (cachedList != null && cachedList.isNotEmpty()) {
                    Logger.d(tag, "✅ 使用缓存数据显示壁纸列表")
                    // 返回缓存数据，total 字段使用缓存列表的大小
                    val cachedResponse = WallpaperResponse(
                        category = "all",
                        success = true,
                        total = cachedList.size,
                        wallpapers = cachedList
                    )
                    // A cached response always has category "all" and a total equal to the cached list
                    // size, not the total the server first reported.
                    return@withContext Result.success(cachedResponse)
                }
            }

            Logger.d(tag, "🌐 缓存无效或强制刷新，从网络获取")
            // 网络请求，超时15秒
            val response = withTimeout(15000L) {
                NetworkManager.getApiService().getWallpaperList()
            }

            Logger.d(tag, "壁纸列表响应: HTTP ${response.code()}")
            // isSuccessful covers HTTP codes 200 through 299; any other code, such as 404, goes to
            // the HTTP failure branch with that code formatted into the message.
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    Logger.d(tag, "✅ 壁纸列表解析成功，共${body.total}个壁纸")

                    // 详细打印壁纸列表
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.d(tag, "📋 壁纸列表详情：")
                    body.wallpapers.forEachIndexed { index, wallpaper ->
                        Logger.d(tag, "  [${index + 1}] 文件名: ${wallpaper.filename}")
                        Logger.d(tag, "      downloadUrl: ${wallpaper.downloadUrl}")
                        Logger.d(tag, "      预览URL: ${wallpaper.getPreviewUrl()}")
                        Logger.d(tag, "      大小: ${wallpaper.getFormattedSize()}")
                        Logger.d(tag, "      MIME类型: ${wallpaper.mimeType}")
                        Logger.d(tag, "      ──────────────────────────────────────")
                    }
                    Logger.d(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

                    // 缓存壁纸列表
                    wallpaperCache.saveListCache(body.wallpapers)

                    Result.success(body)
                } else {
                    val errorMsg = context.getString(R.string.wallpaper_api_list_failed_empty)
                    Logger.e(tag, errorMsg)
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorMsg = context.getString(R.string.wallpaper_api_list_failed_http, response.code())
                Logger.e(tag, errorMsg)
                Result.failure(Exception(errorMsg))
            }
        } catch (e: TimeoutCancellationException) {
            // This clause must come before the general catch because TimeoutCancellationException
            // is itself an Exception; in the other order a timeout would return the raw exception
            // instead of the localized message.
            Logger.e(tag, "❌ 获取壁纸列表超时（15秒）", e)
            Result.failure(Exception(context.getString(R.string.wallpaper_api_list_timeout)))
        } catch (e: Exception) {
            Logger.e(tag, "❌ 获取壁纸列表异常", e)
            Result.failure(e)
        }
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        // Clears only the list cache, so the next non-forced getWallpaperList call finds no cached
        // list and goes to the network.
        wallpaperCache.clearListCache()
    }

    /**
     * 获取缓存统计
     */
    fun getCacheStats(): com.calnolia.xtplushpaper.manager.WallpaperCache.CacheStats {
        return wallpaperCache.getCacheStats()
    }
}
