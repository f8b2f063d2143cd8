/*
 * Completes a login attempt. Loading is hidden first. On success it initializes SDKs, stores a
 * region if none exists, checks bound devices on Dispatchers.IO, and replaces the task with
 * MainActivity or NoReaderActivity. On failure it picks the toast text using isNetworkException.
 * The result is returned unchanged.
 */
package com.calnolia.xtplushpaper.auth

import android.content.Intent
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.XtPlusHPaperApplication
import com.calnolia.xtplushpaper.data.LoginResponse
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理登录结果
 */
suspend fun LoginActivity.handleLoginResult(result: Result<LoginResponse>): Result<LoginResponse> {
    showLoading(false)
    result.onSuccess { loginResponse ->
        Logger.d(activityTag, "登录成功: ${loginResponse.user?.nickname}")
        showToast(getString(R.string.login_toast_success))
        
        // 登录成功后，初始化SDK
        try {
            (application as? XtPlusHPaperApplication)?.initializeSDKs()
            Logger.d(activityTag, "✅ SDK初始化完成（用户已登录）")
        } catch (e: Exception) {
            // An SDK setup failure is only logged, so region setup and navigation still run.
            Logger.e(activityTag, "SDK初始化失败", e)
        }
        
        // 登录成功后，自动判断区域（如果未设置）
        val context = this@handleLoginResult
        // Detection runs only when no region is stored, so an existing choice is never
        // overwritten.
        if (!RegionSelectionManager.hasSelectedRegion(context)) {
            Logger.d(activityTag, "用户未选择区域，尝试根据用户信息自动判断")
            val autoDetected = RegionSelectionManager.autoDetectRegionFromUser(context, loginResponse.user)
            // If detection fails, the fallback follows the device locale: zh-CN gives domestic,
            // while zh-TW or en-US give international.
            if (autoDetected) {
                val detectedRegion = RegionSelectionManager.getSelectedRegion(context)
                Logger.d(activityTag, "✅ 自动判断区域成功: $detectedRegion")
            } else {
                // 使用默认区域
                val defaultRegion = if (Locale.getDefault().language == "zh" && 
                    Locale.getDefault().country == "CN") {
                    "domestic"
                } else {
                    "international"
                }
                RegionSelectionManager.setSelectedRegion(context, defaultRegion)
                Logger.d(activityTag, "✅ 使用默认区域: $defaultRegion")
            }
        }
        
        // 检查是否有绑定设备
        val hasBoundDevice = withContext(Dispatchers.IO) {
            // This is the same check as checkBoundDeviceOnCreate, so a lookup failure yields null.
            try {
                val result = authManager.getBoundDevices()
                result.getOrNull()?.isNotEmpty() == true
            } catch (e: Exception) {
                Logger.e(activityTag, "检查绑定设备状态异常: ${e.message}", e)
                null // null 表示检查失败，默认跳转
            }
        }
        
        // 跳转到对应的 Activity
        if (hasBoundDevice == true) {
            // 有绑定设备，跳转到 MainActivity
            Logger.d(activityTag, "登录成功（有阅读器），跳转 MainActivity")
            // Only true opens MainActivity; false and null both go to NoReaderActivity.
            val intent = Intent(this@handleLoginResult, MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK removes this screen and any earlier activities from the
                // back stack.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("extra_has_bound_device", true)
            }
            startActivity(intent)
        } else {
            // 没有绑定设备，跳转到无阅读器界面 NoReaderActivity
            Logger.d(activityTag, "登录成功（无阅读器），跳转无阅读器界面 NoReaderActivity")
            val intent = Intent(this@handleLoginResult, NoReaderActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }
        // Every success path closes the login screen after starting the next activity.
        finish()
    }
    result.onFailure { exception ->
        Logger.e(activityTag, "登录失败: ${exception.message}", exception)
        // A non-network exception with a message shows that message as-is; network errors and null
        // messages fall back to getErrorMessage.
        val errorMessage = when {
            // 如果是业务错误（非网络异常），显示原始错误信息
            exception.message != null && 
            !isNetworkException(exception) -> {
                exception.message!!
            }
            // 网络异常或无错误信息时，使用通用错误提示
            else -> {
                getErrorMessage(exception)
            }
        }
        showToast(errorMessage)
    }
    return result
}
