/*
 * Holds one category record read from JSON, with display text, icon and link URLs, an open mode
 * and light and dark gradient colours; BookSourcesResponse carries a list of these as its sources.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; when built in Kotlin without them, customId is 0 and the light gradient
 * runs from #F7F7F7 to #EBEBEB.
 */
data class CategoryRes(
    val id: String,
    /** 标识名 */
    val name: String? = null,
    /** 显示名 */
    @SerializedName("display_name") val displayName: String? = null,
    val description: String? = null,
    /** 图标 URL */
    @SerializedName("icon_url") val iconUrl: String? = null,
    /** 关联 URL */
    val url: String? = null,
    @SerializedName("customId") val customId: Int = 0,
    @SerializedName("open_mode") val openMode: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    /** 渐变起始色 (Hex)，未设置时用默认 */
    @SerializedName("gradient_start") val gradientStart: String? = "#F7F7F7",
    /** 渐变结束色 (Hex)，未设置时用默认 */
    @SerializedName("gradient_end") val gradientEnd: String? = "#EBEBEB",
    /** 深色模式渐变起始色 (Hex) */
    @SerializedName("dark_gradient_start") val darkGradientStart: String? = null,
    /** 深色模式渐变结束色 (Hex) */
    @SerializedName("dark_gradient_end") val darkGradientEnd: String? = null
)
