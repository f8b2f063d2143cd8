package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

// ==========================================
// 订阅管理相关数据模型
// ==========================================

/**
 * 删除订阅响应
 */
data class DeleteSubscriptionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?
)
