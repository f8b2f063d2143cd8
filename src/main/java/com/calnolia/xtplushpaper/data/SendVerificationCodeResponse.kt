package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 验证码发送响应
 */
data class SendVerificationCodeResponse(
    @SerializedName("message") val message: String,
    @SerializedName("biz_id") val bizId: String? = null,
    @SerializedName("request_id") val requestId: String? = null,
    @SerializedName("error") val error: String? = null
)
