package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 注册请求：手机号注册填 phone_number，邮箱注册填 email
 */
data class RegisterRequest(
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("password") val password: String,
    @SerializedName("verification_code") val verificationCode: String,
    @SerializedName("region") val region: String? = null,
    @SerializedName("invite_code") val inviteCode: String? = null,
    @SerializedName("nickname") val nickname: String? = null
)

/**
 * 注册响应（注册后由用户在登录页登录）
 */
data class RegisterResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("user") val user: User? = null
)

/**
 * 解绑设备请求
 */
data class UnbindDeviceRequest(
    @SerializedName("device_id") val deviceId: String
)
