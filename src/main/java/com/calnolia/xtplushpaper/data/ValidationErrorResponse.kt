package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 验证错误响应
data class ValidationErrorResponse(
    @SerializedName("detail")
    val detail: List<ValidationErrorDetail>? = null
)
