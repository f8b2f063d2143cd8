package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 验证错误详情
data class ValidationErrorDetail(
    @SerializedName("loc")
    val loc: List<Any>? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("type")
    val type: String? = null
)
