package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 注销账户请求
 */
data class DeleteAccountRequest(
    @SerializedName("verification_code") val verificationCode: String
)
