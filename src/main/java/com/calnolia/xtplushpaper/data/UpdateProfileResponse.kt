package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 更新资料响应
data class UpdateProfileResponse(
    @SerializedName("message") val message: String? = null,
    @SerializedName("user") val user: User? = null,
    @SerializedName("error") val error: String? = null
)
