package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

/**
 * RSS订阅项的数据类
 * 只支持数据格式：rss_url, rss_name, rss_des, selected
 */
data class RssSubscriptionItem(
    @SerializedName("selected") val selected: Boolean,
    @SerializedName("rss_url") val rssUrl: String? = null,
    @SerializedName("rss_name") val rssName: String? = null,
    @SerializedName("rss_des") val rssDes: String? = null
)
