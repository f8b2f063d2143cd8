/*
 * Detects usage-access permission indirectly by querying daily usage stats for the last 24 hours.
 * It also opens the system usage-access settings screen and supplies fixed Chinese instructions
 * for granting the permission.
 */
package com.calnolia.xtplushpaper.utils

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * 应用使用统计权限帮助类
 */
object UsageStatsPermissionHelper {
    
    /**
     * 检查是否有使用统计权限
     */
    fun hasUsageStatsPermission(context: Context): Boolean {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val currentTime = System.currentTimeMillis()
        
        return try {
            // An empty result is read as not granted, so a device with no recorded usage in the
            // window also reports false.
            val stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                currentTime - 1000 * 60 * 60 * 24, // 最近24小时
                currentTime
            )
            // 如果能查询到数据，说明有权限
            stats != null && stats.isNotEmpty()
        } catch (e: Exception) {
            // An exception from the query also counts as not granted.
            false
        }
    }
    
    /**
     * 打开使用统计权限设置页面
     */
    fun openUsageStatsSettings(context: Context) {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
            // NEW_TASK allows starting from a non-Activity Context such as the application
            // context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
    
    /**
     * 获取权限说明文本
     */
    fun getPermissionDescription(): String {
        return "为了生成准确的应用使用时长统计，需要授予应用使用统计权限。\n\n" +
                "请按以下步骤操作：\n" +
                "1. 点击\"去设置\"按钮\n" +
                "2. 找到并点击\"阅星曈\"应用\n" +
                "3. 开启\"允许查看使用情况\"开关\n" +
                "4. 返回应用重新生成统计"
    }
}
