/*
 * Handles an exception thrown during registration: hides the loading indicator, logs the error and
 * toasts the activity's safe error message.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.utils.Logger

internal class RegisterPerformExceptionHandler(
    private val activity: RegisterActivity,
    private val e: Exception
) {
    operator fun invoke() {
        activity.showLoading(false)
        Logger.e(activity.activityTag, "注册异常: ${e.message}", e)
        activity.showToast(activity.getSafeErrorMessage(e))
    }
}
