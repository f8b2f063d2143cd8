/*
 * Hides loading, logs the exception, and shows the toast text getErrorMessage builds from it.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.utils.Logger

/**
 * 处理登录错误
 */
internal fun LoginActivity.handleLoginError(e: Exception) {
    showLoading(false)
    Logger.e(activityTag, "登录异常: ${e.message}", e)
    val errorMessage = getErrorMessage(e)
    showToast(errorMessage)
}
