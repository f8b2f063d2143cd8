package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 邮箱验证码发送请求
 */
data class SendEmailVerificationCodeRequest(
    @SerializedName("email") val email: String,
    @SerializedName("purpose") val purpose: String = "register"
)
