package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 二级反馈分类
 */
data class FeedbackSubCategory(
    val id: Int,                    // 二级分类ID
    val name: String,               // 二级分类名称
    @SerializedName("sort_order")
    val sortOrder: Int = 0,         // 排序顺序
    @SerializedName("parent_id")
    val parentId: Int = 0           // 所属一级分类ID
) : Serializable
