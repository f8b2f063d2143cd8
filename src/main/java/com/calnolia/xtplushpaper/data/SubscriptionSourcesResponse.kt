package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 订阅源列表响应
data class SubscriptionSourcesResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: List<SubscriptionSource>,
    @SerializedName("total")
    val total: Int
)
