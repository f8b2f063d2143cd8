package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// URL转纯文本并提交的请求
data class UrlPlainTextAndSubmitRequest(
    val url: String,
    @SerializedName("enable_summary") val enableSummary: Boolean = true,
    @SerializedName("enable_clean") val enableClean: Boolean = true,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_save_path") val deviceSavePath: String
)
