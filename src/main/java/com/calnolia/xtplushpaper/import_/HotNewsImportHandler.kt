/*
 * Starts a hot_news cloud task for a news link and returns the id that CloudTaskFramework.execute
 * gives back. A blank URL or no network returns an empty string before the framework is touched.
 */
package com.calnolia.xtplushpaper.import_

import android.content.Context
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.NetworkUtils

/**
 * 热点新闻导入处理器
 *
 * 将新闻链接作为 hot_news 任务交给 CloudTaskFramework 执行（云端精读后推送到设备）。
 */
class HotNewsImportHandler(private val context: Context) {

    /**
     * Volatile, so a service set on one thread is visible on others; null is allowed.
     */
    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null

    /**
     * 启动热点新闻导入任务
     * @return taskId，URL 为空或无网络时返回空字符串
     */
    fun startHotNewsImport(url: String, title: String, hotNewsId: String): String {
        if (url.isBlank()) {
            return ""
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ""
        }
        val framework = CloudTaskFramework.getInstance(context)
        // Default processors are registered on every call, before execute runs.
        framework.registerDefaultProcessors()
        // The title is passed as displayName and the news id as hotNewsId in the task's parameter
        // map.
        return framework.execute("hot_news", url, mapOf(
            "displayName" to title,
            "hotNewsId" to hotNewsId
        ), false)
    }

    /**
     * 设置后台服务
     */
    fun setBackgroundService(service: UnifiedBackgroundService?) {
        this.backgroundService = service
    }
}
