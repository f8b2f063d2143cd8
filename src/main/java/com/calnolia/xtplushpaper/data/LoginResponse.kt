package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 登录请求：identifier 为手机号或邮箱
 */
data class LoginRequest(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("password") val password: String
)

/**
 * 刷新 Token 请求
 */
data class RefreshTokenRequest(
    @SerializedName("refresh_token") val refreshToken: String
)

/**
 * 登录 / 刷新 Token 响应
 */
data class LoginResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("user") val user: User? = null
)
