package com.calnolia.xtplushpaper.data

/**
 * 获取反馈分类响应
 */
data class FeedbackCategoriesResponse(
    val categories: List<FeedbackCategory>? = null      // 反馈分类列表
)
