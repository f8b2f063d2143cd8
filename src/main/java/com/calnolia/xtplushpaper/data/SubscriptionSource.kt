package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// 订阅源信息数据类
data class SubscriptionSource(
    @SerializedName("id")
    val id: String,
    @SerializedName("source")
    val source: String,
    @SerializedName("source_name")
    val sourceName: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("icon_url")
    val iconUrl: String?,
    @SerializedName("available_templates")
    val availableTemplates: List<com.calnolia.xtplushpaper.data.Template>? = null,
    @SerializedName("is_active")
    val isActive: Boolean,
    @SerializedName("created_at")
    val createdAt: String
)
