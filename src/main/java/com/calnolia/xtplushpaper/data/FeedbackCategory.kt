package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 一级反馈分类
 */
data class FeedbackCategory(
    val id: Int,                    // 一级分类ID
    val name: String,               // 一级分类名称
    @SerializedName("sort_order")
    val sortOrder: Int = 0,         // 排序顺序
    val children: List<FeedbackSubCategory>? = null     // 二级分类列表
) : Serializable
