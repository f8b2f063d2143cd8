package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 申请配置数据类
 * 只支持数据格式：data数组，元素包含selected、shenqing_id和shenqing_name字段
 */
data class ShenqingPersonalConfig(
    @SerializedName("data") val data: List<ShenqingItem>
)
