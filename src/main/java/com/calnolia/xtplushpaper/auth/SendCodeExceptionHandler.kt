/*
 * Handles an exception from sending a verification code by logging it, toasting a safe message and
 * re-enabling the send button.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.utils.Logger

internal class SendCodeExceptionHandler(
    private val activity: RegisterActivity,
    private val e: Exception
) {
    operator fun invoke() {
        Logger.e(activity.activityTag, "发送验证码异常: ${e.message}", e)
        activity.showToast(activity.getSafeErrorMessage(e))
        activity.btnSendCode.isEnabled = true
    }
}
