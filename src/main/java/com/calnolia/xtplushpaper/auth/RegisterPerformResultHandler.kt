/*
 * Reacts to a registration Result on RegisterActivity. On success it initializes the SDKs and
 * makes sure a region is stored, first from the returned user and otherwise from the device
 * locale. It then clears the task and opens LoginActivity, passing on the email-view flag when
 * registration started from the email page. On failure it toasts the exception message, or the
 * activity's generic message when the message is null or the error is a network exception.
 */
package com.calnolia.xtplushpaper.auth

import android.content.Intent
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.XtPlusHPaperApplication
import com.calnolia.xtplushpaper.data.RegisterResponse
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Locale

internal class RegisterPerformResultHandler(
    private val activity: RegisterActivity,
    private val result: kotlin.Result<RegisterResponse>
) {
    /**
     * apply returns the same Result, and the loading indicator is hidden before either branch
     * runs.
     */
    operator fun invoke() = result.apply {
        activity.showLoading(false)

        // 注册成功
        result.onSuccess { response ->
            Logger.d(activity.activityTag, "注册成功: ${response.user?.nickname}")
            activity.showToast(activity.getString(R.string.register_toast_success))

            // SDK初始化（用户已注册并登录）
            try {
                // The safe cast makes app null for any other Application type, so initializeSDKs
                // is then skipped quietly. Any exception it throws is only logged and does not
                // stop the navigation below.
                val app = activity.application as? XtPlusHPaperApplication
                app?.initializeSDKs()
                Logger.d(activity.activityTag, "✅ SDK初始化完成（用户已注册并登录）")
            } catch (e: Exception) {
                Logger.e(activity.activityTag, "SDK初始化失败", e)
            }

            // 检查用户是否已选择区域，如果没有则尝试根据用户信息自动判断
            val hasSelectedRegion = RegionSelectionManager.hasSelectedRegion(activity)
            if (!hasSelectedRegion) {
                Logger.d(activity.activityTag, "用户未选择区域，尝试根据用户信息自动判断")
                // 尝试根据注册返回的用户信息自动判断境内外
                val autoDetected = RegionSelectionManager.autoDetectRegionFromUser(activity, response.user)
                if (autoDetected) {
                    val region = RegionSelectionManager.getSelectedRegion(activity)
                    Logger.d(activity.activityTag, "✅ 自动判断区域成功: $region")
                } else {
                    // 如果自动判断失败，根据系统语言设置默认区域
                    val defaultRegion = if (Locale.getDefault().language == "zh" && Locale.getDefault().country == "CN") {
                        "domestic"
                    } else {
                        "international"
                    }
                    // The default is domestic only when the language is zh and the country is CN,
                    // so zh_TW or en_US give international.
                    RegionSelectionManager.setSelectedRegion(activity, defaultRegion)
                    Logger.d(activity.activityTag, "✅ 使用默认区域: $defaultRegion")
                }
            }

            // 注册成功，统一跳转到登录页
            Logger.d(activity.activityTag, "注册成功，跳转登录页")

            val useEmailRegister = activity.intent.getBooleanExtra(
                "extra_use_email_register",
                false
            )

            val intent = Intent(activity, LoginActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK drops this activity and its back stack, so
                // Back on the login page cannot return to registration.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // 如果从邮箱注册页进入的，标记打开邮箱视图
                if (useEmailRegister) {
                    putExtra("extra_open_email_view", true)
                }
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
            activity.finish()
        }

        // 注册失败
        result.onFailure { e ->
            Logger.e(activity.activityTag, "注册失败: ${e.message}", e)

            // message不为空且不是网络异常时直接显示，否则使用通用错误提示
            val errorMessage = if (e.message != null && !activity.isNetworkException(e)) {
                e.message!!
            } else {
                activity.getSafeErrorMessage(e)
            }

            activity.showToast(errorMessage)
        }
    }
}
