/*
 * Stores a per-install choice between the "domestic" and "international" regions in private
 * SharedPreferences and maps that choice to a server base URL. The saved state is three keys: the
 * region string, a has-selected flag that gates every read of that string, and a version number
 * that is only raised and is never removed. A choice comes either from setSelectedRegion directly
 * or from autoDetectRegionFromUser, which derives a region from a user's phone number or email and
 * then calls setSelectedRegion. getBaseUrl builds on getServerIp, which falls back to the domestic
 * address whenever no region is stored.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences

import com.calnolia.xtplushpaper.data.User
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 区域选择管理器
 * 负责管理用户的区域选择（国内/国际）
 */
object RegionSelectionManager {
    private const val PREFS_NAME = "region_selection_prefs"
    private const val KEY_REGION_SELECTED = "region_selected"
    private const val KEY_HAS_SELECTED = "has_selected"
    private const val KEY_REGION_SELECTION_VERSION = "region_selection_version" // 区域选择版本号
    private const val TAG = "RegionSelectionManager"

    // 当前区域选择版本号（用于判断是否需要显示区域选择页面）
    private const val CURRENT_REGION_SELECTION_VERSION = 1

    /**
     * 获取SharedPreferences
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 检查是否已选择区域
     */
    fun hasSelectedRegion(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_HAS_SELECTED, false)
    }
    
    /**
     * 获取用户选择的区域
     * @return "domestic" 或 "international"，如果未选择则返回null
     */
    fun getSelectedRegion(context: Context): String? {
        // The has-selected flag is checked first, so a stored region string is ignored unless the
        // flag is true.
        if (!hasSelectedRegion(context)) {
            return null
        }
        return getPrefs(context).getString(KEY_REGION_SELECTED, null)
    }
    
    /**
     * 设置用户选择的区域
     * 如果区域发生变化，会自动清除网络缓存，确保使用新的服务器地址
     * 同时更新区域选择版本号
     * @param region "domestic" 或 "international"
     */
    fun setSelectedRegion(context: Context, region: String) {
        val prefs = getPrefs(context)
        // This is read before the edit so the old value can be compared afterwards. On a first
        // selection it is null, so it always differs from the new region.
        val oldRegion = getSelectedRegion(context)

        val editor = prefs.edit()
        editor.putString(KEY_REGION_SELECTED, region)
        editor.putBoolean(KEY_HAS_SELECTED, true)

        // 更新区域选择版本号（标识用户已完成区域选择）
        val currentVersion = prefs.getInt(KEY_REGION_SELECTION_VERSION, 0)
        // The version is only ever raised here, so a stored version that is already equal or
        // higher is left as it is.
        if (CURRENT_REGION_SELECTION_VERSION > currentVersion) {
            editor.putInt(KEY_REGION_SELECTION_VERSION, CURRENT_REGION_SELECTION_VERSION)
            Logger.d(TAG, "更新区域选择版本号: $currentVersion → $CURRENT_REGION_SELECTION_VERSION")
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process already see the new region.
        editor.apply()

        Logger.d(TAG, "✅ 用户已选择区域: $region")

        // 如果区域发生变化，清除网络管理器缓存
        if (oldRegion != region) {
            Logger.d(TAG, "区域发生变化（${oldRegion} → $region），需要重新初始化网络管理器")
            NetworkManager.clearCache()
        }
    }
    
    /**
     * 获取服务器IP地址
     * 国内和国际都使用正式环境
     * @return 服务器IP地址
     */
    fun getServerIp(context: Context): String {
        val region = getSelectedRegion(context)

        // Any value other than the two known strings, including null when nothing is selected,
        // falls into the domestic default.
        val ip = when (region) {
            "domestic" -> "https://api-prod.domestic.example"
            "international" -> "https://api-prod.international.example"
            else -> {
                // 默认使用国内IP（如果未选择区域）
                Logger.w(TAG, "⚠️ 未选择区域，使用编译时默认IP: https://api-prod.domestic.example")
                "https://api-prod.domestic.example"
            }
        }
        
        Logger.d(TAG, "获取服务器IP: $ip (区域: $region, 构建类型: Release, 环境: 正式环境)")
        return ip
    }
    
    /**
     * 获取API BASE URL
     * @return API BASE URL，格式为 "https://server_ip/"
     */
    fun getBaseUrl(context: Context): String {
        val serverIp = getServerIp(context)
        // 确保server_ip已经包含协议（https://），如果没有则添加
        val ip = if (serverIp.startsWith("http://") || serverIp.startsWith("https://")) {
            serverIp
        } else {
            "https://$serverIp"
        }
        val baseUrl = "$ip/"

        val region = getSelectedRegion(context)
        Logger.d(TAG, "获取API BASE URL: $baseUrl (区域: $region, 构建类型: Release)")
        return baseUrl
    }
    
    /**
     * 判断是否为国内模式
     */
    fun isDomestic(context: Context): Boolean {
        return getSelectedRegion(context) == "domestic"
    }
    
    /**
     * 判断是否为国际模式
     */
    fun isInternational(context: Context): Boolean {
        return getSelectedRegion(context) == "international"
    }
    
    /**
     * 检查是否需要显示区域选择界面
     * 未选择过区域时需要显示
     */
    fun shouldShowRegionSelection(context: Context): Boolean {
        // Unlike the first-install check below, this returns true again after
        // clearRegionSelection.
        return !hasSelectedRegion(context)
    }
    
    /**
     * 检查是否需要显示区域选择界面（首次安装场景）
     * 已选择过区域则不显示；否则仅当已保存的版本号低于当前版本号时显示
     */
    fun shouldShowRegionSelectionForFirstInstall(context: Context): Boolean {
        val prefs = getPrefs(context)
        
        if (prefs.getBoolean(KEY_HAS_SELECTED, false)) {
            return false
        }
        
        // After clearRegionSelection the flag is removed but the saved version stays at 1, so 1 >
        // 1 is false and the screen is not shown again.
        return CURRENT_REGION_SELECTION_VERSION > prefs.getInt(KEY_REGION_SELECTION_VERSION, 0)
    }
    
    /**
     * 根据用户信息自动判断区域
     * 判断逻辑：
     * 1. 如果用户有手机号（格式为1开头11位数字）→ 自动选择国内
     * 2. 否则如果用户有邮箱 → 自动选择国际
     * 3. 如果既无手机号也无邮箱 → 无法判断
     * 
     * @param context 上下文
     * @param user 用户信息
     * @param forceUpdate 强制更新（忽略已选择区域的检查）
     * @return true表示已自动设置区域，false表示无法自动判断
     */
    fun autoDetectRegionFromUser(
        context: Context, 
        user: User?,
        forceUpdate: Boolean = false
    ): Boolean {
        if (user == null) {
            Logger.d(TAG, "用户信息为空，无法自动判断区域")
            return false
        }
        
        // 如果已经选择过区域且不是强制更新，不重复判断
        if (!forceUpdate && hasSelectedRegion(context)) {
            Logger.d(TAG, "用户已选择过区域，跳过自动判断")
            return false
        }
        
        var shouldAutoSelect = false
        var region: String? = null
        
        // 优先判断：有手机号 → 自动选择国内
        if (!user.phoneNumber.isNullOrBlank()) {
            // 验证手机号格式（1开头11位数字）
            val phoneRegex = "^1[3-9]\\d{9}$".toRegex()
            // The pattern needs exactly 11 digits starting with 1 and a second digit from 3 to 9.
            // "13812345678" matches, while "12345678901" does not and leaves the decision to the
            // email check.
            if (phoneRegex.matches(user.phoneNumber)) {
                region = "domestic"
                shouldAutoSelect = true
                Logger.d(TAG, "检测到大陆手机号: ${user.phoneNumber} → domestic")
            }
        }
        
        // 次优先：有邮箱（且没有手机号）→ 自动选择国际
        if (!shouldAutoSelect && !user.email.isNullOrBlank()) {
            region = "international"
            shouldAutoSelect = true
            Logger.d(TAG, "检测到邮箱: ${user.email} → international")
        }
        
        // 既无手机号也无邮箱 → 无法判断
        if (!shouldAutoSelect) {
            Logger.d(TAG, "无法根据用户信息判断区域（无手机号且无邮箱）")
            return false
        }
        
        // 如果判断出区域，自动设置
        if (region != null && shouldAutoSelect) {
            // This goes through setSelectedRegion, so the version update and the cache clearing on
            // a region change apply here too.
            setSelectedRegion(context, region)
            Logger.d(TAG, "✅ 根据用户信息自动判断区域: $region (手机号: ${user.phoneNumber}, 邮箱: ${user.email})")
            return true
        }
        
        return false
    }
    
    /**
     * 清除区域选择
     * 注意：不清除版本号
     */
    fun clearRegionSelection(context: Context) {
        val prefs = getPrefs(context)
        val editor = prefs.edit()
        // The version key is kept, which is why shouldShowRegionSelectionForFirstInstall returns
        // false after clearing.
        editor.remove(KEY_REGION_SELECTED)
        editor.remove(KEY_HAS_SELECTED)
        editor.apply()
        Logger.d(TAG, "✅ 区域选择已清除")
    }
}
