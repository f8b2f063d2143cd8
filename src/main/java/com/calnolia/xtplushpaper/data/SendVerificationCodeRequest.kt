package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 验证码发送请求
 */
data class SendVerificationCodeRequest(
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("purpose") val purpose: String = "register"
)
