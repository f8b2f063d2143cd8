package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 更新书源请求
data class UpdateBookSourceRequest(
    @SerializedName("source_id") val sourceId: String,
    val name: String,
    val url: String,
        val remark: String = ""
)
