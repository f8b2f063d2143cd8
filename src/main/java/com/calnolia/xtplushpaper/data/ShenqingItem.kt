package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * 申请项的数据类
 * 用于表示ShenqingPersonalConfig中的一个申请项
 */
data class ShenqingItem(
    @SerializedName("selected") val selected: Boolean,
    @SerializedName("shenqing_id") val shenqingId: String? = null,
    @SerializedName("shenqing_name") val shenqingName: String? = null
)
