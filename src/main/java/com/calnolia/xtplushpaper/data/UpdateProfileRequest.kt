package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 更新用户资料请求
data class UpdateProfileRequest(
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("email") val email: String? = null
)
