/*
 * Handles the Result of a verification-code request. On success it toasts and starts the countdown
 * on RegisterActivity. On failure it shows the exception message, or the generic one for a null
 * message or a network error, and re-enables the send button.
 */
package com.calnolia.xtplushpaper.auth

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.SendVerificationCodeResponse
import com.calnolia.xtplushpaper.utils.Logger
import kotlin.Result

internal class SendCodeResultHandler(
    private val result: Result<SendVerificationCodeResponse>,
    private val activity: RegisterActivity
) {
    operator fun invoke() = result.apply {

        // 发送成功
        result.onSuccess { response ->
            Logger.d(activity.activityTag, "验证码发送成功: ${response.message}")
            activity.showToast(activity.getString(R.string.register_toast_code_sent))
            // 启动倒计时
            activity.startCountDown()
        }

        // 发送失败
        result.onFailure { e ->
            Logger.e(activity.activityTag, "发送验证码失败: ${e.message}", e)

            // message不为空且不是网络异常时直接显示，否则使用通用错误提示
            val errorMessage = if (e.message != null && !activity.isNetworkException(e)) {
                e.message!!
            } else {
                activity.getSafeErrorMessage(e)
            }

            activity.showToast(errorMessage)
            // The button is re-enabled only here, so the success path leaves its state to
            // startCountDown.
            activity.btnSendCode.isEnabled = true
        }
    }
}
