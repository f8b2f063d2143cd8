package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 提交反馈请求
 */
data class FeedbackSubmitRequest(
    @SerializedName("l1_category_id")
    val l1CategoryId: Int,          // 一级分类ID
    @SerializedName("l2_category_id")
    val l2CategoryId: Int = 0,      // 二级分类ID（可选）
    val content: String,             // 反馈内容
    val images: String = "",        // 图片（可选）
    @SerializedName("contact_email")
    val contactEmail: String = "",  // 邮箱（可选）
    val platform: String = "Android", // 平台
    @SerializedName("phone_model")
    val phoneModel: String = "",    // 手机型号
    @SerializedName("phone_os_version")
    val phoneOsVersion: String = "", // 系统版本
    @SerializedName("app_version")
    val appVersion: String = ""     // App版本号
)
